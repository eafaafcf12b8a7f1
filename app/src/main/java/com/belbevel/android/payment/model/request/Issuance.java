/*
 * Serializable record of an issue date, with the same shape as Expiry: month, year and dateTime
 * strings that start empty. Each setter changes only its own field, so a caller that fills month
 * and year must set dateTime separately if it is needed.
 */
package com.belbevel.android.payment.model.request;

import java.io.Serializable;

public class Issuance implements Serializable
{

    /**
     * Fixed explicitly so the serialized identifier does not shift with compatible class edits.
     */
    private static final long serialVersionUID = 1L;

    private String            month            = "";

    private String            year             = "";

    private String            dateTime         = "";

    public String getDateTime()
    {
        return dateTime;
    }

    public String getMonth()
    {
        return month;
    }

    public String getYear()
    {
        return year;
    }

    public void setDateTime(String dateTime)
    {
        this.dateTime = dateTime;
    }

    public void setMonth(String month)
    {
        this.month = month;
    }

    public void setYear(String year)
    {
        this.year = year;
    }

    @Override
    public String toString() {
        return "Issuance [month=" + month + ", year=" + year + ", dateTime=" + dateTime + "]";
    }
}

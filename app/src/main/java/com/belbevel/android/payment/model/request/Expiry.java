/*
 * Serializable record of an expiry date, held as month and year strings plus a separate dateTime
 * string. All three start empty and are set independently, and nothing here checks that they agree
 * or parse as a date.
 */
package com.belbevel.android.payment.model.request;

import java.io.Serializable;

public class Expiry implements Serializable
{

    /**
     * An explicit value keeps the serialized form's identifier stable when the class changes in
     * compatible ways, instead of relying on a computed one.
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
        return "Expiry [month=" + month + ", year=" + year + ", dateTime=" + dateTime + "]";
    }
}

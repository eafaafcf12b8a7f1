/*
 * A mutable holder for one OTP message: its id, the code, the bank and when it arrived, set and
 * read through plain accessors.
 */
package in.dortarix.godel.core;

import java.util.Date;

/**
 * An SMS of the bank that carries an OTP.
 */
public class OtpSms {
    private String id;
    private String otp;
    private String bank;
    /**
     * Holds the Date object passed in, so a caller that changes it later changes this record too.
     */
    private Date receivedTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public Date getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(Date receivedTime) {
        this.receivedTime = receivedTime;
    }
}

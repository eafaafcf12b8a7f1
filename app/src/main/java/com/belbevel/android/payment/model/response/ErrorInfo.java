package com.belbevel.android.payment.model.response;

import java.io.Serializable;

/**
 * An error code and its description; an empty code means no error.
 */
public class ErrorInfo implements Serializable {
    private String code = "", desc = "";

    private ErrorInfo() {
    }

    public ErrorInfo(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}

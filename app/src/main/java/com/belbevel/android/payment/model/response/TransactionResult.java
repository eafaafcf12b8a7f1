/*
 * Mutable holder of the fields a UPI app's reply carries, each filled by its own setter. The
 * fields stay null until set. The class declares no getters and, unlike the gateway models, is not
 * Serializable.
 */
package com.belbevel.android.payment.model.response;

/** What a UPI app reports when it returns: its status, references and response code. */
public class TransactionResult {
    private String status, response, txnRef, approvalRefNo, txnId, responseCode, trtxnRef;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setTxnRef(String txnRef) {
        this.txnRef = txnRef;
    }

    public void setApprovalRefNo(String approvalRefNo) {
        this.approvalRefNo = approvalRefNo;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setTrtxnRef(String trtxnRef) {
        this.trtxnRef = trtxnRef;
    }
}

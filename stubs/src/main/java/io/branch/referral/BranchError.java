/* Stand-in for Branch's BranchError (not served here): why a session could not start. */
package io.branch.referral;

public class BranchError {
  public static final int ERR_BRANCH_NOT_INSTANTIATED = -118;
  private final String errorMessage;
  private final int errorCode;

  BranchError(String errorMessage, int errorCode) {
    this.errorMessage = errorMessage;
    this.errorCode = errorCode;
  }

  public String getMessage() {
    return errorMessage;
  }

  public int getErrorCode() {
    return errorCode;
  }
}

/*
 * Stand-in for the Haptik chat SDK's SignupData: the user that a conversation is opened for.
 */
package ai.haptik.android.wrapper.sdk.model;

import org.json.JSONObject;

public class SignupData {
  private String authCode;
  private String authId;
  private String email;
  private String mobileNo;
  private String signupType;
  private String userName;
  private JSONObject customData;

  public void setAuthCode(String authCode) {
    this.authCode = authCode;
  }

  public void setAuthId(String authId) {
    this.authId = authId;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setMobileNo(String mobileNo) {
    this.mobileNo = mobileNo;
  }

  public void setSignupType(String signupType) {
    this.signupType = signupType;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setCustomData(JSONObject customData) {
    this.customData = customData;
  }

  @Override
  public String toString() {
    return "authId=" + authId + " userName=" + userName + " mobileNo=" + mobileNo + " email=" + email
        + " signupType=" + signupType + " authCode present=" + (authCode != null && !authCode.isEmpty())
        + " customData=" + customData;
  }
}

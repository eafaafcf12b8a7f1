/*
 * Enumerates six event kinds, from waiting through ACS, SMS and OTP states.
 */
package in.dortarix.godel.core;

public enum EventType {
    WAITING_FRAGMENT, REACHED_ACS_STATE, REACHED_SEND_SMS_STATE, REACHED_OTP_STATE, RECEIVED_OTP, REACHED_MANUAL_OTP_STATE
}

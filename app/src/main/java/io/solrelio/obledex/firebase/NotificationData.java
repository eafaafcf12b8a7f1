/*
 * Holds the values of one incoming push as plain strings, which the messaging service fills field
 * by field, and derives a notification channel id from the channel name when none was supplied.
 */
package io.solrelio.obledex.firebase;

import java.io.Serializable;

public class NotificationData implements Serializable {
  public String notificationId;
  public String fallbackLink;
  public String title;
  public String body;
  public String uuid;
  public String deepLink;
  public String icon;
  public String image;
  public String channelName;
  public String largeIcon;
  public String channelId;
  public String type;

  public String deepLinkText1;

  public String deepLinkUrl1;
  public String deepLinkText2;
  public String deepLinkUrl2;

  public NotificationData() {
    // All fields are still null when this runs, so channelName always starts as "Default" until a
    // builder overwrites it.
    channelName = channelName == null || channelName.isEmpty() ? "Default" : channelName;
  }

  /**
   * Stores its result in channelId, so the first call fixes the id; e.g. "Promo Offers" gives
   * "Promo-channel" and an unmatched name gives "Default".
   */
  String getChannelId() {
    if (channelId == null) {
      if (channelName.toLowerCase().contains("milestone")) {
        channelId = "Milestone-channel";
      } else if (channelName.toLowerCase().contains("achievements")) {
        channelId = "Achievements-channel";
      }
      else if(channelName.toLowerCase().contains("transactional")){
        channelId = "Transactional-channel";
      }
      else if(channelName.toLowerCase().contains("promo")){
        channelId = "Promo-channel";
      }
      else {
        channelId = "Default";
      }
    }
    return channelId;
  }
}

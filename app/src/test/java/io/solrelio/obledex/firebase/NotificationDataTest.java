/*
 * Checks how NotificationData maps a free-text channelName to a channel id. Matching ignores case,
 * keywords are tried in a fixed order regardless of where they stand in the text, an unmatched
 * name gives Default, and a channelId set directly overrides the name.
 */
package io.solrelio.obledex.firebase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NotificationDataTest {

  private static String channelFor(String channelName) {
    NotificationData data = new NotificationData();
    data.channelName = channelName;
    return data.getChannelId();
  }

  @Test
  public void channelIdFollowsTheFirstMatchingWordOfTheName() {
    assertEquals("Milestone-channel", channelFor("Big MILESTONE reached"));
    assertEquals("Achievements-channel", channelFor("achievements"));
    assertEquals("Transactional-channel", channelFor("Transactional alerts"));
    assertEquals("Promo-channel", channelFor("Weekly Promo"));
    // promo stands first in the text yet milestone wins, so the order of the checks decides, not
    // the order of the words.
    assertEquals("Milestone-channel", channelFor("promo milestone"));
    assertEquals("Default", channelFor("news"));
  }

  @Test
  public void channelIdOnceSetIsKept() {
    NotificationData data = new NotificationData();
    assertEquals("Default", data.channelName);
    data.channelId = "Custom";
    data.channelName = "promo";
    assertEquals("Custom", data.getChannelId());
  }
}

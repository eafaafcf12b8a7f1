/*
 * Shows on-screen displays in the Dortarix browser's fragment and checks what their views render
 * and how they expand and collapse. show() hands a display to the fragment, advances the main
 * looper, and returns the view placed in the OSD container; text() and texts() read what it shows.
 * The travel, hotel, generic and single-line builders are exercised, along with the JSON each
 * display produces.
 */
package in.dortarix.godel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.obledex.pods.dortarix.DortarixPluginTest;
import in.dortarix.godel.R;
import in.dortarix.godel.core.JourneyCity;
import in.dortarix.godel.core.OSDModel;
import in.dortarix.godel.core.WebLabService;
import in.dortarix.juspaysafe.DortarixSafeBrowser;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DortarixPluginTest.PostingWebView.class)
public class OnScreenDisplayTest {
  private DortarixSafeBrowser browser;
  private DortarixBrowserFragment fragment;

  @Before
  public void openBrowser() {
    WebLabService.setInstance(new WebLabService()); // set up by openDortarixConnection, which this test skips
    browser = OtpScreenTest.open();
    fragment = (DortarixBrowserFragment) browser.getSupportFragmentManager().findFragmentById(android.R.id.content);
  }

  private OnScreenDisplay.View show(OnScreenDisplay osd) {
    fragment.showOnScreenDisplay(osd);
    idle();
    // The fragment holds the very object it was given.
    assertSame(osd, fragment.getOnScreenDisplayContent());
    // show is called several times within one test, and each time child 0 of the container is the
    // new display's view.
    return (OnScreenDisplay.View) ((ViewGroup) browser.findViewById(R.id.dortarix_osd_container)).getChildAt(0);
  }

  private static void idle() {
    // Moves the main looper clock forward one second, so delayed work posted by the display has
    // run before the checks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private String text(int id) {
    return ((TextView) browser.findViewById(id)).getText().toString();
  }

  /** Every text in the view, one per line. */
  private static String texts(View view) {
    // A TextView adds its text and a newline; a group is walked child by child in order; any other
    // view adds nothing.
    if (view instanceof TextView) return ((TextView) view).getText() + "\n";
    StringBuilder all = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
    }
    return all.toString();
  }

  private static OSDModel.TravelModel leg(String from, String to, String flight, List<String> travellers) {
    // Every leg shares the times 06:10 and 08:20, the date, the airline and the class, so legs
    // differ only in cities, flight and travellers.
    return new OnScreenDisplay.TravelModelBuilder().setJourneyFromCity(new JourneyCity(from + " city", from, "06:10"))
        .setJourneyToCity(new JourneyCity(to + " city", to, "08:20")).setJourneyDate("12 Mar").setJourneyAirlineName("Indigo")
        .setJourneyFlightNumber(flight).setJourneySeatingClass("Economy").setTravellersNameList(travellers).createTravelModel();
  }

  @Test
  public void aRoundTripHandedToTheBrowserShowsItsRouteLegsTravellersAndAmount() {
    show(OnScreenDisplay.Travel(leg("DEL", "BOM", "6E 201", List.of("A Rao", "B Rao")), leg("BOM", "DEL", "6E 202", List.of("C Rao")))
        .setAmount("Rs 9,800").build());
    assertEquals("DEL", text(R.id.osd_journey_onwards_from));
    assertEquals("BOM", text(R.id.osd_journey_onwards_to));
    assertEquals("Rs 9,800", text(R.id.osd_amount));
    // Each leg prints its from block (city name, code, time, date), then its to block, then
    // airline, flight and class joined by " | ". Only the first leg's travellers are listed: C
    // Rao, given with the return leg, does not appear.
    assertEquals("DEL city\nDEL\n06:10\n12 Mar\nBOM city\nBOM\n08:20\nIndigo | 6E 201 | Economy\n"
        + "BOM city\nBOM\n06:10\n12 Mar\nDEL city\nDEL\n08:20\nIndigo | 6E 202 | Economy\n"
        + "Travellers\nA Rao\nB Rao\n", texts(browser.findViewById(R.id.osd_expanded_root)));
  }

  @Test
  public void theHeaderTapExpandsAndTheBackKeyOrAnotherTapCollapses() {
    OSDModel.HotelBookingModel stay = new OnScreenDisplay.HotelModelBuilder().setCheckInDate("1 May").setCheckInExtra("12:00")
        .setCheckOutDate("3 May").setCheckOutExtra("11:00").setGuestList(List.of("A Rao")).createHotelModel();
    OnScreenDisplay.View osd = show(OnScreenDisplay.HotelBooking("Sea View", "Goa", "2 nights", stay).setAmount("Rs 7,000").build());
    assertEquals("Sea View", text(R.id.osd_singleline_title));
    assertFalse(osd.isExpanded());
    View header = browser.findViewById(R.id.osd_collapsed_background_root);
    // A tap on the collapsed header expands the display, and idle lets the change finish.
    header.performClick();
    idle();
    assertTrue(osd.isExpanded());
    assertTrue(texts(osd).contains("2 nights\nCheck-In\n1 May\n12:00\nCheck-Out\n3 May\n11:00\nGuest List:\nA Rao\n"));
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // While expanded, back is consumed before the IME (true) and collapses the display, hiding the
    // expanded scroller.
    assertTrue(osd.dispatchKeyEventPreIme(back));
    idle();
    assertFalse(osd.isExpanded());
    assertEquals(View.GONE, browser.findViewById(R.id.osd_expanded_scroller).getVisibility());
    // Once collapsed, back is not consumed, so it is left for the rest of the screen.
    assertFalse(osd.dispatchKeyEventPreIme(back));
    header.performClick();
    idle();
    // The first of these two taps opens the display and the second shuts it again.
    header.performClick();
    idle();
    assertFalse(osd.isExpanded());
  }

  @Test
  public void aDisplayExpandsOnStartWhenAskedButASingleLineOneNeverFromItsHeader() {
    OnScreenDisplay.View generic = show(OnScreenDisplay.Generic("Order 42").appendDoubleLine("Shoes", "size 9").build());
    // Without shouldExpandOnStart, the display starts collapsed.
    assertFalse(generic.isExpanded());
    generic = show(OnScreenDisplay.Generic("Order 42").appendDoubleLine("Shoes", "size 9").shouldExpandOnStart(true).build());
    assertTrue(generic.isExpanded());
    // toggleView(false) collapses the display from code, with no tap.
    generic.toggleView(false);
    idle();
    assertFalse(generic.isExpanded());

    OnScreenDisplay.View single = show(OnScreenDisplay.CollapsedOnly("Order 43").build());
    assertEquals("Order 43", text(R.id.osd_singleline_title));
    // A single-line display hides its expand button, and a tap on its header does not open it.
    assertEquals(View.GONE, browser.findViewById(R.id.osd_expand_button).getVisibility());
    browser.findViewById(R.id.osd_collapsed_background_root).performClick();
    idle();
    assertFalse(single.isExpanded());
  }

  @Test
  public void theJsonCarriesTheIndustryTypeAndTheAmountWhenSet() throws Exception {
    JSONObject multi = OnScreenDisplay.Travel(List.of(leg("DEL", "BOM", "6E 201", null), leg("BOM", "GOI", "6E 301", null)))
        .setAmount("Rs 9,800").build().getOsdAsJson();
    assertEquals(OnScreenDisplay.Industry.TRAVEL_MULTI, multi.getInt("industry_type"));
    assertEquals("Rs 9,800", multi.getString("amount"));
    assertEquals("GOI", multi.getJSONObject("city_1").getJSONObject("journeyToCity").getString("cityCode"));
    JSONObject generic = OnScreenDisplay.Generic("Order 42").shouldExpandOnStart(true).build().getOsdAsJson();
    // A generic display without setAmount has no amount key; only expand_on_start and
    // industry_type 7 are written.
    assertEquals("{\"expand_on_start\":true,\"industry_type\":7}", generic.toString());
  }
}

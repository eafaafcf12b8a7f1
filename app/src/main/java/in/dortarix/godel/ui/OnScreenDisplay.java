/*
 * Describes a collapsible summary panel with an amount, and renders it into an Android view whose
 * expanded area slides and fades open and shut. Static factory methods each return one Builder
 * subclass per kind of content; the shared Builder setters collect the amount, colors and
 * expand-on-start flag, and build() stores them with the builder itself and its Industry code.
 * getOsdAsJson turns a built display into a JSONObject from the builder's own fields plus the
 * shared ones. View.inflateOnScreenDisplay uses the Industry code to pick a layout, casts the
 * stored builder back to its concrete class and adds rows to the expanded area. toggleView then
 * animates that area and rotates the expand button. The model-builder classes assemble the travel,
 * hotel and event models passed to the factories.
 */
package in.dortarix.godel.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import in.dortarix.godel.R;
import in.dortarix.godel.core.JourneyCity;
import in.dortarix.godel.core.OSDModel;
import in.dortarix.godel.util.JsonHelperOsd;
import in.dortarix.godel.util.ViewUtilOsd;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so Builder.build() is the only way to get an instance; all fields
 * except amount and layoutBuilder are final.
 */
public class OnScreenDisplay implements Serializable {


    final String tag = getClass().getSimpleName();

    private String amount;
    /**
     * Both colors are ARGB ints where 0 means not set: inflateOnScreenDisplay replaces a 0
     * background with a fallback and leaves a 0 text color unapplied, so fully transparent black
     * cannot be requested.
     */
    private final int backgroundColor;
    private final int textColor;
    private final boolean expandOnStart;
    /**
     * Holds one of the Industry codes; it picks the layout and decides which concrete builder
     * class the view casts layoutBuilder to, so it must always match that builder.
     */
    private final int industryType;
    /**
     * This is the builder that produced the display, kept by reference rather than as a snapshot:
     * rows appended to a GenericBuilder after build() still show up in the view and in
     * getOsdAsJson.
     */
    private Builder layoutBuilder;

    /**
     * The resulting display has a title row only and never expands; its builder reports
     * SINGLE_LINE.
     */
    public static Builder CollapsedOnly(String title) {
        return new CollapsedOnlyBuilder(title);
    }

    public static Builder EventBooking(OSDModel.EventBookingModel eventModel) {
        return new EventBookingBuilder(eventModel);
    }

    public static Builder GeneralPurchase(String orderTitle, String orderSubtitle, String purchaseDate, String sellerName, List<String> extras) {
        return new GeneralPurchaseBuilder(orderTitle, orderSubtitle, purchaseDate, sellerName, extras);
    }

    public static GenericBuilder Generic(String title) {

        return new GenericBuilder(title);
    }

    public static Builder HotelBooking(String bookingTitle, String bookingSubtitle, String bookingDescription, OSDModel.HotelBookingModel hotelModel) {
        return new HotelBookingBuilder(bookingTitle, bookingSubtitle, bookingDescription, hotelModel);
    }

    /**
     * One leg yields TRAVEL_ONWARDS, a pair yields TRAVEL_RETURN and a list yields TRAVEL_MULTI;
     * each overload returns a different TravelBuilder subclass.
     */
    public static Builder Travel(OSDModel.TravelModel onwards) {
        return new TravelBuilder(onwards);
    }

    public static Builder Travel(OSDModel.TravelModel onwards, OSDModel.TravelModel returns) {
        return new RoundTripBuilder(onwards, returns);
    }

    public static Builder Travel(List<OSDModel.TravelModel> items) {
        return new MultiTravelBuilder(items);
    }

    /**
     * Starts from the builder's own JSON and adds amount, expand_on_start and industry_type; the
     * colors are not written. A JSONException is only printed, so the object may come back partly
     * filled. With Android's JSONObject, putting a null amount removes the key instead of storing
     * null. Example: CollapsedOnly("Paid").setAmount("10").build() gives
     * {"title":"Paid","amount":"10","expand_on_start":false,"industry_type":5}.
     */
    protected JSONObject getOsdAsJson() {
        JSONObject data = layoutBuilder.getAsJson();
        if (data != null) {
            try {
                data.put("amount", amount);
                data.put("expand_on_start", expandOnStart);
                data.put("industry_type", industryType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    private OnScreenDisplay(String amount, int backgroundColor, int textColor, boolean expandOnStart, int industryType, Builder layoutBuilder) {
        this.amount = amount;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.expandOnStart = expandOnStart;
        this.industryType = industryType;
        this.layoutBuilder = layoutBuilder;
    }

    /**
     * Passes the first item to TravelBuilder, so travelModel is items.get(0); the view later reads
     * its traveller list for the whole trip. An empty list throws IndexOutOfBoundsException from
     * items.get(0), and the list is held by reference.
     */
    private static class MultiTravelBuilder extends TravelBuilder {

        private final List<OSDModel.TravelModel> travelModels;

        public MultiTravelBuilder(List<OSDModel.TravelModel> items) {
            super(items.get(0));
            travelModels = items;
        }

        @Override
        protected JSONObject getAsJson() {
            JSONObject data = new JSONObject();
            try {
                // Keys follow list order: three legs produce city_0, city_1 and city_2.
                for (int i = 0; i < travelModels.size(); i++)
                    data.put("city_" + i, travelModels.get(i).getAsJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected int getIndustryType() {
            return OnScreenDisplay.Industry.TRAVEL_MULTI;
        }

        @Override
        protected Builder getLayoutBuilder() {
            return this;
        }
    }

    /**
     * travelModel, inherited from TravelBuilder, is the onwards leg and returnModel is the return
     * leg; they become city_0 and city_1 in the JSON.
     */
    private static class RoundTripBuilder extends TravelBuilder {

        private final OSDModel.TravelModel returnModel;

        public RoundTripBuilder(OSDModel.TravelModel onwards, OSDModel.TravelModel returns) {
            super(onwards);
            this.returnModel = returns;
        }

        @Override
        protected JSONObject getAsJson() {
            JSONObject data = new JSONObject();
            try {
                data.put("city_0", travelModel.getAsJson());
                data.put("city_1", returnModel.getAsJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected int getIndustryType() {
            return OnScreenDisplay.Industry.TRAVEL_RETURN;
        }

        @Override
        protected Builder getLayoutBuilder() {
            return this;
        }
    }

    /**
     * Base for all three travel kinds, so the view can cast any travel-coded builder to
     * TravelBuilder and read travelModel.
     */
    private static class TravelBuilder extends Builder {
        protected final OSDModel.TravelModel travelModel;

        public TravelBuilder(OSDModel.TravelModel travel) {
            travelModel = travel;
        }

        @Override
        protected JSONObject getAsJson() {
            JSONObject data = new JSONObject();
            try {
                data.put("city_0", travelModel.getAsJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected int getIndustryType() {
            return OnScreenDisplay.Industry.TRAVEL_ONWARDS;
        }

        @Override
        protected Builder getLayoutBuilder() {
            return this;
        }
    }

    /**
     * Keeps the booking texts beside the hotel model; the view shows bookingTitle twice, as the
     * header title and as the first line of the expanded title row.
     */
    private static class HotelBookingBuilder extends Builder {
        private final OSDModel.HotelBookingModel hotelModel;
        private final String bookingTitle;
        private final String bookingDescription;
        private final String bookingSubtitle;

        public HotelBookingBuilder(String bookingTitle, String bookingSubtitle, String description, OSDModel.HotelBookingModel hotel) {
            this.hotelModel = hotel;
            this.bookingTitle = bookingTitle;
            this.bookingDescription = description;
            this.bookingSubtitle = bookingSubtitle;
        }

        @Override
        protected JSONObject getAsJson() {
            JSONObject data = new JSONObject();
            try {
                data.put("bookingTitle", bookingTitle);
                data.put("bookingSubtitle", bookingSubtitle);
                data.put("bookingDescription", bookingDescription);
                data.put("bookingModel", hotelModel.getAsJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected int getIndustryType() {
            return OnScreenDisplay.Industry.BOOKING_HOTEL;
        }

        @Override
        protected Builder getLayoutBuilder() {
            return this;
        }
    }

    /**
     * extras may be null, in which case the view adds no extras section; the JSON still calls the
     * helper with whatever list was given.
     */
    private static class GeneralPurchaseBuilder extends Builder {
        private final String orderTitle;
        private final String orderSubtitle;
        private final String purchaseDate;
        private final String sellerName;
        private final List<String> extras;


        public GeneralPurchaseBuilder(String orderTitle, String orderSubtitle, String purchaseDate, String sellerName, List<String> extras) {
            this.orderTitle = orderTitle;
            this.orderSubtitle = orderSubtitle;
            this.purchaseDate = purchaseDate;
            this.sellerName = sellerName;
            this.extras = extras;
        }

        @Override
        protected JSONObject getAsJson() {
            JSONObject data = new JSONObject();
            try {
                data.put("orderTitle", orderTitle);
                data.put("orderSubtitle", orderSubtitle);
                data.put("purchaseDate", purchaseDate);
                data.put("sellerName", sellerName);
                data.put("extras", JsonHelperOsd.toJSON(extras));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected int getIndustryType() {
            return OnScreenDisplay.Industry.GENERAL_PURCHASE;
        }

        @Override
        protected Builder getLayoutBuilder() {
            return this;
        }
    }

    private static class EventBookingBuilder extends Builder {
        private final OSDModel.EventBookingModel eventModel;

        public EventBookingBuilder(OSDModel.EventBookingModel eventModel) {
            this.eventModel = eventModel;
        }

        @Override
        protected JSONObject getAsJson() {
            JSONObject data = new JSONObject();
            try {
                data.put("event", eventModel.getAsJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected int getIndustryType() {
            return OnScreenDisplay.Industry.BOOKING_EVENT;
        }

        @Override
        protected Builder getLayoutBuilder() {
            return this;
        }
    }

    /**
     * Produces JSON with only a "title" key before getOsdAsJson adds the shared keys.
     */
    private static class CollapsedOnlyBuilder extends Builder {
        private final String title;

        public CollapsedOnlyBuilder(String title) {
            this.title = title;
        }

        @Override
        protected JSONObject getAsJson() {
            JSONObject data = new JSONObject();
            try {
                data.put("title", title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected int getIndustryType() {
            return OnScreenDisplay.Industry.SINGLE_LINE;
        }

        @Override
        protected Builder getLayoutBuilder() {
            return this;
        }
    }

    /**
     * The shared setters return Builder, not the subclass, so GenericBuilder rows must be appended
     * before calling setAmount, setBackgroundColor, setTextColor or shouldExpandOnStart in a
     * chain.
     */
    public static abstract class Builder implements Serializable {
        private String amount;
        private int backgroundColor;
        private int textColor;
        private boolean expandOnStart;

        protected abstract JSONObject getAsJson();

        protected abstract int getIndustryType();
        /**
         * Every subclass in this class returns this, so the display stores the builder itself as
         * its layout source.
         */
        protected abstract Builder getLayoutBuilder();

        /**
         * Reads the four shared fields as they are at call time; any unset field stays at null, 0,
         * 0 or false. It can be called more than once, and each resulting display shares this same
         * builder.
         */
        public OnScreenDisplay build() {
            return new OnScreenDisplay(amount, backgroundColor, textColor, expandOnStart, getIndustryType(), getLayoutBuilder());
        }

        public Builder setAmount(String amount) {
            this.amount = amount;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        /**
         * Sets whether the OSD view expands as soon as it is inflated.
         */
        public Builder shouldExpandOnStart(boolean expandOnStart) {
            this.expandOnStart = expandOnStart;
            return this;
        }
    }

    /**
     * Records rows in models in append order, and the view renders them in that order. getAsJson
     * returns an empty object, so a generic display's JSON carries only the shared keys.
     */
    public static class GenericBuilder extends Builder implements Serializable {

        /**
         * Package-private so the enclosing view can read the rows directly.
         */
        List<ViewModel> models = new ArrayList<>();
        private final String title;

        public GenericBuilder(String title) {
            this.title = title;
        }

        /**
         * As a non-static inner class, each ViewModel refers back to its GenericBuilder and is
         * serialized along with it. lines is null for dividers and otherwise holds one, two or
         * three strings, matching type.
         */
        public class ViewModel implements Serializable {
            private int type;
            private String[] lines;

            protected ViewModel(int type, String[] lines) {
                this.type = type;
                this.lines = lines;
            }
        }

        /**
         * Source retention makes these plain int constants with no runtime checking; the view's
         * switch on them ignores any other value.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ViewType {
            int DIVIDER_DOTTED = 0;
            int DIVIDER_FULL = 1;
            int SINGLE_LINE = 2;
            int DOUBLE_LINE = 3;
            int TRIPLE_LINE = 4;
        }

        public GenericBuilder appendDoubleLine(String line1, String line2) {
            models.add(new ViewModel(ViewType.DOUBLE_LINE, new String[]{line1, line2}));
            return this;
        }

        public GenericBuilder appendDottedDivider() {
            models.add(new ViewModel(ViewType.DIVIDER_DOTTED, null));
            return this;
        }

        public GenericBuilder appendFullDivider() {
            models.add(new ViewModel(ViewType.DIVIDER_FULL, null));
            return this;
        }

        public GenericBuilder appendSingleLine(String line1) {
            models.add(new ViewModel(ViewType.SINGLE_LINE, new String[]{line1}));
            return this;
        }

        public GenericBuilder appendTripleLine(String line1, String line2, String line3) {
            models.add(new ViewModel(ViewType.TRIPLE_LINE, new String[]{line1, line2, line3}));
            return this;
        }

        @Override
        protected JSONObject getAsJson() {
            return new JSONObject();
        }

        @Override
        protected int getIndustryType() {
            return Industry.GENERIC;
        }

        @Override
        protected Builder getLayoutBuilder() {
            return this;
        }
    }

    /**
     * Codes 0 to 7. The view chooses a separate layout only for the three travel codes; every
     * other code uses the single-line layout.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Industry {
        int TRAVEL_ONWARDS = 0;
        int TRAVEL_RETURN = 1;
        int TRAVEL_MULTI = 2;
        int BOOKING_HOTEL = 3;
        int BOOKING_EVENT = 4;
        int SINGLE_LINE = 5;
        int GENERAL_PURCHASE = 6;
        int GENERIC = 7;
    }

    /**
     * Any field never set is passed to the TravelModel constructor as null; createTravelModel can
     * be called repeatedly from the same settings.
     */
    public static class TravelModelBuilder {
        private JourneyCity journeyFromCity;
        private JourneyCity journeyToCity;
        private String journeyDate;
        private String journeyAirlineName;
        private String journeyFlightNumber;
        private String journeySeatingClass;
        private List<String> travellersNameList;

        public OSDModel.TravelModel createTravelModel() {
            return new OSDModel.TravelModel(journeyFromCity, journeyToCity, journeyDate, journeyAirlineName, journeyFlightNumber, journeySeatingClass, travellersNameList);
        }

        public TravelModelBuilder setJourneyAirlineName(String journeyAirlineName) {
            this.journeyAirlineName = journeyAirlineName;
            return this;
        }

        public TravelModelBuilder setJourneyDate(String journeyDate) {
            this.journeyDate = journeyDate;
            return this;
        }

        public TravelModelBuilder setJourneyFlightNumber(String journeyFlightNumber) {
            this.journeyFlightNumber = journeyFlightNumber;
            return this;
        }

        public TravelModelBuilder setJourneyFromCity(JourneyCity journeyFromCity) {
            this.journeyFromCity = journeyFromCity;
            return this;
        }

        public TravelModelBuilder setJourneySeatingClass(String journeySeatingClass) {
            this.journeySeatingClass = journeySeatingClass;
            return this;
        }

        public TravelModelBuilder setJourneyToCity(JourneyCity journeyToCity) {
            this.journeyToCity = journeyToCity;
            return this;
        }

        public TravelModelBuilder setTravellersNameList(List<String> travellersNameList) {
            this.travellersNameList = travellersNameList;
            return this;
        }
    }

    /**
     * Unset fields reach the HotelBookingModel constructor as null; a null guest list makes the
     * view skip the guest section.
     */
    public static class HotelModelBuilder {
        private String checkInDate;
        private String checkInExtra;
        private String checkOutDate;
        private String checkOutExtra;
        private List<String> guestList;

        public OSDModel.HotelBookingModel createHotelModel() {
            return new OSDModel.HotelBookingModel(checkInDate, checkInExtra, checkOutDate, checkOutExtra, guestList);
        }

        public HotelModelBuilder setCheckInDate(String checkInDate) {
            this.checkInDate = checkInDate;
            return this;
        }

        public HotelModelBuilder setCheckInExtra(String checkInExtra) {
            this.checkInExtra = checkInExtra;
            return this;
        }

        public HotelModelBuilder setCheckOutDate(String checkOutDate) {
            this.checkOutDate = checkOutDate;
            return this;
        }

        public HotelModelBuilder setCheckOutExtra(String checkOutExtra) {
            this.checkOutExtra = checkOutExtra;
            return this;
        }

        public HotelModelBuilder setGuestList(List<String> guestList) {
            this.guestList = guestList;
            return this;
        }
    }

    /**
     * ticketCount defaults to 0 when never set, and the view uses it to pick the plural form of
     * the tickets text.
     */
    public static class EventModelBuilder {
        private String eventName;
        private String venue;
        private String date;
        private String time;
        private int ticketCount;
        private String ticketDescription;

        public OSDModel.EventBookingModel createEventModel() {
            return new OSDModel.EventBookingModel(eventName, venue, date, time, ticketCount, ticketDescription);
        }

        public EventModelBuilder setDate(String date) {
            this.date = date;
            return this;
        }

        public EventModelBuilder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public EventModelBuilder setTicketCount(int ticketCount) {
            this.ticketCount = ticketCount;
            return this;
        }

        public EventModelBuilder setTicketDescription(String ticketDescription) {
            this.ticketDescription = ticketDescription;
            return this;
        }

        public EventModelBuilder setTime(String time) {
            this.time = time;
            return this;
        }

        public EventModelBuilder setVenue(String venue) {
            this.venue = venue;
            return this;
        }
    }

    /**
     * inflateOnScreenDisplay must run before isExpanded or toggleView, because they read child
     * views that only that method looks up; before then those fields are null.
     */
    public static class View extends FrameLayout {

        private final String tag = OnScreenDisplay.View.class.getSimpleName();

        public View(Context context) {
            super(context);
        }

        /**
         * The listener is never registered with setOnKeyListener; dispatchKeyEventPreIme calls it
         * directly.
         */
        private OnKeyListener keyListener = new OnKeyListener() {
            @Override
            public boolean onKey(android.view.View v, int keyCode, KeyEvent event) {
                // Collapses the expanded view when back is pressed
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && isExpanded()) {
                    toggleView(false);
                    return true;
                }
                return false;
            }
        };

        @Override
        public boolean dispatchKeyEventPreIme(android.view.KeyEvent event) {
            // Pre-IME dispatch sees a back press before an input method can consume it. When the
            // listener handles the key, super is skipped; the matching ACTION_UP is not handled
            // and passes on to super.
            return keyListener.onKey(this, event.getKeyCode(), event) || super.dispatchKeyEventPreIme(event);
        }

        public View(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        private ImageView expandButton;
        private android.view.View expandedScroller;
        private ViewGroup collapsedBackgroundRoot;
        private TextView amountView;
        private TransitionDrawable backgroundTransition;
        private LinearLayout expandedRoot;
        /**
         * Pixel height used in toggleView when the scroller still reports height 0.
         */
        private int fallbackExpandedHeight = 1000;
        private android.view.View expandedSpace;

        /**
         * Steps run in a fixed order: choose and inflate the layout, look up the shared views,
         * apply colors, attach the collapse and expand listeners, add the rows for the display's
         * kind, set the amount, and only then expand if requested.
         */
        public void inflateOnScreenDisplay(final OnScreenDisplay osd) {
            // SINGLE_LINE, BOOKING_HOTEL, BOOKING_EVENT, GENERAL_PURCHASE and GENERIC all fall
            // through to this layout, so setSingleLineTitle relies on it containing
            // osd_singleline_title.
            int layoutFile = R.layout.dortarix_osd_type_single_line;
            switch (osd.industryType) {
                case Industry.TRAVEL_ONWARDS:
                    layoutFile = R.layout.dortarix_osd_type_journey_onwards;
                    break;
                case Industry.TRAVEL_RETURN:
                    layoutFile = R.layout.dortarix_osd_type_journey_return;
                    break;
                case Industry.TRAVEL_MULTI:
                    layoutFile = R.layout.dortarix_osd_type_journey_multi;
                    break;
            }


            // Inflating with this view as root attaches the layout as children here, which the
            // findViewById calls below depend on.
            FrameLayout.inflate(getContext(), layoutFile, this);

            this.collapsedBackgroundRoot = this.findViewById(R.id.osd_collapsed_background_root);
            this.expandButton = this.findViewById(R.id.osd_expand_button);
            this.expandedScroller = this.findViewById(R.id.osd_expanded_scroller);
            this.expandedRoot = this.findViewById(R.id.osd_expanded_root);
            // osd_expanded_space is the only looked-up view that code below checks for null; the
            // others are used as if every layout has them.
            this.expandedSpace = this.findViewById(R.id.osd_expanded_space);
            this.amountView = this.findViewById(R.id.osd_amount);

            /*
             * Following block sets background and text colors if user specified.
             */
            int localBackColor = osd.backgroundColor;
            // Fallback chain: a set color wins, then the first value from
            // ViewUtilOsd.fetchAllColors, then black when that is 0 too.
            if (localBackColor == 0)
                localBackColor = ViewUtilOsd.fetchAllColors(getContext())[0];
            if (localBackColor == 0) localBackColor = Color.BLACK;
            this.collapsedBackgroundRoot.setBackgroundColor(localBackColor);

            int localTextColor = osd.textColor;
            // Only the expand button is tinted here; title, amount and city texts get the color
            // later in setSingleLineTitle or bindJourneyCities.
            if (localTextColor != 0) this.expandButton.setColorFilter(localTextColor);

            // A tap on the header flips the state based on the scroller's current visibility;
            // single-line displays ignore it.
            collapsedBackgroundRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    if(osd.industryType != Industry.SINGLE_LINE)
                        toggleView(expandedScroller.getVisibility() != android.view.View.VISIBLE);
                }
            });

            // A down event that reaches the scroller while it is expanded collapses it and is
            // consumed; when collapsed, the event is left for other handlers.
            expandedScroller.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(android.view.View v, MotionEvent event) {

                    if (v.getId() == R.id.osd_expanded_scroller && event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isExpanded()) {
                            if(osd.industryType != Industry.SINGLE_LINE)
                                toggleView(false);
                            return true;
                        }
                    }
                    return false;
                }
            });

            /*
             * A touch on the expanded space collapses the view as well.
             */
            if (expandedSpace != null) {
                expandedSpace.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(android.view.View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isExpanded()) {
                                if(osd.industryType != Industry.SINGLE_LINE)
                                    toggleView(false);
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }

            // The root background must be a TransitionDrawable or this cast throws
            // ClassCastException. Cross-fading fades the first layer out as the second fades in,
            // instead of drawing the second over an opaque first.
            TransitionDrawable transitionDrawable = (TransitionDrawable) findViewById(R.id.osd_view_root).getBackground();
            this.backgroundTransition = transitionDrawable;
            transitionDrawable.setCrossFadeEnabled(true);

            if(osd.industryType == Industry.SINGLE_LINE) {
                // The cast holds because only CollapsedOnlyBuilder reports SINGLE_LINE; hiding the
                // button and scroller leaves nothing to expand.
                CollapsedOnlyBuilder builder = (CollapsedOnlyBuilder) osd.layoutBuilder;
                setSingleLineTitle(builder.title, localTextColor);
                this.expandButton.setVisibility(GONE);
                expandedScroller.setVisibility(GONE);
            }

            /*
            Maps the journey cities onto the collapsed header and the expanded journey item.
             */
            if (osd.industryType == Industry.TRAVEL_ONWARDS || osd.industryType == Industry.TRAVEL_RETURN) {
                // For TRAVEL_RETURN this cast also works because RoundTripBuilder extends
                // TravelBuilder; the header then shows the onwards leg's cities.
                TravelBuilder onwards = (TravelBuilder) osd.layoutBuilder;

                JourneyCity fromCity = onwards.travelModel.getJourneyFromCity();
                JourneyCity toCity = onwards.travelModel.getJourneyToCity();
                bindJourneyCities(fromCity, toCity, localTextColor);
                ViewGroup city = createJourneyItem(onwards.travelModel, fromCity, toCity);
                expandedRoot.addView(city);
            }

            //For Roundtrip add return order.
            if (osd.industryType == Industry.TRAVEL_RETURN) {
                RoundTripBuilder returns = (RoundTripBuilder) osd.layoutBuilder;

                // The divider is inflated before the return item is added, so it sits between the
                // onwards and return legs.
                ViewGroup returnCity = createJourneyItem(returns.returnModel, returns.returnModel.getJourneyFromCity(), returns.returnModel.getJourneyToCity());
                addFullDivider();
                expandedRoot.addView(returnCity);
            }

            //For Multi-Trip add all trip here.
            if (osd.industryType == Industry.TRAVEL_MULTI) {
                MultiTravelBuilder multi = (MultiTravelBuilder) osd.layoutBuilder;
                List<OSDModel.TravelModel> items = multi.travelModels;
                // The header spans the whole trip: legs A to B, B to C and C to D show A's code
                // and D's code.
                JourneyCity overallFrom = items.get(0).getJourneyFromCity();
                JourneyCity overallTo = items.get(items.size() - 1).getJourneyToCity();
                bindJourneyCities(overallFrom, overallTo, localTextColor);

                // The divider goes before every leg except the first, so three legs give item,
                // divider, item, divider, item.
                boolean isFirst = true;
                for (OSDModel.TravelModel model : items) {
                    ViewGroup item = createJourneyItem(model, model.getJourneyFromCity(), model.getJourneyToCity());
                    if (!isFirst) addFullDivider();
                    expandedRoot.addView(item);
                    isFirst = false;
                }
            }

            //Adds the traveller list when one is given.
            if (osd.industryType == Industry.TRAVEL_MULTI || osd.industryType == Industry.TRAVEL_RETURN || osd.industryType == Industry.TRAVEL_ONWARDS) {

                // travelModel is the onwards leg or the first list item, so only that leg's
                // travellers are listed. An empty list still adds the divider and heading with no
                // names under them.
                TravelBuilder onwards = (TravelBuilder) osd.layoutBuilder;
                if (onwards.travelModel.getTravellersNameList() != null) {

                    addFullDivider();
                    AppCompatTextView heading = createHeaderText("Travellers");
                    expandedRoot.addView(heading);
                    for (String username : onwards.travelModel.getTravellersNameList()) {
                        AppCompatTextView travellerView = createTextLine(username);
                        expandedRoot.addView(travellerView);
                    }
                }
            }

            if (osd.industryType == Industry.BOOKING_HOTEL) {
                HotelBookingBuilder hotelBuilder = (HotelBookingBuilder) osd.layoutBuilder;
                setSingleLineTitle(hotelBuilder.bookingTitle, localTextColor);
                DortarixTwoLineTextView bookingTitle = createTwoLineView(hotelBuilder.bookingTitle, hotelBuilder.bookingSubtitle);
                expandedRoot.addView(bookingTitle);
                addDottedDivider();

                // The check-in and check-out columns each get a fixed title, a date and an extra
                // line, with the description shown as the item's info text.
                ViewGroup bookingItem = createBookingItem(hotelBuilder.bookingDescription, "Check-In", hotelBuilder.hotelModel.getCheckInDate(), hotelBuilder.hotelModel.getCheckInExtra(), "Check-Out", hotelBuilder.hotelModel.getCheckOutDate(), hotelBuilder.hotelModel.getCheckOutExtra());
                expandedRoot.addView(bookingItem);

                // A null guest list adds nothing; an empty one adds the divider and heading alone.
                if (hotelBuilder.hotelModel.getGuestList() != null) {
                    addDottedDivider();
                    AppCompatTextView heading = createHeaderText("Guest List:");
                    expandedRoot.addView(heading);
                    for (String guest : hotelBuilder.hotelModel.getGuestList()) {
                        AppCompatTextView guestView = createTextLine(guest);
                        expandedRoot.addView(guestView);
                    }
                }
            }

            if (osd.industryType == Industry.BOOKING_EVENT) {
                EventBookingBuilder eventBuilder = (EventBookingBuilder) osd.layoutBuilder;
                OSDModel.EventBookingModel eventModel = eventBuilder.eventModel;
                setSingleLineTitle(eventModel.getEventName(), localTextColor);
                DortarixTwoLineTextView titleV = createTwoLineView(eventModel.getEventName(), eventModel.getVenue());
                DortarixTwoLineAlternateTextView dateV = createTwoLineAlternateView("Date", eventModel.getDate());
                DortarixTwoLineAlternateTextView timeV = createTwoLineAlternateView("Time", eventModel.getTime());
                int ticketsCount = eventModel.getTicketCount();
                // The count is passed twice, once to pick the plural form and once as the format
                // argument: a count of 2 selects the form for 2 and fills it with 2.
                String ticketsText = getResources().getQuantityString(R.plurals.tickets, ticketsCount, ticketsCount);
                DortarixThreeLineAlternateTextView ticketsV = createThreeLineAlternateView("Seats", ticketsText, eventModel.getTicketDescription());

                expandedRoot.addView(titleV);
                addDottedDivider();
                expandedRoot.addView(dateV);
                expandedRoot.addView(timeV);
                expandedRoot.addView(ticketsV);
            }

            if (osd.industryType == Industry.GENERAL_PURCHASE) {
                GeneralPurchaseBuilder builder = (GeneralPurchaseBuilder) osd.layoutBuilder;
                setSingleLineTitle(builder.orderTitle, localTextColor);

                DortarixTwoLineTextView title = createTwoLineView(builder.orderTitle, builder.orderSubtitle);
                DortarixTwoLineAlternateTextView purchaseTime = createTwoLineAlternateView("Purchase Time", builder.purchaseDate);
                DortarixTwoLineAlternateTextView sellerName = createTwoLineAlternateView("Sold By", builder.sellerName);

                expandedRoot.addView(title);
                addDottedDivider();
                expandedRoot.addView(purchaseTime);
                expandedRoot.addView(sellerName);

                // A null extras list skips the section; each entry becomes one monospace line
                // after a dotted divider.
                if (builder.extras != null) {
                    addDottedDivider();
                    for (String extra : builder.extras) {
                        AppCompatTextView extraView = createTextLine(extra);
                        expandedRoot.addView(extraView);
                    }
                }
            }

            if(osd.industryType == Industry.GENERIC) {
                GenericBuilder genericBuilder = (GenericBuilder) osd.layoutBuilder;
                setSingleLineTitle(genericBuilder.title, localTextColor);

                // Rows are rendered in append order; divider rows never read lines, and the text
                // rows read exactly as many entries as their type has.
                for (GenericBuilder.ViewModel model : genericBuilder.models) {
                    switch (model.type) {
                        case GenericBuilder.ViewType.DIVIDER_FULL:
                            addFullDivider();
                            break;
                        case GenericBuilder.ViewType.DIVIDER_DOTTED:
                            addDottedDivider();
                            break;
                        case GenericBuilder.ViewType.SINGLE_LINE:
                            AppCompatTextView singleLine = createTextLine(model.lines[0]);
                            expandedRoot.addView(singleLine);
                            break;
                        case GenericBuilder.ViewType.DOUBLE_LINE:
                            DortarixTwoLineTextView doubleLine = createTwoLineView(model.lines[0], model.lines[1]);
                            expandedRoot.addView(doubleLine);
                            break;
                        case GenericBuilder.ViewType.TRIPLE_LINE:
                            // Logs the three lines at debug level each time a triple-line row is
                            // built.
                            Log.d("OnScreenDisplay", "inflateOnScreenDisplay: model - " + Arrays.toString(model.lines));
                            DortarixThreeLineTextView tripleLine = new DortarixThreeLineTextView(getContext());
                            tripleLine.setText(model.lines[0], model.lines[1], model.lines[2]);
                            tripleLine.setPadding(0, ViewUtilOsd.dpToPx(getContext(), 8), 0, ViewUtilOsd.dpToPx(getContext(), 8));
                            expandedRoot.addView(tripleLine);
                            break;
                    }
                }
            }

            // Applied for every kind; a null amount leaves the amount view empty.
            amountView.setText(osd.amount);

            // Expanding only after all rows are added lets the first expand show the full content.
            // A single-line display has nothing to expand.
            if (osd.expandOnStart && osd.industryType != Industry.SINGLE_LINE)
                toggleView(true);
        }

        /**
         * With attachToRoot true, inflate adds the divider to expandedRoot and returns
         * expandedRoot, not the divider; callers ignore the result.
         */
        private android.view.View addDottedDivider() {
            return LayoutInflater.from(getContext()).inflate(R.layout.dortarix_divider_dotted, expandedRoot, true);
        }

        private android.view.View addFullDivider() {
            return LayoutInflater.from(getContext()).inflate(R.layout.dortarix_divider_full, expandedRoot, true);
        }

        private ViewGroup createBookingItem(String infoText, String checkInTitle, String checkInDate, String checkinExtraDate, String checkoutTitle, String checkoutDate, String checkoutExtraDate) {
            // With attachToRoot false, expandedRoot only supplies layout parameters, and the
            // caller must add the returned item itself.
            ViewGroup item = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dortarix_osd_item_booking, expandedRoot, false);

            DortarixThreeLineAlternateTextView checkinItem = item.findViewById(R.id.osd_booking_item_check_in);
            DortarixThreeLineAlternateTextView checkoutItem = item.findViewById(R.id.osd_booking_item_check_out);
            TextView infoView = item.findViewById(R.id.osd_booking_item_info);

            checkinItem.setText(checkInTitle, checkInDate, checkinExtraDate);
            checkoutItem.setText(checkoutTitle, checkoutDate, checkoutExtraDate);
            infoView.setText(infoText);

            return item;
        }

        private DortarixTwoLineAlternateTextView createTwoLineAlternateView(String title, String value) {
            DortarixTwoLineAlternateTextView view = new DortarixTwoLineAlternateTextView(getContext());
            view.setText(title, value);
            view.setPadding(0, ViewUtilOsd.dpToPx(getContext(), 8), 0, ViewUtilOsd.dpToPx(getContext(), 8));
            return view;
        }

        private DortarixThreeLineAlternateTextView createThreeLineAlternateView(String title, String value, String description) {
            DortarixThreeLineAlternateTextView view = new DortarixThreeLineAlternateTextView(getContext());
            view.setText(title, value, description);
            view.setPadding(0, ViewUtilOsd.dpToPx(getContext(), 8), 0, ViewUtilOsd.dpToPx(getContext(), 8));
            return view;
        }

        /**
         * Sets the title and, when a text color is set, also colors the amount view. It needs
         * osd_singleline_title in the inflated layout, which only the single-line layout is relied
         * on to have.
         */
        private AppCompatTextView setSingleLineTitle(String title, int textColor) {
            AppCompatTextView textView = this.findViewById(R.id.osd_singleline_title);

            if (textColor != 0) {
                textView.setTextColor(textColor);
                ((TextView) findViewById(R.id.osd_amount)).setTextColor(textColor);
            }
            textView.setText(title);
            return textView;
        }

        /**
         * Despite the parameter names, it is used for any two-line row, such as a booking title
         * and subtitle or an event name and venue.
         */
        private DortarixTwoLineTextView createTwoLineView(String cityCode, String cityName) {
            DortarixTwoLineTextView textView = new DortarixTwoLineTextView(getContext());
            textView.setText(cityCode, cityName);
            textView.setPadding(0, ViewUtilOsd.dpToPx(getContext(), 8), 0, ViewUtilOsd.dpToPx(getContext(), 8));
            return textView;
        }

        private ViewGroup createJourneyItem(OSDModel.TravelModel model, JourneyCity from, JourneyCity to) {
            ViewGroup item = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dortarix_osd_item_journey, expandedRoot, false);

            DortarixThreeLineTextView fromV = item.findViewById(R.id.osd_travel_item_from);
            DortarixThreeLineTextView toV = item.findViewById(R.id.osd_travel_item_to);
            TextView dateView = item.findViewById(R.id.osd_travel_item_date);
            TextView flightInfoView = item.findViewById(R.id.osd_travel_item_flight_info);

            // Each end of the leg shows city name, city code and time as its three lines.
            fromV.setText(from.getCityName(), from.getCityCode(), from.getTime());
            toV.setText(to.getCityName(), to.getCityCode(), to.getTime());
            dateView.setText(model.getJourneyDate());

            // Airline name, flight number and seating class are formatted through the three_pipe
            // string resource into a single line.
            String flightInfo = getResources().getString(R.string.three_pipe, model.getJourneyAirlineName(), model.getJourneyFlightNumber(), model.getJourneySeatingClass());
            flightInfoView.setText(flightInfo);
            return item;
        }

        private AppCompatTextView createTextLine(String text) {
            AppCompatTextView textView = new AppCompatTextView(getContext());
            textView.setTypeface(Typeface.MONOSPACE);
            textView.setText(text);
            textView.setPadding(0, ViewUtilOsd.dpToPx(getContext(), 4), 0, ViewUtilOsd.dpToPx(getContext(), 4));
            return textView;
        }

        private AppCompatTextView createHeaderText(String text) {
            AppCompatTextView textView = new AppCompatTextView(getContext());
            textView.setTypeface(Typeface.MONOSPACE);
            // Headings always use the text_primary_dark color resource, whatever text color the
            // display was built with.
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary_dark));
            textView.setText(text);
            textView.setPadding(0, ViewUtilOsd.dpToPx(getContext(), 8), 0, ViewUtilOsd.dpToPx(getContext(), 8));
            return textView;
        }

        /**
         * Only city codes go into the header. osd_journey_onwards_multi is optional and
         * null-checked, while the from, to, amount and arrow views must exist in every travel
         * layout.
         */
        private void bindJourneyCities(JourneyCity overallFrom, JourneyCity overallTo, int textColor) {
            AppCompatTextView from = findViewById(R.id.osd_journey_onwards_from);
            AppCompatTextView multi = findViewById(R.id.osd_journey_onwards_multi);
            AppCompatTextView to = findViewById(R.id.osd_journey_onwards_to);
            if(textColor != 0) {
                from.setTextColor(textColor);
                to.setTextColor(textColor);
                ((TextView) findViewById(R.id.osd_amount)).setTextColor(textColor);
                ((ImageView)findViewById(R.id.osd_journey_onwards_arrow)).setColorFilter(textColor);
                if(multi != null) multi.setTextColor(textColor);
            }

            from.setText(overallFrom.getCityCode());
            to.setText(overallTo.getCityCode());
        }

        /**
         * Based on visibility, which becomes VISIBLE at the start of an expand but becomes GONE
         * only at the end of a collapse, so this stays true while a collapse is still animating.
         */
        public boolean isExpanded() {
            return expandedScroller.getVisibility() == android.view.View.VISIBLE;
        }

        public static final int ANIMATION_DURATION = 250;

        public interface ExpandAnimationListener {
            void onAnimationStart(boolean isExpanding);

            void onAnimationEnd(boolean isExpanding);
        }

        /**
         * A view animation only changes how the view is drawn, so fillAfter keeps the final angle
         * showing; the pivot is the view's centre and the rate is linear.
         */
        public void rotateView(float from, float to, int animationDuration, android.view.View exp) {
            RotateAnimation anim = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(animationDuration);
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            exp.startAnimation(anim);
        }

        /**
         * Holds a single listener, replaced on each setAnimationListener call; null means no
         * callbacks.
         */
        private ExpandAnimationListener animationListener;

        public void setAnimationListener(ExpandAnimationListener listener) {
            this.animationListener = listener;
        }

        /**
         * There is no check of the current state: calling it with the state the view already has
         * still rotates the button and re-runs the slide.
         */
        public void toggleView(boolean isExpanding) {
            if (isExpanding)
                rotateView(0f, 180f, ANIMATION_DURATION, this.expandButton);
            else
                rotateView(180f, 0f, ANIMATION_DURATION, this.expandButton);

            // Devices above API 14 get the animated path; older ones only switch visibility, with
            // no listener callbacks and no background transition, though the button still rotates.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Example: with a collapsed height of 160 px and a 600 px scroller, expanding
                // moves the scroller's top to y=160 at alpha 1, and collapsing moves it to y=-600
                // at alpha 0, above the view.
                int height = getResources().getDimensionPixelSize(R.dimen.osd_collapsed_height);
                int expandedViewHeight = expandedScroller.getHeight();
                // An unmeasured scroller (height 0, as before its first layout pass) falls back to
                // fallbackExpandedHeight, so a collapse still slides it off screen.
                if(expandedViewHeight == 0)
                    expandedViewHeight = fallbackExpandedHeight;
                // Clears any view animation still on the scroller before starting the property
                // animation.
                expandedScroller.clearAnimation();
                expandedScroller.animate().y(isExpanding ? height : -1f * expandedViewHeight).alpha(isExpanding ? 1f : 0f)
                        .setDuration(ANIMATION_DURATION).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if(animationListener!=null) animationListener.onAnimationStart(isExpanding);
                        // The scroller becomes visible when the slide starts so it can be seen
                        // moving in, while the background runs its transition forward over the
                        // same 250 ms.
                        if (isExpanding) {
                            backgroundTransition.startTransition(ANIMATION_DURATION);
                            expandedScroller.setVisibility(VISIBLE);
                            if (expandedSpace != null) expandedSpace.setVisibility(VISIBLE);
                        } else
                            backgroundTransition.reverseTransition(ANIMATION_DURATION);

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if(animationListener!=null) animationListener.onAnimationEnd(isExpanding);
                        // The scroller and space are hidden only after the slide ends, and
                        // resetTransition puts the background back on its first layer.
                        if (!isExpanding) {
                            expandedScroller.setVisibility(GONE);
                            if (expandedSpace != null) expandedSpace.setVisibility(GONE);
                            backgroundTransition.resetTransition();
                        }
                    }
                });
            } else {
                expandedScroller.setVisibility(isExpanding ? VISIBLE : GONE);
            }
        }
    }
}

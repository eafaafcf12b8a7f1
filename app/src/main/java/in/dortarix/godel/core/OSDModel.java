/*
 * Holds three serializable booking records, a flight leg, a hotel stay and an event, each with
 * final fields and able to write itself as a JSONObject whose keys match its field names. The name
 * lists go through JsonHelperOsd.toJSON, and each journey end goes through a private helper that
 * writes a city's name, code and time. The outer class holds no state of its own.
 */
package in.dortarix.godel.core;

import in.dortarix.godel.util.JsonHelperOsd;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bookings an OnScreenDisplay shows: a journey leg, a hotel stay and an event.
 */
public class OSDModel {

    /**
     * A flight leg: its two ends, the date, airline, flight number, seating class and the
     * travellers' names.
     */
    public static class TravelModel implements Serializable {
        private final JourneyCity journeyFromCity;
        private final JourneyCity journeyToCity;
        private final String journeyDate;
        private final String journeyAirlineName;
        private final String journeyFlightNumber;
        private final String journeySeatingClass;
        /**
         * Stored as passed, so later changes made by the caller show up here and in getAsJson.
         */
        private final List<String> travellersNameList;

        /**
         * Arguments are stored as given; a null journey end is accepted here and only throws once
         * getAsJson reaches city.
         */
        public TravelModel(JourneyCity journeyFromCity, JourneyCity journeyToCity, String journeyDate, String journeyAirlineName, String journeyFlightNumber, String journeySeatingClass, List<String> travellersNameList) {
            this.journeyFromCity = journeyFromCity;
            this.journeyToCity = journeyToCity;
            this.journeyDate = journeyDate;
            this.journeyAirlineName = journeyAirlineName;
            this.journeyFlightNumber = journeyFlightNumber;
            this.journeySeatingClass = journeySeatingClass;
            this.travellersNameList = travellersNameList;
        }

        /**
         * Throws JSONException as JSONObject.put declares; a null string field leaves its key out,
         * since put with a null value removes the key.
         */
        public JSONObject getAsJson() throws JSONException {
            return new JSONObject()
                    .put("journeyFromCity", city(journeyFromCity))
                    .put("journeyToCity", city(journeyToCity))
                    .put("journeyDate", journeyDate)
                    .put("journeyAirlineName", journeyAirlineName)
                    .put("journeyFlightNumber", journeyFlightNumber)
                    .put("journeySeatingClass", journeySeatingClass)
                    .put("travellersNameList", JsonHelperOsd.toJSON(travellersNameList));
        }

        /**
         * Needs a non-null city; a null journey end throws a NullPointerException here rather than
         * being skipped.
         */
        private static JSONObject city(JourneyCity city) throws JSONException {
            return new JSONObject().put("cityName", city.getCityName()).put("cityCode", city.getCityCode()).put("time", city.getTime());
        }

        /**
         * Returns the from end as stored; its name, code and time are what getAsJson writes under
         * journeyFromCity.
         */
        public JourneyCity getJourneyFromCity() {
            return journeyFromCity;
        }

        public JourneyCity getJourneyToCity() {
            return journeyToCity;
        }

        public String getJourneyDate() {
            return journeyDate;
        }

        public String getJourneyAirlineName() {
            return journeyAirlineName;
        }

        public String getJourneyFlightNumber() {
            return journeyFlightNumber;
        }

        public String getJourneySeatingClass() {
            return journeySeatingClass;
        }

        /**
         * Returns the same list the constructor received, not a copy.
         */
        public List<String> getTravellersNameList() {
            return travellersNameList;
        }
    }

    /**
     * A hotel stay: check-in and check-out dates, each with an extra text, and the guests' names.
     */
    public static class HotelBookingModel implements Serializable {
        private final String checkInDate;
        private final String checkInExtra;
        private final String checkOutDate;
        private final String checkOutExtra;
        /**
         * Kept as passed; getGuestList returns this same reference.
         */
        private final List<String> guestList;

        /**
         * Each argument is stored as given; the dates and extras are free text and are not parsed.
         */
        public HotelBookingModel(String checkInDate, String checkInExtra, String checkOutDate, String checkOutExtra, List<String> guestList) {
            this.checkInDate = checkInDate;
            this.checkInExtra = checkInExtra;
            this.checkOutDate = checkOutDate;
            this.checkOutExtra = checkOutExtra;
            this.guestList = guestList;
        }

        /**
         * Writes the five fields under keys matching their names; the guest list goes through
         * JsonHelperOsd.toJSON.
         */
        public JSONObject getAsJson() throws JSONException {
            return new JSONObject()
                    .put("checkInDate", checkInDate)
                    .put("checkInExtra", checkInExtra)
                    .put("checkOutDate", checkOutDate)
                    .put("checkOutExtra", checkOutExtra)
                    .put("guestList", JsonHelperOsd.toJSON(guestList));
        }

        public String getCheckInDate() {
            return checkInDate;
        }

        public String getCheckInExtra() {
            return checkInExtra;
        }

        public String getCheckOutDate() {
            return checkOutDate;
        }

        public String getCheckOutExtra() {
            return checkOutExtra;
        }

        public List<String> getGuestList() {
            return guestList;
        }
    }

    /**
     * An event booking: name, venue, date, time, ticket count and a ticket description.
     */
    public static class EventBookingModel implements Serializable {
        private final String eventName;
        private final String venue;
        private final String date;
        private final String time;
        /**
         * A primitive int, so getAsJson always writes it, unlike the string fields, which drop out
         * when null.
         */
        private final int ticketCount;
        private final String ticketDescription;

        public EventBookingModel(String eventName, String venue, String date, String time, int ticketCount, String ticketDescription) {
            this.eventName = eventName;
            this.venue = venue;
            this.date = date;
            this.time = time;
            this.ticketCount = ticketCount;
            this.ticketDescription = ticketDescription;
        }

        /**
         * Every value here is a plain string or number, so no helper is needed, unlike the other
         * two records.
         */
        public JSONObject getAsJson() throws JSONException {
            return new JSONObject()
                    .put("eventName", eventName)
                    .put("venue", venue)
                    .put("date", date)
                    .put("time", time)
                    .put("ticketCount", ticketCount)
                    .put("ticketDescription", ticketDescription);
        }

        public String getEventName() {
            return eventName;
        }

        public String getVenue() {
            return venue;
        }

        public String getDate() {
            return date;
        }

        public String getTime() {
            return time;
        }

        public int getTicketCount() {
            return ticketCount;
        }

        public String getTicketDescription() {
            return ticketDescription;
        }
    }
}

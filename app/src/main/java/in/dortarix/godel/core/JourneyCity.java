package in.dortarix.godel.core;

import java.io.Serializable;

/**
 * One end of a journey leg: the city, its code and the time there.
 */
public class JourneyCity implements Serializable {
    private final String cityName;
    private final String cityCode;
    private final String time;

    public JourneyCity(String cityName, String cityCode, String time) {
        this.cityName = cityName;
        this.cityCode = cityCode;
        this.time = time;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getTime() {
        return time;
    }
}

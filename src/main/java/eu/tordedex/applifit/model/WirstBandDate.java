package eu.tordedex.applifit.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One day of band records: its date and first hour as the decimal strings the band's reply gives,
 * and the hourly activities received for it, in order.
 */
public class WirstBandDate {

    private String year;
    private String month;
    private String day;
    private String beginHour;
    private List<WirstBandActivity> wirstBandActivities = new ArrayList<>();

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getBeginHour() {
        return beginHour;
    }

    public void setBeginHour(String beginHour) {
        this.beginHour = beginHour;
    }

    public List<WirstBandActivity> getWirstBandActivities() {
        return wirstBandActivities;
    }
}

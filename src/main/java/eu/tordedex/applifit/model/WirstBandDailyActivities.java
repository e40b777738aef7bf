/*
 * Realm-persisted record of one day's wristband totals: steps, minutes slept, calories, meters
 * walked and the band's address. The date is stored as epoch milliseconds and is the primary key,
 * so two records for the same instant share one key.
 */
package eu.tordedex.applifit.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class WirstBandDailyActivities extends RealmObject {

    @PrimaryKey
    private long date;
    private int nbStep;
    private int nbMinutesSlept;
    private Double nbCaloriesSpent;
    private int nbMetersWalked;
    private String macAddress;

    /**
     * Realm needs this no-argument constructor to create managed instances.
     */
    public WirstBandDailyActivities() {
    }

    public int getNbStep() {
        return nbStep;
    }

    public void setNbStep(int nbStep) {
        this.nbStep = nbStep;
    }

    public int getNbMinutesSlept() {
        return nbMinutesSlept;
    }

    public void setNbMinutesSlept(int nbMinutesSlept) {
        this.nbMinutesSlept = nbMinutesSlept;
    }

    public Double getNbCaloriesSpent() {
        return nbCaloriesSpent;
    }

    public void setNbCaloriesSpent(Double nbCaloriesSpent) {
        this.nbCaloriesSpent = nbCaloriesSpent;
    }

    public int getNbMetersWalked() {
        return nbMetersWalked;
    }

    public void setNbMetersWalked(int nbMetersWalked) {
        this.nbMetersWalked = nbMetersWalked;
    }

    /**
     * Builds a new Date on each call, so changing the returned object does not alter the stored
     * value; setDate needs a non-null date.
     */
    public Date getDate() {
        return new Date(date);
    }

    public void setDate(Date date) {
        this.date = date.getTime();
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}

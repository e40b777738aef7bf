// Stand-in for the Realm proxy its Gradle transformer generates for WirstBandDailyActivities: reads through the model's getters.
package io.realm;

import eu.tordedex.applifit.model.WirstBandDailyActivities;

public class eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy extends WirstBandDailyActivities {

    public eu_tordedex_applifit_model_WirstBandDailyActivitiesRealmProxy() {
    }

    /**
     * Gives epoch milliseconds as a long, where Realm's generated accessor returns the field's own
     * type.
     */
    public long realmGet$date() {
        return getDate().getTime();
    }

    public int realmGet$nbStep() {
        return getNbStep();
    }

    public int realmGet$nbMinutesSlept() {
        return getNbMinutesSlept();
    }

    public int realmGet$nbMetersWalked() {
        return getNbMetersWalked();
    }

    public Double realmGet$nbCaloriesSpent() {
        return getNbCaloriesSpent();
    }

    public String realmGet$macAddress() {
        return getMacAddress();
    }
}

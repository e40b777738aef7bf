/*
 * Runs once at process start to set up crash reporting, the preference-backed Session, the default
 * Realm database and the BLE manager singleton, each before the code that depends on it.
 */
package eu.tordedex.applifit;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.polidea.rxandroidble2.RxBleClient;

import eu.tordedex.applifit.BLEManager.BLEManagerRX;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

public class RunningPlusApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        Session.initialize(this);

        Realm.init(this);
        // With schema version 0 and delete-on-migration, a change to the stored model classes
        // wipes the database file instead of migrating it, so saved daily records are lost.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name("wirstband-activities.realm")
                .schemaVersion(0)
                .deleteRealmIfMigrationNeeded()
                .build();

        Realm.setDefaultConfiguration(config);


        // Initialize singleton
        BLEManagerRX.Companion.initialize(this);

        BLEManagerRX.Companion.getInstance().setRxBleClient(RxBleClient.create(this));

        RxBleClient.setLogLevel(Log.VERBOSE);

    }

}

/*
 * Keeps the user's profile, step goal, paired wristband address and sleep window in private
 * SharedPreferences named PREFS, behind a lazily created singleton. initialize must run first,
 * since prefs is set only there and every getter and setter uses it. Each getter rereads the
 * stored value and falls back to a fixed default. Each setter writes with a synchronous commit, so
 * the instance fields only mirror the last value read or written.
 */
package eu.tordedex.applifit;

import android.content.Context;
import android.content.SharedPreferences;

public class Session {

    private static Context applicationContext;
    private static Session instance = null;
    private static SharedPreferences prefs;

    private int sexValue;
    private int ageValue;
    private int heightValue;
    private int weightValue;
    private int strideValue;
    private int goalValue;

    private String macAddress;
    private String sleepStart;
    private String sleepStop;

    private Session() {
    }

    public static synchronized void initialize(Context context) {
        applicationContext = context;
        prefs = applicationContext.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        prefs.edit().commit();
    }

    /**
     * Creates the instance on first call; getters never depend on its fields, since each one reads
     * prefs again.
     */
    static public Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    public int getSexValue() {
        // Defaults when nothing is saved: sex 0, age 25, height 165, weight 65, stride 55, goal
        // 10000, sleep from 22:00 to 07:00.
        sexValue = prefs.getInt("sexValue", 0);
        return sexValue;
    }

    public void setSexValue(int sexValue) {
        this.sexValue = sexValue;
        // commit() writes before returning, so a getter called right after sees the new value.
        prefs.edit().putInt("sexValue", sexValue).commit();
    }

    public int getAgeValue() {
        ageValue = prefs.getInt("ageValue", 25);
        return ageValue;
    }

    public void setAgeValue(int ageValue) {
        this.ageValue = ageValue;
        prefs.edit().putInt("ageValue", ageValue).commit();
    }

    public int getHeightValue() {
        heightValue = prefs.getInt("heightValue", 165);
        return heightValue;
    }

    public void setHeightValue(int heightValue) {
        this.heightValue = heightValue;
        prefs.edit().putInt("heightValue", heightValue).commit();
    }

    public int getWeightValue() {
        weightValue = prefs.getInt("weightValue", 65);
        return weightValue;
    }

    public void setWeightValue(int weightValue) {
        this.weightValue = weightValue;
        prefs.edit().putInt("weightValue", weightValue).commit();
    }

    public int getStrideValue() {
        strideValue = prefs.getInt("strideValue", 55);
        return strideValue;
    }

    public void setStrideValue(int strideValue) {
        this.strideValue = strideValue;
        prefs.edit().putInt("strideValue", strideValue).commit();
    }

    public int getGoalValue() {
        goalValue = prefs.getInt("goalValue", 10000);
        return goalValue;
    }

    public void setGoalValue(int goalValue) {
        this.goalValue = goalValue;
        prefs.edit().putInt("goalValue", goalValue).commit();
    }

    public String getMacAddress() {
        macAddress = prefs.getString("macAddress", "");
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        prefs.edit().putString("macAddress", macAddress).commit();
    }

    public String getSleepStart() {
        // Sleep times are kept as text, like the default 22:00, and setters store whatever string
        // they are given without checking its format.
        sleepStart = prefs.getString("sleepStart", "22:00");
        return sleepStart;
    }

    public void setSleepStart(String sleepStart) {
        this.sleepStart = sleepStart;
        prefs.edit().putString("sleepStart", sleepStart).commit();
    }

    public String getSleepStop() {
        sleepStop = prefs.getString("sleepStop", "07:00");
        return sleepStop;
    }

    public void setSleepStop(String sleepStop) {
        this.sleepStop = sleepStop;
        prefs.edit().putString("sleepStop", sleepStop).commit();
    }
}

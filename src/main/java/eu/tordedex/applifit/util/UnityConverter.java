/*
 * Static unit conversions plus two calorie estimates, all pure arithmetic on the arguments.
 */
package eu.tordedex.applifit.util;

public class UnityConverter {
    public static int kgToLbs(int kg){
        return (int) (Math.round((kg*2.2)*10)/10.0);
    }
    /**
     * Rounds to one decimal, then the int cast drops it: 150 lbs gives 67.95, rounded to 68.0,
     * returned as 68.
     */
    public static int lbsToKg(float lbs){
        return (int) (Math.round((lbs*0.453)*10)/10.0);
    }
    public static double kmToMiles(float km){
        return (km*0.621371);
    }
    public static double milesToKm(float miles){
        return (miles*1.60934);
    }
    public static double cmToFeet(int cm){
        return (cm*0.0328);
    }
    public static double cmToInches(int cm){
        return (cm*0.3937);
    }
    /**
     * With 12000 steps and weight 70: 12000 / 12 / 100 * 70 = 700, truncated to int before
     * widening back to double.
     */
    public static double getCaloriesSpent(int weight, int nbStep){
        double scaledSteps = nbStep / 12.0;
        return (int)((scaledSteps / 100) * weight);
    }

    public static int calculCaloriesSpent(int weight, float kilometerWalked){
        return (int) (0.57 * kgToLbs(weight) * kmToMiles(kilometerWalked));
    }

    public static int percentToMin(int percent){
        return percent*60/100;
    }
}

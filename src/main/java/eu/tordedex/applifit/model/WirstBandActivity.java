/*
 * Plain mutable holder for a step count and a sleep percentage, with no validation; the
 * no-argument constructor starts both at zero, the other sets them as given.
 */
package eu.tordedex.applifit.model;

public class WirstBandActivity {

    private int nb_step;
    private int sleep_percent;

    public WirstBandActivity() {
        this.nb_step = 0;
        this.sleep_percent = 0;
    }

    public WirstBandActivity(int nb_step, int sleep_percent) {
        this.nb_step = nb_step;
        this.sleep_percent = sleep_percent;
    }

    public int getNb_step() {
        return nb_step;
    }

    public void setNb_step(int nb_step) {
        this.nb_step = nb_step;
    }

    public int getSleep_percent() {
        return sleep_percent;
    }

    public void setSleep_percent(int sleep_percent) {
        this.sleep_percent = sleep_percent;
    }
}

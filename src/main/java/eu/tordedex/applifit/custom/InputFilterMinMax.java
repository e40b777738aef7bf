package eu.tordedex.applifit.custom;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the resulting text parses as an int between min and max. The bounds may
 * be given in either order.
 */
public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The new characters are always appended to the current text, whatever the cursor:
            // "12" plus "5" is checked as 125.
            String input = dest.toString() + source.toString();
            int value = Integer.parseInt(input);

            if (isInRange(min, max, value)) return null;

        } catch (NumberFormatException nfe) {
        }

        // Out-of-range or unparsable input is dropped by replacing it with nothing.
        return "";
    }

    private boolean isInRange(int min, int max, int value) {
        return max > min ? value >= min && value <= max : value >= max && value <= min;
    }
}

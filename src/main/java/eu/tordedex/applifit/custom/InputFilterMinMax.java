package eu.tordedex.applifit.custom;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the resulting text parses as an int between min and max, or below the
 * lower bound while more digits can still reach the range. The bounds may be given in either order.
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
            // The text as the edit leaves it: the new characters replace dest's dstart..dend, so
            // "5" typed before "12" is checked as 512.
            String input = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
            int value = Integer.parseInt(input);

            if (isInRange(min, max, value) || canGrowIntoRange(value)) return null;

        } catch (NumberFormatException nfe) {
        }

        // Out-of-range or unparsable input is dropped by replacing it with nothing.
        return "";
    }

    private boolean isInRange(int min, int max, int value) {
        return max > min ? value >= min && value <= max : value >= max && value <= min;
    }

    // A value below the lower bound is kept while digits typed after it can still bring it into
    // range: with 10..250, "2" may become 25, while with 10..15 it never can.
    private boolean canGrowIntoRange(int value) {
        int low = Math.min(min, max), high = Math.max(min, max);
        for (long from = value, to = value; value >= 0 && from <= high; from *= 10, to = to * 10 + 9) {
            if (to >= low) return true;
        }
        return false;
    }
}

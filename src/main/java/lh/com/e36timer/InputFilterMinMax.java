package lh.com.e36timer;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

/**
 * Helper class for limiting input.
 */
public class InputFilterMinMax implements InputFilter {

    private int leadingZeros;
    private int maxDigits;
    private double min;
    private double max;
    private static final int DECIMAL_PLACES = 3;

    /**
     * @param min min value allowed
     * @param max max value allowed
     */
    public InputFilterMinMax(double min, double max) {
       this(min, max, 0, 10);
    }

    /**
     * @param min          min value allowed
     * @param max          max value allowed
     * @param leadingZeros number of leading zeros allowed
     * @param maxDigits    total max number of digits allowed
     */
    public InputFilterMinMax(double min, double max, int leadingZeros, int maxDigits) {
        this.min = min;
        this.max = max;
        this.leadingZeros = leadingZeros;
        this.maxDigits = maxDigits;
    }

    /**
     * Returns null to accept the edit. To reject it, it returns the text the edit would replace, so
     * the field stays as it was. It checks the whole text the edit would produce, and clearing the
     * field to empty is always accepted.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // alter dest
        String old = dest.toString();
        String first = old.substring(0, dstart);
        String last = old.substring(dend, old.length());
        old = first + last;
        String sNew = old.substring(0, dstart) + source.toString() + old.substring(dstart, old.length());

        try {
            double value = Double.parseDouble(sNew);

            // decimal places more than DECIMAL_PLACES
            if (sNew.contains(".")) {
                String[] splits = sNew.split("\\.");
                // At most three digits may follow the point, so "1.234" passes and "1.2345" is
                // rejected.
                if (splits.length > 1 && splits[1].length() > DECIMAL_PLACES) {
                    return dest.subSequence(dstart, dend);
                }
            }

            if (isInRange(min, max, value)) {
                StringBuilder stringBuilder = new StringBuilder(leadingZeros + 1);
                for (int i = 0; i < leadingZeros + 1; i++) {
                    stringBuilder.append('0');
                }
                String leading0 = stringBuilder.toString();
                // With leadingZeros 1 and maxDigits 2, as for seconds, "05" and "00" pass while
                // "005" is too long. With the default 0, "05" is rejected but "0.5" passes.
                if (sNew.length() > maxDigits
                        || (sNew.startsWith(leading0) && !sNew.equals(leading0) && sNew.charAt(1) != '.')) {
                    return dest.subSequence(dstart, dend);
                } else {
                    return null;
                }
            } else {
                // Out-of-range text shows a toast through the activity context that
                // MainActivity.onCreate stores.
                Toast.makeText(MainActivity.getActivityContext(), "Cannot set value: " + sNew + ". Max value is: " + max, Toast.LENGTH_SHORT).show();
            }
        } catch (NumberFormatException nfe) {
            if (sNew.isEmpty()) {
                return null;
            }
        }
        if (source.length() + dest.length() > sNew.length()) {
            return dest.subSequence(dstart, dend);
        }
        return "";
    }

    /**
     * Bounds are inclusive and may be given in either order.
     */
    private boolean isInRange(double a, double b, double c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}

/*
 * Converts dp and sp values to pixels from the resources' display metrics.
 */
package io.gapps.engine.utils.prgbar;

import android.content.res.Resources;

final class DensityUtils {

    static float dpToPx(final Resources res, final float dp) {
        // The added 0.5 makes a later int cast round to nearest; spToPx has no such offset.
        return dp * res.getDisplayMetrics().density + 0.5F;
    }

    static float spToPx(final Resources res, final float sp) {
        return res.getDisplayMetrics().scaledDensity * sp;
    }
}

/*
 * Static helpers that read grid settings from resources, so their values follow the current
 * configuration's resource qualifiers.
 */
package com.zaltetia.collectionanimewallpaper2020;

import android.content.Context;

/**
 * Grid settings read from the app's resources.
 */
final class DisplayUtils {
    private DisplayUtils()
    {
    }

    static boolean isAdaptiveGrid(Context context)
    {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    /**
     * The width of the screen the grid was designed for, in pixels of this display.
     */
    static int getReferenceWidth(Context context)
    {
        // getDimensionPixelSize converts the dimension to pixels of this display and rounds it to
        // a whole pixel.
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }
}

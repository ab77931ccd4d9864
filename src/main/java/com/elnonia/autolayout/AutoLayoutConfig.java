/*
 * Holds the 720x1280 design reference. It lazily reads how many pixels the x720 and y1280 dimen
 * resources give that reference, then caches both in public static fields for later passes.
 */
package com.elnonia.autolayout;

import android.content.res.Resources;

public class AutoLayoutConfig {

    public static final int DESIGN_MAX_WIDTH  = 720;
    public static final int DESIGN_MAX_HEIGHT = 1280;

    public static int mCurrentMaxWidth  = -1;
    public static int mCurrentMaxHeight = -1;

    public static int getCurrentMaxWidth(Resources resources) {

        // -1 marks a value not yet read; the first Resources passed fix it for the process.
        if (mCurrentMaxWidth == -1) {
            mCurrentMaxWidth = (int) resources.getDimension(R.dimen.x720);
        }

        return mCurrentMaxWidth;
    }

    public static int getCurrentMaxHeight(Resources resources) {

        if (mCurrentMaxHeight == -1) {
            mCurrentMaxHeight = (int) resources.getDimension(R.dimen.y1280);
        }

        return mCurrentMaxHeight;
    }
}

package com.galribex.ayatulkursimp3;

/**
 * The attribute arrays of the app's own views, declared in res/values/attrs.xml.
 */
final class ViewAttributes {
    static final class AspectRatioStyleables {
        /** Indices: 0 aspectMode, 1 heightRatio, 2 relativeView, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

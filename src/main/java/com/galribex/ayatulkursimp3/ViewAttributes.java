package com.galribex.ayatulkursimp3;

/** SKELETON: written by the AspectRatioImageView issue. */
final class ViewAttributes {
    static final class AspectRatioStyleables {
        static final int[] AspectRatioImageView = {};
    }
}

package com.galribex.ayatulkursimp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the app's activity at that index of R.array.activity_000_classes, or the
     * app's label for an index that names none (such as -1).
     */
    static CharSequence getTitle(Context context, int activityIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (activityIndex >= 0 && activityIndex < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classes[activityIndex]), 0).loadLabel(pm);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm);
    }
}

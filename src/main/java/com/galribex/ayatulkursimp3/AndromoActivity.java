package com.galribex.ayatulkursimp3;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens. Its onCreate lets the screen set its layout through the
 * setContentView() hook and makes the layout's toolbar the action bar; once the screen is
 * created it hands the toolbar colours to onToolbarSwatchReady and lets the screen load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    static class CompatHelper {
        public CompatHelper() {
        }

        /** Whether the app's theme is of the given style, e.g. "material". */
        boolean isStyle(Context context, String style) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.US).contains(style.toLowerCase(Locale.US));
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * The toolbar's colours are known. swatchColor is a colour taken from the toolbar's artwork
     * and defaultColor the colour to draw on it; -1 means none, and the theme's colours apply.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int defaultColor);

    /** Ads may be loaded now. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkStatus.init(this);

        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toolbar has no artwork to take a swatch from.
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The screen has put its items into the menu with its own inflater; the base adds none of
     * its own when addBaseItems is false.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }
}

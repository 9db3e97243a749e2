/*
 * Launches the app's player screen in its Robolectric host, with one-second tones as tracks, and
 * checks the empty player title and the first row's title. show measures and lays out the window's
 * decor view at 480 by 800, prints the action bar title, each row (with ">" where the row's state
 * view is visible), and the player's title and times, then draws the window into a PNG at
 * target/screen.png. text reads a TextView's text by id and serves both methods.
 */
package com.galribex.ayatulkursimp3;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: the player screen with the real manifest, resources and services.
 * It prints what the screen shows and writes a picture of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The tracks are tones of one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio75071 screen = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));

        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits until all three playlist rows are present before printing and checking them.
        host.runUntil(() -> rows.getChildCount() == 3);
        show(screen);
        assertEquals("Track 1", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    static String text(Audio75071 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Prints the screen and writes its picture. */
    static void show(Audio75071 screen) throws Exception {
        View window = screen.getWindow().getDecorView();
        // Measured and laid out at exactly the bitmap's 480 by 800, so the drawing fills the
        // picture.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);

        System.out.println("== " + screen.getSupportActionBar().getTitle());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println((row.findViewById(R.id.state).getVisibility() == View.VISIBLE ? " > " : "   ")
                    + ((TextView) row.findViewById(R.id.title)).getText());
        }
        System.out.println("Player: " + text(screen, R.id.track_title) + "  "
                + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream cannot create missing
        // parent folders.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Checks how AspectRatioImageView sizes itself when both sides are given exactly. The aspectMode
 * flags choose which side is derived from the other, and relativeView with widthRatio and
 * heightRatio bounds the size by an ancestor's size. Every view shows a 200x100 drawable, so each
 * expected size keeps a 2:1 ratio.
 */
package com.galribex.ayatulkursimp3;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * The view as its XML attributes make it, showing a drawable of 200x100.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView view(AttributeSetBuilder attrs) {
        // Built through the AttributeSet constructor, so the attributes are read the same way they
        // are when the view is inflated.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static AttributeSetBuilder mode(String flags) {
        // The flags string is written as in layout XML, for example "fromWidth|fromHeight".
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, flags);
    }

    /** Measures the view with exact sizes and gives what it took, as "WxH". */
    private static String measure(AspectRatioImageView view, int width, int height) {
        // Both specs are EXACTLY, so any measured size that differs from the requested one shows
        // the view overrode it.
        view.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void inflatedWithBothFlagsItFitsItsDrawableInside() {
        // Each result is the largest 2:1 box inside the given size: 400x300 gives 400x200, and
        // 300x400 gives 300x150.
        assertEquals("400x200", measure(view(mode("fromWidth|fromHeight")), 400, 300));
        assertEquals("300x150", measure(view(mode("fromWidth|fromHeight")), 300, 400));
    }

    @Test
    public void oneFlagDerivesOneSideFromTheOther() {
        assertEquals("300x150", measure(view(mode("fromWidth")), 300, 400));
        // fromHeight takes the full 300 height and derives a 600 width, beyond the given 300, so
        // one flag does not respect the other side. With no flags the given 300x400 is kept.
        assertEquals("600x300", measure(view(mode("fromHeight")), 300, 300));
        assertEquals("300x400", measure(view(Robolectric.buildAttributeSet()), 300, 400));
    }

    @Test
    public void theAncestorsSizeTimesTheRatiosBoundsIt() {
        // Ratios of 0.5 and 0.2 of the 1000x1000 ancestor give the 500x200 bound.
        AspectRatioImageView view = view(mode("fromWidth|fromHeight")
                .addAttribute(R.attr.relativeView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.2"));
        FrameLayout ancestor = new FrameLayout(view.getContext());
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured; its 1000x1000 comes only from these layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        FrameLayout parent = new FrameLayout(view.getContext());
        // An extra parent sits between the two, so finding the ID takes a walk past the view's
        // direct parent.
        ancestor.addView(parent);
        parent.addView(view);
        // Capped at 500x200, the drawable scales by 2.
        assertEquals("400x200", measure(view, 800, 800));

        // In a window no ancestor has the ID: the walk ends at the root and nothing caps it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView unbound = view(mode("fromWidth|fromHeight")
                .addAttribute(R.attr.relativeView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5"));
        activity.setContentView(unbound);
        // With no bound, 800x800 gives the plain 2:1 fit of 800x400.
        assertEquals("800x400", measure(unbound, 800, 800));
    }
}

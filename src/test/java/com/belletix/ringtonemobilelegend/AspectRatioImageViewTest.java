/*
 * Checks under Robolectric how AspectRatioImageView sizes itself when measured: each test builds
 * the view from an attribute set with adjust 3, parent id text1 and the given ratios, gives it a
 * 200x100 drawable and measures it with an exact 300x300 spec. One test leaves the view
 * unattached; the other nests it under an ancestor with id text1 to show that the ancestor's size,
 * scaled by the ratios, bounds the result.
 */
package com.belletix.ringtonemobilelegend;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(Activity activity, String widthRatio, String heightRatio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "3")
                .addAttribute(R.attr.parentId, "@android:id/text1")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .build());
        GradientDrawable drawable = new GradientDrawable();
        // A 2:1 drawable, so each expected height is half the expected width.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view) {
        // The same exact 300 px spec for width and height.
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
    }

    @Test
    public void sizesAfterDrawableAspect() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = view(activity, "1", "1");
        measure(view);
        assertEquals(300, view.getMeasuredWidth());
        // The width stays at 300 and the 2:1 drawable halves it to 150, although the spec allowed
        // a height of 300.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void ancestorBoundsTheSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.text1);
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        activity.setContentView(ancestor, new FrameLayout.LayoutParams(400, 400));
        // The view sits under an extra FrameLayout, so the id names its grandparent rather than
        // its direct parent.
        AspectRatioImageView view = view(activity, "0.5", "0.5");
        parent.addView(view);
        measure(view);
        // The ancestor's 400x400 times 0.5 caps the 300x300 spec at 200x200; the 2:1 drawable then gives 200x100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}

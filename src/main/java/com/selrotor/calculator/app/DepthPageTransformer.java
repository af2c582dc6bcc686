/*
 * Sets the alpha, translation and scale of each ViewPager page from its position, where 0 is
 * centred, -1 is a full page to the left and 1 is a full page to the right.
 */
package com.selrotor.calculator.app;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Depth effect between the keypad and history pages: the page on the left slides as usual, while
 * the page on the right stays in place behind it, fading and shrinking as it moves away.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer
{
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position)
    {
        // Only alpha is set here; translation and scale keep whatever an earlier call left.
        if (position < -1 || position > 1)
        {
            // Off screen
            page.setAlpha(0);
        }
        else if (position <= 0)
        {
            // The left page uses the default slide
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        }
        else
        {
            // The right page counters the slide, fades out and scales down to MIN_SCALE
            page.setAlpha(1 - position);
            // Moving by minus the offset cancels the pager's own slide, so the page stays where it
            // is.
            page.setTranslationX(page.getWidth() * -position);
            // Scale runs linearly from 1 at position 0 to MIN_SCALE at 1; at 0.5 it is 0.75 + 0.25
            // × 0.5 = 0.875.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}

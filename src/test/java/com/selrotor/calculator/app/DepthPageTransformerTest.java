/*
 * Calls DepthPageTransformer on a laid-out 200-pixel View at chosen positions and compares the
 * resulting alpha, scale and translation.
 */
package com.selrotor.calculator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DepthPageTransformerTest {
    /** Returns alpha, scale and translation of a 200 px page at the position. */
    private static float[] at(float position) {
        View page = new View(RuntimeEnvironment.getApplication());
        // Layout gives the view its width, which the transformer multiplies by the position.
        page.layout(0, 0, 200, 100);
        new DepthPageTransformer().transformPage(page, position);
        return new float[]{page.getAlpha(), page.getScaleX(), page.getScaleY(), page.getTranslationX()};
    }

    @Test
    public void depthEffect() {
        float[] left = {1f, 1f, 1f, 0f};
        // Off screen only alpha is set, so the other values are not compared.
        assertEquals(0f, at(-1.5f)[0], 0.001f);
        assertArrayEquals(left, at(-1f), 0.001f);
        assertArrayEquals(left, at(0f), 0.001f);
        // At 0.5 the right page is half faded, scaled to 0.875 and shifted back by 100 of its 200
        // pixels.
        assertArrayEquals(new float[]{0.5f, 0.875f, 0.875f, -100f}, at(0.5f), 0.001f);
        assertArrayEquals(new float[]{0f, 0.75f, 0.75f, -200f}, at(1f), 0.001f);
    }
}

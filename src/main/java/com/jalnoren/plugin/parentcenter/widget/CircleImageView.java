/*
 * Reuses the rounded clip of RoundedImageView with a radius of half the shorter side. A square
 * view becomes a circle, and a wider view becomes a pill shape.
 */
package com.jalnoren.plugin.parentcenter.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ImageView whose picture is clipped to a circle (a head icon).
 */
public class CircleImageView extends RoundedImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float cornerRadius(int width, int height) {
        // Example: a 120 by 80 pixel view gives radius 40, so both short ends are full half
        // circles.
        return Math.min(width, height) / 2f;
    }
}

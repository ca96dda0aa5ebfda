/*
 * Rebuilds a rounded-rectangle path whenever the view's size changes, and clips the canvas to that
 * path around ImageView's own drawing. Subclasses change the shape only through cornerRadius.
 */
package com.jalnoren.plugin.parentcenter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to a rounded rectangle (corner radius 8dp).
 */
public class RoundedImageView extends ImageView {

    /**
     * Rebuilt in onSizeChanged and reused on every draw, so no path is allocated per frame.
     */
    private final Path clip = new Path();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The corner radius in pixels for a view of the given size. */
    protected float cornerRadius(int width, int height) {
        // Example: on a screen with density 2.0 this is 16 pixels, whatever the view's size.
        return 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float radius = cornerRadius(w, h);
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Restoring to this save count removes the clip again, so later drawing on the same canvas
        // is not clipped.
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}

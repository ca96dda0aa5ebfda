/*
 * Portrait form of BaseDialog that resizes the window after the base onCreate has set the content
 * and views. The width becomes 90% of the screen width and the height wraps the content.
 */
package com.jalnoren.plugin.parentcenter.base;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * The portrait form of BaseDialog: the same create steps, with the window as wide as the screen
 * less a margin.
 */
public abstract class BaseVerticalDialog<V, P> extends BaseDialog<V, P> {

    private static final float WIDTH_RATIO = 0.9f;

    public BaseVerticalDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // For example, a 1080-pixel-wide screen gives 1080 * 0.9 = 972 pixels; the cast drops any
        // fraction.
        params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * WIDTH_RATIO);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }
}

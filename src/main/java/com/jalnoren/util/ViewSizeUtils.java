/*
 * Scales a TextView's layout width, height, left and top margins and text size by one screen-wide
 * factor. It then writes the params back to the view.
 */
package com.jalnoren.util;

import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnoren.app.App;

/**
 * Sizes views drawn for the 1920-pixel layout to this screen (App.screenScale).
 */
public class ViewSizeUtils {

    /**
     * Scales the given width, height, text size and left and top margins (in 1920-layout pixels)
     * by screenScale; a value of 0 leaves that size as it is.
     */
    public static void adaptTextView(TextView view, int width, int height, int textSize, int leftMargin, int topMargin) {
        float scale = App.getInstance().screenScale;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view not yet added to a parent may have no params; in that case only the text size is
        // set.
        if (params != null) {
            // Only positive values change anything, so 0 or a negative value keeps the current
            // size. Example: width 300 at scale 0.5 gives 150, and the cast drops any fraction.
            if (width > 0) {
                params.width = (int) (width * scale);
            }
            if (height > 0) {
                params.height = (int) (height * scale);
            }
            // Margins are set only when the params carry them; otherwise leftMargin and topMargin
            // are ignored.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                if (leftMargin > 0) {
                    margins.leftMargin = (int) (leftMargin * scale);
                }
                if (topMargin > 0) {
                    margins.topMargin = (int) (topMargin * scale);
                }
            }
            // Setting the params again requests a new layout; changing the fields alone would not.
            view.setLayoutParams(params);
        }
        if (textSize > 0) {
            // The size is given in raw pixels, so it is not scaled again by density or font scale.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale);
        }
    }
}

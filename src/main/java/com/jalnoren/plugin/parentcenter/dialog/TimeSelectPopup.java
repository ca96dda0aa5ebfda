/*
 * Popup listing time choices in a RecyclerView through SelectTimeAdapter, which receives the
 * current selectTime. The choice reaches whatever TimeSelectListener is passed to
 * setOnSelectListener.
 */
package com.jalnoren.plugin.parentcenter.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.jalnoren.app.App;
import com.jalnoren.plugin.parentcenter.R;
import com.jalnoren.plugin.parentcenter.adapter.SelectTimeAdapter;
import com.jalnoren.plugin.parentcenter.listener.TimeSelectListener;
import com.jalnoren.plugin.parentcenter.util.ParentCenterUtils;

import java.util.List;

public class TimeSelectPopup extends PopupWindow {

    private SelectTimeAdapter adapter;

    public TimeSelectPopup(Context context, List<String> data, int bottomHeight, String selectTime) {
        super(context);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.pop_timeselect, null);
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        adapter = new SelectTimeAdapter(context, data, selectTime);
        recyclerView.setAdapter(adapter);

        setContentView(contentView);
        // Width is 274 dp converted with the app density, for example 822 px at density 3.
        setWidth((int) (274 * App.get().density));
        // Fit into the space left on screen, at most 363dp high
        int height = ParentCenterUtils.getScreenHeight() - bottomHeight - 70;
        // The subtracted 70 is raw pixels, not dp. Example at density 3: the cap is 1089 px, so a
        // 1920 px screen with a bottom height of 300 gives 1550 and is capped to 1089, while a
        // bottom height of 1250 gives 600, which is used as is.
        if (height < (int) (363 * App.get().density)) {
            setHeight(height);
        } else {
            setHeight((int) (363 * App.get().density));
        }
        // Being focusable and outside-touchable with a background set lets a touch outside the
        // popup or the back key close it.
        setFocusable(true);
        setTouchable(true);
        ColorDrawable dw = new ColorDrawable(
                ContextCompat.getColor(context, R.color.black100));
        setOutsideTouchable(true);
        setBackgroundDrawable(dw);
    }

    /**
     * Forwards to the adapter created in the constructor, so it can be called at any point after
     * construction.
     */
    public void setOnSelectListener(TimeSelectListener timeSelectListener) {
        adapter.setTimeListener(timeSelectListener);
    }
}

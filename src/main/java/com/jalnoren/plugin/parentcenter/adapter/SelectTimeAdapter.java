/*
 * Lists time strings one per row and draws the entry equal to selectedTime in a darker gray than
 * the rest. A tapped row passes its string to the TimeSelectListener given through
 * setTimeListener. selectedTime is taken at construction, while the listener field is read at
 * click time, so it can be set before or after binding.
 */
package com.jalnoren.plugin.parentcenter.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnoren.app.App;
import com.jalnoren.util.ViewSizeUtils;
import com.jalnoren.plugin.parentcenter.R;
import com.jalnoren.plugin.parentcenter.listener.TimeSelectListener;

import java.util.List;

public class SelectTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<String> times;
    private String selectedTime;
    private LayoutInflater inflater;
    private TimeSelectListener timeListener;

    public SelectTimeAdapter(@NonNull Context context, List<String> times, @NonNull String selectedTime) {
        this.context = context;
        this.times = times;
        this.selectedTime = selectedTime;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_selecttime, parent, false);
        return new TimeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof TimeViewHolder) {
            ViewSizeUtils.adaptTextView(((TimeViewHolder) holder).tvTime, 0, 80, 48, 0, 0);
            ((TimeViewHolder) holder).tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48 * App.getInstance().screenScale);
            ((TimeViewHolder) holder).tvTime.setText(times.get(position));
            // selectedTime must be non-null because equals is called on it; a null entry in times
            // simply doesn't match and is drawn in the lighter gray.
            if (selectedTime.equals(times.get(position))) {
                ((TimeViewHolder) holder).tvTime.setTextColor(0xff676767);
            } else {
                ((TimeViewHolder) holder).tvTime.setTextColor(0xff9a9a9a);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps before setTimeListener is called are ignored; the listener gets only
                    // the string, and the highlight isn't changed here.
                    if (timeListener != null) {
                        timeListener.selectTime(times.get(position));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return times.size();
    }

    public void setTimeListener(TimeSelectListener timeListener) {
        this.timeListener = timeListener;
    }

    class TimeViewHolder extends RecyclerView.ViewHolder {

        TextView tvTime;

        public TimeViewHolder(View itemView) {
            super(itemView);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }

}

/*
 * Centered confirmation dialog with two buttons: cancel only dismisses it, while exit calls the
 * caller's ExitListener.onExit and then dismisses.
 */
package com.jalnoren.plugin.parentcenter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalnoren.plugin.parentcenter.R;

public class RecommendUpdateDialog extends Dialog implements View.OnClickListener {
    private Context        context;
    private ExitListener   listener;
    private TextView       tvCancel;
    private TextView       tvExit;

    public RecommendUpdateDialog(
            @NonNull Context context,
            ExitListener listener) {
        super(context, R.style.Common_Dialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_recommendupdate);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        // Closes on the back key but not on touches outside.
        setCancelable(true);

        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvExit = (TextView) findViewById(R.id.tv_exit);
        tvCancel.setOnClickListener(this);
        tvExit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            dismiss();
        } else if (v.getId() == R.id.tv_exit) {
            // listener must be non-null here, and onExit runs before dismiss.
            listener.onExit();
            dismiss();
        }
    }

    /**
     * Callback implemented by the creator to act on the exit choice.
     */
    public interface ExitListener {
        void onExit();
    }
}

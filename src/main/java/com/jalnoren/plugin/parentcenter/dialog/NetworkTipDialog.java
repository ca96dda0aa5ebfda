/*
 * Confirmation shown before a download over mobile data. onCreate fills the tip from the
 * network_tip string with the app name and size. One click handler serves both buttons.
 */
package com.jalnoren.plugin.parentcenter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalnoren.plugin.parentcenter.R;

/**
 * Asks before an app is downloaded over mobile data, naming the app and its size.
 */
public class NetworkTipDialog extends Dialog implements View.OnClickListener {

    private final String appName;
    private final String appSize;
    private final Listener listener;

    public NetworkTipDialog(Context context, String appName, String appSize, Listener listener) {
        super(context, R.style.Common_Dialog);
        this.appName = appName;
        this.appSize = appSize;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_networktip);
        // Only outside touches are blocked; the back key still cancels the dialog, and that path
        // reaches neither listener method.
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.tv_tipinfo)).setText(
                getContext().getString(R.string.network_tip, appName, appSize));
        findViewById(R.id.tv_continue).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the listener runs. Any view other than tv_continue counts
        // as cancel.
        dismiss();
        if (v.getId() == R.id.tv_continue) {
            listener.onContinue();
        } else {
            listener.onCancel();
        }
    }

    public interface Listener {
        void onContinue();

        void onCancel();
    }
}

/*
 * Template for the parent-center dialogs. onCreate runs a fixed order: drop the title bar, set the
 * layout the subclass names, create the presenter, then call initViews, so initViews can use both
 * the views and the presenter.
 */
package com.jalnoren.plugin.parentcenter.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of the parent-center MVP dialogs: on create it sets the layout that the subclass names,
 * makes the presenter and then lets the subclass find and wire its views.
 */
public abstract class BaseDialog<V, P> extends Dialog {

    protected P presenter;

    public BaseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(setContentViewResID());
        presenter = initPresenter();
        initViews();
    }

    protected abstract int setContentViewResID();

    protected abstract void initViews();

    protected abstract P initPresenter();
}

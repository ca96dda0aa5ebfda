/*
 * RegisterPresenter calls showLoading, then one outcome; registerFail may receive a null msg.
 */
package com.jalnoren.plugin.parentcenter.ui.view;

/**
 * What the registration presenter reports back to its dialog (on the main thread).
 */
public interface RegisterView {

    void registerSuccess();

    void registerFail(String msg);

    void showLoading(String msg);
}

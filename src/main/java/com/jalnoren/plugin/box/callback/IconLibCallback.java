/*
 * Callback reporting either a finished icon load or a failed one.
 */
package com.jalnoren.plugin.box.callback;

public interface IconLibCallback {
    void onIconsLoaded();
    void onLoadFailed();
}

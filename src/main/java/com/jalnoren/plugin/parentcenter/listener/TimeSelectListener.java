/*
 * Callback that receives the tapped entry's time string, unparsed.
 */
package com.jalnoren.plugin.parentcenter.listener;

/**
 * Told which time string the user tapped in the time list.
 */
public interface TimeSelectListener {

    void selectTime(String time);
}

/*
 * Picks the video source by ad id. AdPlayChecker.videoFile(adId) names the file where the ad's
 * video is saved, and if that file exists the video plays from it. Otherwise the URL is streamed,
 * and if it starts with "http" it is also downloaded to that same file on a background thread, so
 * the next play is local.
 */
package com.jalnoren.plugin.parentcenter.ui.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import com.jalnoren.plugin.parentcenter.event.AdPlayedEvent;
import com.jalnoren.plugin.parentcenter.video.AdPlayChecker;
import com.jalnoren.utils.net.Downloader;

import java.io.File;

import de.greenrobot.event.EventBus;

/**
 * Plays an ad's video (extra "url", ad id in "Adid") in a VideoView. A video already saved on the
 * device plays from there; an online one is also saved while it plays (AdPlayChecker). When the
 * video ends, an AdPlayedEvent for the ad is posted on the default EventBus and the screen closes.
 */
public class AdVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String adId = getIntent().getStringExtra("Adid");
        String url = getIntent().getStringExtra("url");
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        final File saved = AdPlayChecker.videoFile(adId);
        if (saved.isFile()) {
            videoView.setVideoPath(saved.getPath());
        } else {
            videoView.setVideoPath(url);
            // The prefix check covers both http and https; a null url or a local path is played
            // but not saved.
            if (url != null && url.startsWith("http")) {
                save(url, saved);
            }
        }
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The event is posted before finish, so subscribers learn of the full play as this
                // screen closes.
                EventBus.getDefault().post(new AdPlayedEvent(adId));
                finish();
            }
        });
        videoView.start();
    }

    private void save(String url, File target) {
        final Downloader.Task task = Downloader.getInstance().createTask(url, target.getName(), null,
                target.getParent());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Downloader.getInstance().enqueue(task, result -> { });
            }
        }).start();
    }
}

/*
 * Fades a SimpleExoPlayer's volume from its current level toward 1 or 0 by a fixed step per
 * interval. fadeIn and fadeOut replace the single tracked fade with a new fader that steps every
 * 50 ms; startTimer builds an untracked downward fader of 0.01 steps that waits for a start time.
 * Each fader's loop posts stepVolume and sleeps until running turns false, either through cancel
 * or through stepVolume reaching the bound and calling onComplete. onStart fires on the fader
 * thread, onComplete on the player's looper and onCancel on the caller of cancel.
 */
package com.jalvivio.audio_player_plugin;

import android.os.Handler;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * This thread only schedules steps. Each stepVolume runs on the Handler built from player.getApplicationLooper(), not
 * on this thread.
 */
class VolumeFader extends Thread {

    /**
     * At most one fade is tracked. Starting another cancels it and fires the old listener's
     * onCancel if that fade still runs. startTimer faders are not stored here, so cancelCurrent
     * leaves them running.
     */
    private static VolumeFader currentInstance;
    private VolumeListener listener;
    /**
     * Volatile because stepVolume and cancel write it on other threads while run reads it.
     */
    private volatile boolean running;
    private boolean fadeIn;
    private SimpleExoPlayer player;
    private float step;
    private int intervalMs;
    /**
     * A value of 0 or less makes run start stepping at once.
     */
    private long startTime = -1;
    private Handler handler;

    private VolumeFader(boolean fadeIn,
                        long startTime,
                        SimpleExoPlayer player,
                        VolumeListener listener,
                        float step,
                        int intervalMs) {
        this.fadeIn = fadeIn;
        this.player = player;
        this.listener = listener;
        running = true;
        this.step = step;
        this.intervalMs = intervalMs;
        this.startTime = startTime;
        this.handler = new Handler(player.getApplicationLooper());
    }

    public static void cancelCurrent() {
        if (currentInstance != null) currentInstance.cancel();
    }

    /**
     * step is 50 / timerMs, so 1000 ms gives 0.05 and 20 steps from silence to full; a fade
     * starting at 0.5 takes 10.
     */
    public static void fadeIn(long timerMs, SimpleExoPlayer player, VolumeListener listener) {
        if (currentInstance != null) currentInstance.cancel();
        currentInstance = new VolumeFader(true, -1,
                player, listener, 1.0f / ((timerMs * 1.0f / 50.0f)), 50);
        currentInstance.start();
    }

    public static void fadeOut(long timerMs, SimpleExoPlayer player, VolumeListener listener) {
        if (currentInstance != null) currentInstance.cancel();
        currentInstance = new VolumeFader(false, -1,
                player, listener, 1.0f / ((timerMs * 1.0f / 50.0f)), 50);
        currentInstance.start();
    }

    /**
     * Reaching the bound only sets the volume; a later call sees the bound and completes, so
     * onComplete comes at least one interval after the last change.
     */
    private void stepVolume() {
        float v = player.getVolume();
        AudioLog.debug("stepProcess v:%f step:%f", v, step);
        if (fadeIn) {
            if (v < 1.0f) {
                v += step;
                player.setVolume((v > 1.0f) ? 1.0f : v);
            } else {
                running = false;
                listener.onComplete();
            }
        } else {
            if (v > 0.0f) {
                v -= step;
                player.setVolume((v < 0.0f) ? 0.0f : v);
            } else {
                running = false;
                listener.onComplete();
            }
        }
    }

    /**
     * interval is durationOfMs / 100, rounded, so 60000 ms gives 600 ms per 0.01 step; below 50 ms
     * it rounds to 0 and steps are posted back to back. The caller must keep the returned fader to
     * cancel it.
     */
    public static VolumeFader startTimer(long startTime, long durationOfMs, SimpleExoPlayer player, VolumeListener listener) {
        int interval = Math.round(durationOfMs / 100f);
        VolumeFader fader = new VolumeFader(false, startTime, player, listener, 0.01f, interval);
        fader.start();
        return fader;
    }

    /**
     * A fade that already completed is not told onCancel.
     */
    public void cancel() {
        if (!running) return;
        running = false;
        listener.onCancel();
    }

    void postStep() {
        handler.post(()->{
            stepVolume();
        });
    }

    @Override
    public void run() {
        listener.onStart();
        AudioLog.debug("startTime %d now:%d", startTime, System.currentTimeMillis());
        while (running) {
            try {
                long now = System.currentTimeMillis();
                // Sleeps the whole remaining delay at once, then loops to recheck the clock before
                // stepping.
                if (startTime > 0 && now < startTime) {
                    sleep(startTime - now);
                    AudioLog.debug("sleep %d ms", startTime - now);
                } else {
                    postStep();
                    sleep(intervalMs);
                }
            } catch (InterruptedException e) {
                AudioLog.error("", e);
            }
        }
    }

    interface VolumeListener {
        void onCancel();
        void onStart();
        void onComplete();
    }
}

// Stand-in for the Cast framework's remote media client, playing the receiver device's player:
// it keeps the queue (item ids 1, 2, 3... as items arrive), the current item, the player state,
// position and rate. Each command changes that state at once and answers later on the main
// looper, with a failed status where the device would refuse the command.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaQueueData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class RemoteMediaClient {
    private static final int IDLE = 0, PLAYING = 1, PAUSED = 2, BUFFERING = 3;
    private static final String NO_MEDIA = "no media loaded";

    private final List<MediaQueueItem> items = new ArrayList<>();
    private final MediaQueue queue = new MediaQueue(items);
    private int nextItemId = 1;
    private int state = IDLE;
    private MediaQueueItem current;
    private long position;
    private long since;
    private double rate = 1;

    /**
     * No thread check here, and the state changes at once; the Cast library's client throws
     * IllegalStateException off the main thread and updates its state only when the receiver
     * reports.
     */
    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        MediaQueueData data = request.getQueueData();
        int start = data.getStartIndex();
        if (start < 0 || start >= data.getItems().size()) {
            return answer("start index " + start + " out of range");
        }
        items.clear();
        data.getItems().forEach(this::add);
        state = PAUSED;
        go(start, request.getCurrentTime());
        if (request.getAutoplay()) {
            play();
        }
        return answer(null);
    }

    public PendingResult<MediaChannelResult> play() {
        if (current == null) {
            return answer(NO_MEDIA);
        }
        position = getApproximateStreamPosition();
        state = BUFFERING;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (state == BUFFERING) {
                state = PLAYING;
                since = SystemClock.uptimeMillis();
            }
        });
        return answer(null);
    }

    public PendingResult<MediaChannelResult> pause() {
        if (current == null) {
            return answer(NO_MEDIA);
        }
        position = getApproximateStreamPosition();
        state = PAUSED;
        return answer(null);
    }

    public PendingResult<MediaChannelResult> stop() {
        if (current == null) {
            return answer(NO_MEDIA);
        }
        items.clear();
        current = null;
        state = IDLE;
        position = 0;
        return answer(null);
    }

    public PendingResult<MediaChannelResult> queueNext(JSONObject customData) {
        if (current == null) {
            return answer(NO_MEDIA);
        }
        int next = items.indexOf(current) + 1;
        if (next == items.size()) {
            return answer("no next item");
        }
        go(next, 0);
        return answer(null);
    }

    public PendingResult<MediaChannelResult> queuePrev(JSONObject customData) {
        if (current == null) {
            return answer(NO_MEDIA);
        }
        int prev = items.indexOf(current) - 1;
        if (prev < 0) {
            return answer("no previous item");
        }
        go(prev, 0);
        return answer(null);
    }

    public PendingResult<MediaChannelResult> queueJumpToItem(int itemId, long positionMs, JSONObject customData) {
        int index = queue.indexOfItemWithId(itemId);
        if (index < 0) {
            return answer("no item with id " + itemId);
        }
        go(index, positionMs);
        return answer(null);
    }

    /** Removing the current item makes the one after it (or else the new last one) current. */
    public PendingResult<MediaChannelResult> queueRemoveItem(int itemId, JSONObject customData) {
        int index = queue.indexOfItemWithId(itemId);
        if (index < 0) {
            return answer("no item with id " + itemId);
        }
        if (items.size() == 1) {
            return stop();
        }
        if (items.remove(index) == current) {
            go(Math.min(index, items.size() - 1), 0);
        }
        return answer(null);
    }

    /** Both arguments are queue indices. */
    public PendingResult<MediaChannelResult> queueMoveItemToNewIndex(int fromIndex, int toIndex, JSONObject customData) {
        if (fromIndex < 0 || fromIndex >= items.size() || toIndex < 0 || toIndex >= items.size()) {
            return answer("index out of range: " + fromIndex + " to " + toIndex + " of " + items.size());
        }
        items.add(toIndex, items.remove(fromIndex));
        return answer(null);
    }

    public PendingResult<MediaChannelResult> queueAppendItem(MediaQueueItem item, JSONObject customData) {
        if (current == null) {
            return answer(NO_MEDIA);
        }
        add(item);
        return answer(null);
    }

    public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
        if (current == null) {
            return answer(NO_MEDIA);
        }
        position = options.getPosition();
        since = SystemClock.uptimeMillis();
        return answer(null);
    }

    /**
     * Any rate is taken here, even zero or negative; the Cast library throws
     * IllegalArgumentException outside 0.5 to 2.0.
     */
    public PendingResult<MediaChannelResult> setPlaybackRate(double playbackRate) {
        if (current == null) {
            return answer(NO_MEDIA);
        }
        position = getApproximateStreamPosition();
        since = SystemClock.uptimeMillis();
        rate = playbackRate;
        return answer(null);
    }

    public MediaQueue getMediaQueue() {
        return queue;
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public boolean isPaused() {
        return state == PAUSED;
    }

    public boolean isBuffering() {
        return state == BUFFERING;
    }

    /** Approximate stream position in ms: it runs on at the playback rate while playing. */
    public long getApproximateStreamPosition() {
        return state == PLAYING ? position + (long) ((SystemClock.uptimeMillis() - since) * rate) : position;
    }

    /** Stream duration in ms: this device does not read the stream, so it stays unknown (-1). */
    public long getStreamDuration() {
        return -1;
    }

    /** The current queue item. */
    public MediaQueueItem getCurrentItem() {
        return current;
    }

    private void add(MediaQueueItem item) {
        items.add(new MediaQueueItem(item.getMedia(), nextItemId++));
    }

    /** Makes the item at index current; a playing device buffers it first. */
    private void go(int index, long positionMs) {
        current = items.get(index);
        position = positionMs;
        since = SystemClock.uptimeMillis();
        if (state == PLAYING) {
            play();
        }
    }

    private static PendingResult<MediaChannelResult> answer(String error) {
        // A success carries a null status here, whereas the Cast library's results always carry a
        // Status to test with isSuccess().
        return new PendingResult<>(new MediaChannelResult(error == null ? null : new Status(error)));
    }

    /** The answer to a command, delivered later on the main looper. */
    public static class PendingResult<R> {
        private final R result;

        PendingResult(R result) {
            this.result = result;
        }

        public void setResultCallback(Consumer<R> callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.accept(result));
        }
    }

    public static class MediaChannelResult {
        private final Status status;

        MediaChannelResult(Status status) {
            this.status = status;
        }

        /** Null on success. */
        public Status getStatus() {
            return status;
        }
    }

    public static class Status {
        private final String message;

        Status(String message) {
            this.message = message;
        }

        public String getStatusMessage() {
            return message;
        }
    }
}

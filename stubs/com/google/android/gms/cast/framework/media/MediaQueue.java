// Stand-in for the Cast framework's media queue: a read view of the receiver's queue items.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaQueueItem;

import java.util.List;

public class MediaQueue {
    private final List<MediaQueueItem> items;

    /**
     * Shares the client's list, changing at each command; the Cast library's queue waits for
     * receiver updates.
     */
    MediaQueue(List<MediaQueueItem> items) {
        this.items = items;
    }

    public int getItemCount() {
        return items.size();
    }

    public MediaQueueItem getItemAtIndex(int index) {
        return items.get(index);
    }

    /** Every item is already known here, so there is nothing to fetch. */
    public MediaQueueItem getItemAtIndex(int index, boolean fetch) {
        return items.get(index);
    }

    public int[] getItemIds() {
        return items.stream().mapToInt(MediaQueueItem::getItemId).toArray();
    }

    public int indexOfItemWithId(int itemId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemId() == itemId) {
                return i;
            }
        }
        return -1;
    }
}

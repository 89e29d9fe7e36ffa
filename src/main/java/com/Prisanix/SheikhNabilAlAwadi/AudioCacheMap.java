/*
 * Keeps one cache record per uri and reports status changes to a single listener. Readers never
 * add entries and fall back to an empty record, while every setter creates the entry on first
 * write, so hasItem turns true only after a set. writeToParcel and CREATOR must keep the same
 * field order.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The store of AudioCacheStore: a CacheItem per uri. It travels between the services as the
 * AUDIO_CACHE extra; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so a parcel lists entries in the order they were first set, and a
     * map read back rebuilds that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    private AudioCacheStore.CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Gets or creates the record for a uri; only setters and the parcel reader use it, so lookups
     * never grow the map.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /** The app's folder on the device's storage. */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.Prisanix.SheikhNabilAlAwadi/cache").getPath();
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);

        // A miss returns an item that is not stored, so fields set on it don't reach the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).complete;
    }

    @Override
    public void setItemComplete(String uri, boolean complete) {
        item(uri).complete = complete;
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public CacheItem.Status getItemStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public void setItemStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);

        // The listener hears only real changes: setting the same status twice calls it once. A new
        // uri compares against the empty item's status.
        if (item.status != status) {
            item.status = status;

            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setItemProgressStatus(String uri, int progress, CacheItem.Status status) {
        // Progress is stored before the status, so a listener called from setItemStatus already
        // sees the new progress.
        setItemProgress(uri, progress);
        setItemStatus(uri, status);
    }

    @Override
    public void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public String getItemPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getItemFileName(String uri) {
        return new File(getItemPath(uri)).getName();
    }

    /** A new file name in the cache folder, keeping the extension of the uri's last segment. */
    @Override
    public String generateItemPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // For a uri ending in /talks/lesson.mp3 the segment is lesson.mp3 and the extension .mp3;
        // a segment without a dot, or no segment at all, gives none.
        String extension = name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";

        return new File(getCacheDirectory(), UUID.randomUUID() + extension).getPath();
    }

    @Override
    public void setListener(AudioCacheStore.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first so createFromParcel knows how many five-field entries to read.
        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();

            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.complete ? 1 : 0);
            out.writeInt(item.progress);
            // The status is written by enum name and read back with valueOf, so the saved data
            // depends on the constant names.
            out.writeString(item.status.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();

            for (int n = in.readInt(); n > 0; n--) {
                // item() puts the entry in the map; its fields are then read in the order
                // writeToParcel wrote them.
                CacheItem item = map.item(in.readString());

                item.path = in.readString();
                item.complete = in.readInt() != 0;
                item.progress = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

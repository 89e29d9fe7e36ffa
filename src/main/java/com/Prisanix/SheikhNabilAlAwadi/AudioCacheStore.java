package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The download cache: per uri an item with the path of its local file, whether the file is
 * complete, its progress and its status.
 */
public interface AudioCacheStore {

    /** Told of every status change of an item. */
    interface CacheListener {
        void onStatusChanged(String from, CacheItem.Status status);
    }

    String getCacheDirectory();

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    void setItemComplete(String uri, boolean complete);

    void setItemProgress(String uri, int progress);

    CacheItem.Status getItemStatus(String uri);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemProgressStatus(String uri, int progress, CacheItem.Status status);

    void setItemPath(String uri, String path);

    String getItemPath(String uri);

    String getItemFileName(String uri);

    String generateItemPath(String uri);

    void setListener(CacheListener listener);
}

/*
 * Runs as a queued service whose worker thread handles one intent at a time, reading FROM_URI,
 * TO_PATH, ACCEPT_HEADER, AUTOPLAY, OVERWRITE and UNACCEPTABLE_MIME_TYPES from each.
 * onStartCommand runs on the main thread and shares downloadingUri and cancelled with
 * onHandleIntent on the worker, so a CANCEL can stop the running download. A download checks the
 * target, requests the uri, checks the status and MIME type, sends DOWNLOADING, then streams into
 * the file and sends one closing broadcast. After a cancel or an IOException the file at TO_PATH
 * is deleted.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and reports with the DOWNLOADING,
 * DOWNLOADED, CANCELLED and ERROR broadcasts. The CANCEL action stops the download in progress.
 */
public class FileDownloader extends IntentService {

    /**
     * A CANCEL intent names the download to stop by its FROM_URI extra.
     */
    static final String ACTION_CANCEL = "com.Prisanix.SheikhNabilAlAwadi.FileDownloader.action.CANCEL";

    /**
     * An outcome's action is this prefix plus its name, for example the prefix followed by
     * DOWNLOADED.
     */
    private static final String BROADCAST = "com.Prisanix.SheikhNabilAlAwadi.FileDownloader.broadcast.";
    private static final String EXTRA = "com.Prisanix.SheikhNabilAlAwadi.extra.";

    /**
     * Written by the worker and read on the main thread; volatile so each thread sees the other's
     * latest write.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, on the main thread, because the worker thread is busy with the
     * download it stops: the download sees the flag after its next read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            String uri = intent.getStringExtra(EXTRA + "FROM_URI");

            if (uri != null && uri.equals(downloadingUri)) {
                cancelled = true;
            }
        }
        // The CANCEL intent is queued as well, so the service stops only after the work before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // CANCEL intents still arrive in this queue, but onStartCommand has already acted on them.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

        File file = new File(path);

        // Without OVERWRITE an existing file is left as it is and reported as ERROR; no request is
        // made.
        if (!overwrite && file.exists()) {
            broadcastError(uri, path, "The file " + path + " already exists.");
            return;
        }

        // Reset for each download so an earlier cancel can't stop this one, and set before
        // connecting so a cancel sent during the request is still seen by the read loop.
        cancelled = false;
        downloadingUri = uri;

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();

            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(uri, path, "The server answered " + code + " for " + uri + ".");
                return;
            }

            String type = connection.getContentType();
            // Keeps only the media type, so "audio/mpeg; charset=x" becomes "audio/mpeg"; a
            // missing header gives "".
            String mimeType = type == null ? "" : type.split(";")[0].trim();

            // The type is lowercased before the lookup, so "Text/HTML" matches only a list entry
            // written "text/html".
            if (unacceptable != null && unacceptable.contains(mimeType.toLowerCase())) {
                broadcastError(uri, path, "The server sent " + mimeType + " for " + uri + ", not the file.");
                return;
            }

            // Sent only after the status and type checks pass, so a receiver never sees
            // DOWNLOADING for a rejected response.
            broadcast("DOWNLOADING", uri, path);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[8192];

                // The flag is checked before each read, so a cancel stops the copy after at most
                // one more 8192-byte chunk.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", uri, path);
            } else {
                Intent downloaded = newBroadcast("DOWNLOADED", uri, path);
                downloaded.putExtra(EXTRA + "AUTOPLAY", autoplay);
                sendBroadcast(downloaded);
            }

        } catch (IOException e) {
            // Removes whatever is at path, so no part-written file stays after a failed read or
            // write.
            file.delete();
            broadcastError(uri, path, "Unable to download " + uri + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared in every case, so a later CANCEL for this uri matches nothing.
            downloadingUri = null;
        }
    }

    /**
     * Every broadcast carries both FROM_URI and TO_PATH so receivers can tell downloads apart.
     */
    private Intent newBroadcast(String name, String uri, String path) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", path);
        return intent;
    }

    private void broadcast(String name, String uri, String path) {
        sendBroadcast(newBroadcast(name, uri, path));
    }

    private void broadcastError(String uri, String path, String message) {
        Intent intent = newBroadcast("ERROR", uri, path);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}

package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads FILENAME from the app's private files (as AudioCacheSaver wrote it) and broadcasts LOADED
 * with the map as AUDIO_CACHE, or ERROR when there is no such file or it can't be read.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.Prisanix.SheikhNabilAlAwadi.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.Prisanix.SheikhNabilAlAwadi.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");

        Intent reply = new Intent(BROADCAST + "ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);

        Parcel parcel = Parcel.obtain();

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream in = openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];

                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }

            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            parcel.setDataPosition(0);

            reply.setAction(BROADCAST + "LOADED");
            reply.putExtra(EXTRA + "AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));

        } catch (IOException e) {
            // ERROR stays the reply: no such file, or it can't be read.
        } finally {
            parcel.recycle();
        }

        sendBroadcast(reply);
    }
}

package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's private files and broadcasts SAVED, or
 * ERROR when it can't. The file holds the map as it writes itself to a Parcel: counts, strings and
 * flags only.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.Prisanix.SheikhNabilAlAwadi.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "com.Prisanix.SheikhNabilAlAwadi.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");

        Parcel parcel = Parcel.obtain();
        String result = "SAVED";

        try {
            cache.writeToParcel(parcel, 0);

            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }

        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(reply);
    }
}

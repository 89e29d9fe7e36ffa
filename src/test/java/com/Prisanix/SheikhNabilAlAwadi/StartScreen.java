package com.Prisanix.SheikhNabilAlAwadi;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): opens the screen named by -Dscreen in Robolectric, lets it load its
 * playlist, and prints its title and the tracks it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio59354");
        AudioCacheService cache = ServiceRunner.bindCache();
        Activity screen = Robolectric.buildActivity(Class.forName("com.Prisanix.SheikhNabilAlAwadi." + name)
                .asSubclass(Activity.class)).setup().get();
        ServiceRunner.runAll(cache);

        ListView list = screen.findViewById(R.id.tracks);
        System.out.println(screen.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}

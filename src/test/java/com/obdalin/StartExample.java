/*
 * Starts AudioCacheService and a playlist load under Robolectric the way the platform would, and
 * prints what comes back instead of asserting. One intent creates, starts and binds the cache
 * service, and the returned ServiceBinder gives the instance whose cache directory is printed. A
 * load for playlist.json is then started, and every recorded PlaylistManager result broadcast is
 * printed with its status.
 */
package com.obdalin;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does Android's part, as the manifest asks of it, and prints what the services say.
 * Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent("com.obdalin.AudioCache.action.START", null, app, AudioCacheService.class);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, start).create()
                .startCommand(0, 1).get();
        // The unchecked cast depends on onBind returning a ServiceBinder for this service, hence
        // the suppressed warning.
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(start);

        System.out.println("Audio cache folder: " + binder.getService().getCacheDirectory());

        Broadcasts broadcasts = new Broadcasts(PlaylistManager.ACTION_LOADED_BROADCAST,
                PlaylistManager.ACTION_NOT_LOADED_BROADCAST,
                PlaylistManager.ACTION_ERROR_BROADCAST);

        app.startService(PlaylistManager.createLoadIntent(app, "playlist.json"));
        // Under Robolectric startService only records the intent; runStartedServices is called so
        // the load has run before the received list is read.
        Broadcasts.runStartedServices();

        for (Intent intent : broadcasts.received)
            System.out.println("Playlist manager: " + intent.getAction() + " "
                    + intent.getStringExtra(PlaylistManager.EXTRA_STATUS));
    }
}

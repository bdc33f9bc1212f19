/*
 * Collects matching local broadcasts in arrival order and runs Robolectric's main looper before
 * each read, since LocalBroadcastManager delivers on the main thread. runStartedServices stands in
 * for the system: it takes each recorded startService intent and runs the named IntentService on
 * the test thread. It loops until no started service is left.
 */
package com.obdalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions, and plays Android's part in running the
 * services that the code under test starts.
 */
class Broadcasts extends BroadcastReceiver {

    /**
     * Every recorded intent, oldest first; tests clear it to forget earlier broadcasts.
     */
    final List<Intent> received = new ArrayList<Intent>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();

        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    void close() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }

    /**
     * The last broadcast of the action, or null, once the main looper has run what it holds.
     */
    Intent last(String action) {
        idle();

        Intent found = null;

        // Scans the whole list and keeps overwriting, so the newest match wins.
        for (Intent intent : received) {
            if (intent.getAction().equals(action))
                found = intent;
        }

        return found;
    }

    /**
     * Waits, up to five seconds, for work that ends on the main thread after a background thread.
     */
    Intent await(String action) throws InterruptedException {
        // 500 tries of 10 ms give the five seconds. Each call to last idles the looper again, so
        // work posted to the main thread gets delivered between waits.
        for (int i = 0; i < 500 && last(action) == null; i++)
            Thread.sleep(10);

        return last(action);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every service started so far, and those they start in turn, as Android would.
     */
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;

        idle();

        // getNextStartedService removes the intent it returns. The loop therefore ends once
        // nothing is pending, including services that the ones just run started in turn.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);

            // Runs the service's whole life synchronously. Idling afterwards delivers what it
            // posted before the next service starts.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            idle();
        }
    }
}

/*
 * Robolectric tests for two view behaviours: ColumnGridLayoutManager picks its span count from the
 * RecyclerView's laid-out width and the screen configuration, and CustomCheckboxPreference lets
 * its title wrap. The grid tests build the whole view inside a fresh activity. They read the span
 * count only after the main looper has drained, so layout has already run.
 */
package com.obdalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * A RecyclerView 1500 px wide with a grid of the given column count, laid out in an activity.
     */
    private static int spanCountAfterLayout(int columnCount) {
        // setup() drives the activity through create, start and resume, so content views set on it
        // attach to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, columnCount);

        recyclerView.setLayoutManager(manager);
        // The fixed 1500 x 1000 params give the manager a known width to divide, whatever the
        // device qualifiers say.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1500, 1000));
        Broadcasts.idle();
        // Attached to the window once more.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1500, 1000));
        Broadcasts.idle();

        // Read only after the second idle, so any span change made during that layout is included.
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw600dp-w720dp-h960dp-hdpi")
    public void adaptiveGridPicksTheSpanCountClosestToTheScreenColumnWidth() {
        // 1080 px / 3 gives 360 px; 1500 px / 4 = 375 px is the closest.
        assertEquals(4, spanCountAfterLayout(3));
    }

    @Test
    public void gridOnASmallScreenKeepsItsColumnCount() {
        assertEquals(3, spanCountAfterLayout(3));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        // An empty attribute set means only the class's own defaults apply.
        CustomCheckboxPreference preference =
                new CustomCheckboxPreference(context, Robolectric.buildAttributeSet().build());
        // The holder wraps the support library's stock preference layout, which holds the
        // android.R.id.title view that onBindViewHolder configures.
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(
                LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null));

        preference.setTitle("A title long enough to need a second line on a narrow screen");
        preference.onBindViewHolder(holder);

        // Passes only if binding turned single-line mode off on the title view.
        assertFalse(((TextView) holder.findViewById(android.R.id.title)).isSingleLine());
    }
}

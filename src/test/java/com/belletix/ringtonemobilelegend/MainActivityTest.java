/*
 * Checks that MainActivity shows six rows in a ListView and that tapping row 2, titled with
 * Audio539892_activity_title, starts the Audio539892 activity.
 */
package com.belletix.ringtonemobilelegend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tappedRowOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list has no id to find it by, so it is taken as the first child of the content view.
        ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(6, list.getCount());
        assertEquals(activity.getString(R.string.Audio539892_activity_title), list.getItemAtPosition(2));
        // Position and id are both 2, and the view argument is null.
        list.performItemClick(null, 2, 2);
        assertEquals("com.belletix.ringtonemobilelegend.Audio539892",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

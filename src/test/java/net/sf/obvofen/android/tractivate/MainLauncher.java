/*
 * Prints the app's first screen to standard output. Storage is reported as mounted, MainActivity
 * is created, started and resumed under Robolectric, and the main looper is drained. Only then are
 * the title, the message and the name in each track row read and printed.
 */
package net.sf.obvofen.android.tractivate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a device would: launches MainActivity under Robolectric, the host that
 * stands in for a device here, with external storage mounted, and prints the first screen.
 * README: mvn -q -B test -Dtest=MainLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MainLauncher {

    @Test
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever the activity queued on the main thread during setup, so the printed views
        // show the result of that work.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(((TextView) activity.findViewById(R.id.mainTitle)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.mainMessage)).getText());
        ListView list = (ListView) activity.findViewById(R.id.mainTrackList);
        ListAdapter adapter = list.getAdapter();
        // Each row is built by the adapter with no view to reuse, and its track name is printed
        // indented by two spaces.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView row = (TextView) adapter.getView(i, null, list).findViewById(R.id.mainTrackName);
            System.out.println("  " + row.getText());
        }
    }
}

/*
 * Static helpers shared by the Robolectric tests. They drain the main looper and wait for the
 * app's worker threads by name. They also read and press the latest alert dialog, fake a list's
 * context menu item, and open a track from the main list. Others capture audio written to
 * AudioTracks, tap a file row, and start whatever activity another one requested. Most helpers end
 * by idling the main looper, so work posted by a click or a thread has run before the caller
 * asserts.
 */
package net.sf.obvofen.android.tractivate;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the tests share: storage mounted as on a device, the main looper, the app's worker
 * threads, dialogs, menus and started activities.
 */
final class TestSupport {

    private TestSupport() {
    }

    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static void idle() {
        // Runs every task queued on the main looper, including tasks posted from other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's threads of this name to end, then runs what they posted. */
    static void finish(String threadName) {
        // Threads are looked up by name among the live threads. If none has that name, nothing is
        // joined and only the idle runs.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(threadName)) {
                try {
                    // Each join gives up after a minute without failing, and the caller goes on
                    // with whatever has run.
                    thread.join(60000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        idle();
    }

    static AlertDialog dialog() {
        // The latest dialog may be one shown earlier and already answered, so callers read it
        // right after the action that should open a new one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    static void click(AlertDialog dialog, int which) {
        // The idle runs whatever the button's handler posted.
        dialog.getButton(which).performClick();
        idle();
    }

    static void clickOk(AlertDialog dialog) {
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** A context menu item on the row at this position, as the list view hands it on. */
    static MenuItem contextItem(int id, final View list, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // position is passed as both the row position and its id.
                return new AdapterView.AdapterContextMenuInfo(list, position, position);
            }
        };
    }

    /** Opens the track at this position of the main list and waits for its sounds to load. */
    static ActivityController<TrackActivity> openTrack(int position) {
        mountStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the list fill before its row is clicked.
        idle();
        ((ListView) main.findViewById(R.id.mainTrackList)).performItemClick(null, position, position);
        ActivityController<TrackActivity> track = launchNext(main);
        finish("Channel Load Thread");
        return track;
    }

    /** Collects the 16-bit stereo samples the app writes to its AudioTracks. */
    static final class Audio implements ShadowAudioTrack.OnAudioDataWrittenListener {
        /**
         * Holds bytes from every write to every AudioTrack, in arrival order. The methods are
         * synchronized because the playback thread writes while the test thread reads.
         */
        private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

        Audio() {
            ShadowAudioTrack.addAudioDataListener(this);
        }

        /**
         * The format argument is not checked; every write is taken as 16-bit stereo.
         */
        @Override
        public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            mBytes.write(data, 0, data.length);
        }

        synchronized void reset() {
            mBytes.reset();
        }

        synchronized int frames() {
            // A frame is four bytes, two for each side, so 8000 bytes make 2000 frames.
            return mBytes.size() / 4;
        }

        /** The samples of one side: 0 left, 1 right. */
        synchronized short[] side(int side) {
            byte[] bytes = mBytes.toByteArray();
            short[] samples = new short[bytes.length / 4];
            for (int i = 0; i < samples.length; i++) {
                // Frame i starts at byte 4i, and the right side is two bytes further on.
                int at = i * 4 + side * 2;
                // Little endian: the low byte is masked to 0..255 and the high byte keeps its
                // sign, so bytes 0x34 then 0x12 give 0x1234.
                samples[i] = (short) ((bytes[at] & 0xFF) | (bytes[at + 1] << 8));
            }
            return samples;
        }

        void stop() {
            // The listener list on ShadowAudioTrack is static, so each Audio has to be removed or
            // it keeps recording in later tests.
            ShadowAudioTrack.removeAudioDataListener(this);
        }
    }

    /** Taps the file's row in a file screen's list. */
    static void pickFile(ListView list, File file) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are compared with the File by equals, so this needs the list to hold
            // File objects.
            if (list.getAdapter().getItem(i).equals(file)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("not listed: " + file);
    }

    /** Starts the activity the given one asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launchNext(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so each request is launched once
        // only.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        try {
            // The class comes from the intent's component name. The cast to T is unchecked and
            // fails at the caller if the wrong type is expected.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // The intent is handed on so the activity sees its extras. setup runs it through
            // create, start and resume.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T startNext(Activity from) {
        return TestSupport.<T>launchNext(from).get();
    }
}

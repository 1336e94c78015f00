/*
 * Checks the track list screen under Robolectric. setUp builds MainActivity on mounted storage,
 * and each test works its buttons, context menu and name dialogs. It then checks what the list
 * shows and what a separate DataStore reads from the database. The enabled state of the name
 * dialog's OK button is how the tests check which names are accepted.
 */
package net.sf.obvofen.android.tractivate;

import static net.sf.obvofen.android.tractivate.TestSupport.clickOk;
import static net.sf.obvofen.android.tractivate.TestSupport.contextItem;
import static net.sf.obvofen.android.tractivate.TestSupport.dialog;
import static net.sf.obvofen.android.tractivate.TestSupport.idle;
import static net.sf.obvofen.android.tractivate.TestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.obvofen.android.tractivate.model.db.DataStore;
import net.sf.obvofen.android.tractivate.model.db.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ListView list;
    private DataStore store;

    @Before
    public void setUp() {
        TestSupport.mountStorage();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle lets the first-start work finish before the list is read.
        idle();
        list = (ListView) activity.findViewById(R.id.mainTrackList);
        store = new DataStore(activity);
    }

    /**
     * Reads each row's name from the views the adapter builds, so it checks what is shown rather
     * than the model.
     */
    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.mainTrackName)).getText().toString());
        }
        return names;
    }

    /**
     * The name dialog's view is a FrameLayout whose first child is the text field.
     */
    private static EditText nameField(AlertDialog dialog) {
        return (EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0);
    }

    private static boolean okEnabled(AlertDialog dialog) {
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    @Test
    public void firstStartImportsAndListsTheDemoTracks() {
        // The first start lists the two demo tracks in name order.
        assertEquals(Arrays.asList("All at C", "Hard Beat"), shownNames());
        assertEquals(activity.getString(R.string.mainMessage),
                ((TextView) activity.findViewById(R.id.mainMessage)).getText().toString());
        // The title gets the orange theme color.
        assertEquals(Constants.COLOR_THEME_ORANGE,
                ((TextView) activity.findViewById(R.id.mainTitle)).getCurrentTextColor());
        for (Track track : store.getTracks()) {
            // Every demo track comes with eight channels and two parts.
            assertEquals(8, store.getChannelList(track.getId()).size());
            assertEquals(2, store.getPartList(track.getId()).size());
        }
    }

    @Test
    public void newTrackGetsAnUnusedNameAndOpensWithEightChannelsAndOnePart() {
        activity.findViewById(R.id.mainNewButton).performClick();
        AlertDialog dialog = dialog();
        String defaultName = activity.getString(R.string.mainDefaultTrackName);
        assertEquals(defaultName, nameField(dialog).getText().toString());
        // The offered default is free on a fresh list, so OK starts enabled.
        assertTrue(okEnabled(dialog));
        clickOk(dialog);

        TrackActivity track = startNext(activity);
        // The track screen receives the new track's id under KEY_TRACK_ID; -1 marks a missing
        // extra.
        long id = track.getIntent().getLongExtra("KEY_TRACK_ID", -1);
        assertEquals(defaultName, store.getTrack(id).getName());
        assertEquals(8, store.getChannelList(id).size());
        assertEquals(1, store.getPartList(id).size());

        // Back on the list the default name is taken, so the next one is numbered.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.mainNewButton)
                .performClick();
        // The fresh MainActivity built above reloads the names, so its dialog offers the default
        // with 2 appended.
        assertEquals(defaultName + " 2", nameField(dialog()).getText().toString());
    }

    @Test
    public void newTrackRefusesAnEmptyOrTakenName() {
        activity.findViewById(R.id.mainNewButton).performClick();
        AlertDialog dialog = dialog();
        // A name of only spaces counts as empty.
        nameField(dialog).setText("  ");
        assertFalse(okEnabled(dialog));
        // The taken check ignores case: hard beat matches Hard Beat.
        nameField(dialog).setText("hard beat");
        assertFalse(okEnabled(dialog));
        nameField(dialog).setText("Fresh");
        assertTrue(okEnabled(dialog));
    }

    @Test
    public void renameSavesAndListsTheNewNameButNotAnUnchangedOrTakenOne() {
        activity.onContextItemSelected(contextItem(R.id.mainContextRename, list, 1));
        AlertDialog dialog = dialog();
        assertEquals("Hard Beat", nameField(dialog).getText().toString());
        // The unchanged name leaves OK disabled, as there is nothing to rename.
        assertFalse(okEnabled(dialog));
        nameField(dialog).setText("All at C");
        assertFalse(okEnabled(dialog));
        // The trailing space is trimmed before saving, as the list then shows Groove.
        nameField(dialog).setText("Groove ");
        assertTrue(okEnabled(dialog));
        clickOk(dialog);

        assertEquals(Arrays.asList("All at C", "Groove"), shownNames());
        assertTrue(store.getTrackNames().contains("Groove"));
    }

    @Test
    public void deleteRemovesTheTrackWithItsChannelsAndEventsAfterConfirming() {
        long id = store.getTracks().get(0).getId();
        activity.onContextItemSelected(contextItem(R.id.mainContextDelete, list, 0));
        AlertDialog dialog = dialog();
        // The confirmation names the track; position 0 is All at C.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("All at C"));
        clickOk(dialog);

        assertEquals(Arrays.asList("Hard Beat"), shownNames());
        // store.getTrack returns null once the track row is gone, and the channel and event lists
        // come back empty.
        assertEquals(null, store.getTrack(id));
        assertEquals(0, store.getChannelList(id).size());
        assertEquals(0, store.getEventList(id).size());
    }

    @Test
    public void aboutShowsTitleVersionAndDetail() {
        shadowOf(activity).clickMenuItem(R.id.mainMenuAbout);
        AboutActivity about = startNext(activity);
        assertEquals(activity.getString(R.string.applicationTitle),
                ((TextView) about.findViewById(R.id.aboutTitle)).getText().toString());
        // Under the test build the package reports version name 1.0, which is formatted into the
        // aboutVersion string.
        assertEquals(activity.getString(R.string.aboutVersion, "1.0"),
                ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
        assertEquals(activity.getString(R.string.aboutDetail),
                ((TextView) about.findViewById(R.id.aboutDetail)).getText().toString());
    }
}

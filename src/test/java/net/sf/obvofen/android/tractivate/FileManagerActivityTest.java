/*
 * Exercises the file manager screen opened from the main menu. setUp writes four small files to
 * the storage root, each holding its own name as bytes. The tests drive the list's context menu
 * and dialogs, then check both the list the adapter shows and the files on disk. The controller is
 * kept so tests can pause and resume the screen to make it reload.
 */
package net.sf.obvofen.android.tractivate;

import static net.sf.obvofen.android.tractivate.TestSupport.clickOk;
import static net.sf.obvofen.android.tractivate.TestSupport.contextItem;
import static net.sf.obvofen.android.tractivate.TestSupport.dialog;
import static net.sf.obvofen.android.tractivate.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {

    private ActivityController<FileManagerActivity> controller;
    private FileManagerActivity files;
    private ListView list;
    private File root;

    @Before
    public void setUp() throws Exception {
        TestSupport.mountStorage();
        root = Environment.getExternalStorageDirectory();
        for (String name : new String[] { "song.tra", "loop.wav", "beat.mid", "notes.txt" }) {
            try (FileOutputStream out = new FileOutputStream(new File(root, name))) {
                out.write(name.getBytes());
            }
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.mainMenuFiles);
        controller = TestSupport.launchNext(main);
        files = controller.get();
        list = (ListView) files.findViewById(R.id.fileManagerList);
    }

    /**
     * Names of the adapter's File items, including the .. entry at the top.
     */
    private List<String> listed() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Returns -1 when the name is not listed.
     */
    private int position(String name) {
        return listed().indexOf(name);
    }

    /**
     * idle lets posted work run before the test reads dialogs or the list.
     */
    private void choose(int item, String name) {
        files.onContextItemSelected(contextItem(item, list, position(name)));
        idle();
    }

    /**
     * The text dialogs show a FrameLayout whose first child is the name field.
     */
    private static void type(AlertDialog dialog, String text) {
        ((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
    }

    /** Goes into the named folder in the move or copy dialog and confirms. */
    private static void chooseFolder(AlertDialog dialog, String name) {
        // OK stays disabled until a folder is chosen, so the dialog cannot confirm without a
        // target.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ListView folders = (ListView) dialog.findViewById(R.id.filePickerDirectoryDialogList);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (folders.getAdapter().getItem(i).toString().equals(name)) {
                // The clicked view is null; only the position and id reach the dialog's item
                // listener.
                folders.performItemClick(null, i, i);
            }
        }
        clickOk(dialog);
    }

    @Test
    public void listsFoldersAndTrackFilesAndCreatesRenamesMovesCopiesAndDeletes() throws Exception {
        // notes.txt is left out, and .. comes first with the files after it in name order.
        assertEquals("[.., beat.mid, loop.wav, song.tra]", listed().toString());

        // Create is chosen on the .. row and makes the folder in the folder being shown.
        choose(R.id.filePickerContextCreate, "..");
        type(dialog(), "songs");
        clickOk(dialog());
        assertTrue(new File(root, "songs").isDirectory());
        // The new folder is listed right after .., ahead of the files.
        assertEquals("songs", listed().get(1));

        choose(R.id.filePickerContextRename, "song.tra");
        // Only the base name is typed; the rename keeps the .tra extension.
        type(dialog(), "tune");
        clickOk(dialog());
        assertTrue(new File(root, "tune.tra").exists());

        choose(R.id.filePickerContextMove, "tune.tra");
        chooseFolder(dialog(), "songs");
        assertTrue(new File(root, "songs/tune.tra").exists());
        assertFalse(new File(root, "tune.tra").exists());

        choose(R.id.filePickerContextCopy, "loop.wav");
        chooseFolder(dialog(), "songs");
        // The copy holds the original bytes, and the source stays in place.
        assertArrayEquals("loop.wav".getBytes(), Files.readAllBytes(new File(root, "songs/loop.wav").toPath()));
        assertTrue(new File(root, "loop.wav").exists());

        choose(R.id.filePickerContextDelete, "beat.mid");
        // The confirmation names the file it will delete.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("beat.mid"));
        clickOk(dialog());
        assertFalse(new File(root, "beat.mid").exists());
        // A folder that is not empty stays, with an error.
        choose(R.id.filePickerContextDelete, "songs");
        clickOk(dialog());
        assertEquals(files.getString(R.string.filePickerDeleteDirectoryError), shadowOf(dialog()).getMessage().toString());
        // beat.mid is gone and song.tra was moved, which leaves the folder and loop.wav.
        assertEquals("[.., songs, loop.wav]", listed().toString());
    }

    @Test
    public void aFolderThatIsGoneOnResumeListsOnlyTheParent() {
        File songs = new File(root, "songs");
        songs.mkdir();
        // A pause and resume makes the list reload, so the new folder shows up before it is
        // picked.
        controller.pause().resume();
        TestSupport.pickFile(list, songs);
        controller.pause();
        // The folder being shown is deleted while the screen is paused.
        songs.delete();
        controller.resume();
        assertEquals("[..]", listed().toString());
        // Clicking .. must still lead back to the root, where song.tra is listed.
        list.performItemClick(null, 0, 0);
        assertTrue(listed().contains("song.tra"));
    }

    @Test
    public void sharesAFileAndPlaysAWaveWhenAPlayerExists() {
        File wave = new File(root, "loop.wav");
        ContextMenuBuilder menu = new ContextMenuBuilder(files);
        // The menu is built for the loop.wav row, with its position also used as the id.
        files.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position("loop.wav"), position("loop.wav")));
        // Play is hidden while no activity resolves a view intent for the wave, and Share shows
        // regardless.
        assertFalse(menu.findItem(R.id.filePickerContextPlay).isVisible());
        assertTrue(menu.findItem(R.id.filePickerContextShare).isVisible());

        choose(R.id.filePickerContextShare, "loop.wav");
        Intent chooser = shadowOf(files).getNextStartedActivity();
        // Share is wrapped in a chooser intent whose EXTRA_INTENT holds the ACTION_SEND, with the
        // file as EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(wave), send.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(wave), "audio/*");
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "player";
        player.activityInfo.name = "Player";
        // Registering a resolver for exactly this view intent makes a player available, so a newly
        // built menu shows Play.
        shadowOf(files.getPackageManager()).addResolveInfoForIntent(view, player);
        menu = new ContextMenuBuilder(files);
        files.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position("loop.wav"), position("loop.wav")));
        assertTrue(menu.findItem(R.id.filePickerContextPlay).isVisible());
        choose(R.id.filePickerContextPlay, "loop.wav");
        Intent played = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, played.getAction());
        assertEquals(Uri.fromFile(wave), played.getData());
    }
}

/*
 * Drives the track screen of the demo opened in setUp: its composer grid, part buttons, menu,
 * mixer, channel controls, event list and playback. The touch helpers draw a view into a bitmap
 * and send events to the centre of a grid cell, computed as the views lay out their cells. steps()
 * turns a part into a text map of eight rows of sixteen steps for comparison. Edits are checked by
 * reading the part and channel lists back from a DataStore after a pause or a menu save. Playback
 * is checked on the left side of the audio captured by TestSupport.Audio.
 */
package net.sf.obvofen.android.tractivate;

import static net.sf.obvofen.android.tractivate.TestSupport.click;
import static net.sf.obvofen.android.tractivate.TestSupport.clickOk;
import static net.sf.obvofen.android.tractivate.TestSupport.dialog;
import static net.sf.obvofen.android.tractivate.TestSupport.finish;
import static net.sf.obvofen.android.tractivate.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Arrays;

import net.sf.obvofen.android.tractivate.model.Part;
import net.sf.obvofen.android.tractivate.model.PartList;
import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.DataStore;
import net.sf.obvofen.android.tractivate.model.db.Event;
import net.sf.obvofen.android.tractivate.wave.Wave;
import net.sf.obvofen.android.tractivate.wave.WaveReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The track screen, opened from the main list on the "Hard Beat" demo: two parts at 128 bpm,
 * kick (accented on step 0), snare, hi-hats, clap and bass.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackActivityTest {

    /**
     * Position of the demo in the main list.
     */
    private static final int HARD_BEAT = 1;

    private ActivityController<TrackActivity> controller;
    private TrackActivity track;
    private DataStore store;
    private long trackId;

    private TestSupport.Audio audio;

    @Before
    public void setUp() {
        controller = TestSupport.openTrack(HARD_BEAT);
        track = controller.get();
        store = new DataStore(track);
        trackId = track.getIntent().getLongExtra("KEY_TRACK_ID", -1);
        audio = new TestSupport.Audio();
    }

    @After
    public void tearDown() {
        audio.stop();
    }

    private void press(int id) {
        View button = track.findViewById(id);
        // A disabled button would ignore the click, so the test fails here and names the button's
        // resource.
        assertTrue("disabled: " + track.getResources().getResourceEntryName(id), button.isEnabled());
        button.performClick();
        idle();
    }

    private String status() {
        return ((TextView) track.findViewById(R.id.trackStatusMessage)).getText().toString();
    }

    private static void draw(View view) {
        // Drawing into a throwaway bitmap gives the view a draw pass before it is touched.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycling returns the event to the pool once it has been dispatched.
        event.recycle();
    }

    /** The centre of a cell of a grid of columns x rows drawn as the app's views draw it. */
    private static float[] cell(View view, int columns, int rows, int column, int row) {
        // Width minus 1 is divided by the column count in int arithmetic, and the grid is then
        // centred. For a 481-pixel view with 16 columns, each cell is 30 wide and the margin is 0,
        // so column 1 is touched at x 45.
        float width = (view.getWidth() - 1) / columns;
        float height = (view.getHeight() - 1) / rows;
        // The margin is truncated to a whole pixel before the half-cell offset is added.
        float left = (int) ((view.getWidth() - 1 - columns * width) / 2);
        float top = (int) ((view.getHeight() - 1 - rows * height) / 2);
        return new float[] { left + (column + 0.5f) * width, top + (row + 0.5f) * height };
    }

    private void tapStep(int step, int channel, int action) {
        View composer = track.findViewById(R.id.trackComposerView);
        draw(composer);
        // The composer has 16 steps across and 8 channels down.
        float[] at = cell(composer, 16, 8, step, channel);
        touch(composer, action, at[0], at[1]);
    }

    private PartList savedParts() {
        return store.getPartList(trackId);
    }

    private static String steps(Part part) {
        StringBuilder text = new StringBuilder();
        for (int channel = 0; channel < 8; channel++) {
            for (int step = 0; step < 16; step++) {
                // An empty step is a dot and any event is an x, whatever its accent or overrides.
                text.append(part.getEvent(step, channel) == null ? '.' : 'x');
            }
            // Each row ends with a slash, so split("/") gives one string per channel.
            text.append('/');
        }
        return text.toString();
    }

    @Test
    public void composerTapsAndDragsToggleStepsAndTheTrackIsSavedOnPause() {
        // A down on an empty step adds an event there.
        tapStep(1, 0, MotionEvent.ACTION_DOWN);
        // Painting over the accented kick on step 0 keeps it as it is.
        tapStep(0, 0, MotionEvent.ACTION_MOVE);
        tapStep(0, 0, MotionEvent.ACTION_UP);
        // A down on step 4 of the kick row, which holds an event, removes it.
        tapStep(4, 0, MotionEvent.ACTION_DOWN);
        // A down on channel 7 at step 4, then moves across steps 5 and 6, fills all three steps.
        tapStep(4, 7, MotionEvent.ACTION_DOWN);
        tapStep(5, 7, MotionEvent.ACTION_MOVE);
        tapStep(6, 7, MotionEvent.ACTION_MOVE);
        tapStep(6, 7, MotionEvent.ACTION_UP);
        // The composer edits reach the store only when the activity pauses.
        controller.pause();

        Part part = savedParts().get(0);
        assertNotNull(part.getEvent(1, 0));
        assertTrue(part.getEvent(0, 0).getAccent());
        assertNull(part.getEvent(4, 0));
        // Index 7 is the last channel's row, with steps 4 to 6 set.
        assertEquals("....xxx.........", steps(part).split("/")[7]);
    }

    @Test
    public void partButtonsAddCopyPasteShiftClearDeleteAndNavigate() {
        // Copy takes part 1, which is current when the screen opens.
        press(R.id.trackCopy);
        // Both parts are read from the store before any edit, to serve as the reference maps.
        String first = steps(savedParts().get(0));
        String second = steps(savedParts().get(1));
        press(R.id.trackNext);
        // Add appends a third part and makes it current.
        press(R.id.trackAdd);
        assertTrue(status(), status().startsWith("Part 3/3"));
        press(R.id.trackPaste);
        // After the paste, shifting left moves the copy of part 1 to position 2 and the original
        // part 2 to position 3.
        press(R.id.trackShiftLeft);
        assertTrue(status(), status().startsWith("Part 2/3"));
        // Save from the menu writes the parts without a pause. The saved part ids follow list
        // order, 0 to 2.
        shadowOf(track).clickMenuItem(R.id.trackMenuSave);
        PartList saved = savedParts();
        assertEquals(Arrays.asList(first, first, second),
                Arrays.asList(steps(saved.get(0)), steps(saved.get(1)), steps(saved.get(2))));
        for (int i = 0; i < 3; i++) {
            assertEquals(i, saved.get(i).getPartId());
        }

        // Shifting right returns the copy to position 3. There it is cleared after confirmation
        // and then deleted, leaving the two original parts.
        press(R.id.trackShiftRight);
        assertTrue(status(), status().startsWith("Part 3/3"));
        press(R.id.trackClear);
        clickOk(dialog());
        press(R.id.trackDelete);
        assertTrue(status(), status().startsWith("Part 2/2"));
        // On the last part, Next is disabled.
        assertFalse(track.findViewById(R.id.trackNext).isEnabled());
        press(R.id.trackFirst);
        assertTrue(status(), status().startsWith("Part 1/2"));
        press(R.id.trackLast);
        // Previous from part 2 goes back to part 1.
        press(R.id.trackPrevious);
        assertTrue(status(), status().startsWith("Part 1/2"));
        controller.pause();
        // After all of this the store holds the two parts as they were at the start.
        assertEquals(Arrays.asList(first, second),
                Arrays.asList(steps(savedParts().get(0)), steps(savedParts().get(1))));
    }

    @Test
    public void menuLockProtectsThePartUntilUnlocked() {
        String before = steps(savedParts().get(0));
        // Locking comes from the menu, and idle lets the screen update its buttons before they are
        // checked.
        shadowOf(track).clickMenuItem(R.id.trackMenuLock);
        idle();
        assertFalse(track.findViewById(R.id.trackClear).isEnabled());
        assertFalse(track.findViewById(R.id.trackPaste).isEnabled());
        tapStep(1, 0, MotionEvent.ACTION_DOWN);
        // Locked, a tap picks up a row to move; a drag that jumps two rows moves none.
        tapStep(1, 2, MotionEvent.ACTION_MOVE);
        tapStep(1, 3, MotionEvent.ACTION_MOVE);
        tapStep(1, 3, MotionEvent.ACTION_UP);
        shadowOf(track).clickMenuItem(R.id.trackMenuSave);
        assertTrue(savedParts().get(0).isLocked());
        // The steps are unchanged: the tap did not toggle step 1, and the two-row jump moved
        // nothing.
        assertEquals(before, steps(savedParts().get(0)));

        shadowOf(track).clickMenuItem(R.id.trackMenuLock);
        idle();
        assertTrue(track.findViewById(R.id.trackClear).isEnabled());
        // Once unlocked, the same tap adds the event as in the composer test, and pause saves the
        // part as unlocked.
        tapStep(1, 0, MotionEvent.ACTION_DOWN);
        controller.pause();
        assertFalse(savedParts().get(0).isLocked());
        assertNotNull(savedParts().get(0).getEvent(1, 0));
    }

    /** Plays from the current part until the player stops by itself; returns the left channel. */
    private short[] playToEnd() {
        // Bytes from earlier playback are dropped, so the returned array starts at the first step.
        audio.reset();
        press(R.id.trackPlay);
        // The join returns once the player has stopped by itself at the end of the parts, or when
        // the one-minute limit runs out.
        finish("Playback Thread");
        // Only the left side is returned, and the assertions below are made on it.
        return audio.side(0);
    }

    private static boolean silent(short[] samples, int from, int to) {
        for (int i = from; i < to; i++) {
            if (samples[i] != 0) {
                return false;
            }
        }
        return true;
    }

    private int playButtonImage() {
        // The drawable's source resource id tells which icon the play button shows.
        return shadowOf(((ImageButton) track.findViewById(R.id.trackPlay)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playbackSendsEachStepOfThePartsToTheAudioTrackAndStopsAtTheEnd() throws Exception {
        short[] left = playToEnd();
        // Whole frames per step: 661500 / 128 = 5167.
        int stepFrames = 661500 / 128;
        // Two parts of sixteen steps each, played once: 2 × 16 × 5167 = 165344 frames.
        assertEquals(2 * 16 * stepFrames, left.length);
        // Once playback has ended by itself, the button shows the play icon again.
        assertEquals(R.drawable.ic_button_play, playButtonImage());

        // Step 0 holds only the accented kick: level 0.9 raised by the channel's 40 % accent,
        // centre pan.
        Wave kick = WaveReader.read(track.getResources().openRawResourceFd(R.raw.tr909kick));
        // 0.9 × 1.4 × cos(π/4) is about 0.891.
        float gain = 0.9f * 1.4f * (float) Math.cos(Math.PI / 4);
        for (int i = 0; i < stepFrames; i++) {
            // The step is silent past the end of the kick sample. Samples are clipped to −1..1
            // before scaling.
            float expected = i < kick.getSampleCount() ? Math.max(-1f, Math.min(1f, kick.getSample(i) * gain)) : 0f;
            // The tolerance of about one unit covers rounding to 16 bits.
            assertEquals(expected * 32767f, left[i], 1.01f);
        }
        // The first 100 frames must hold sound, so the loop above cannot pass on a buffer of zeros
        // matched to a silent sample.
        assertFalse(silent(left, 0, 100));
    }

    @Test
    public void tempoDialogAndLoopRangeFromTheMenuChangeWhatPlays() throws Exception {
        // The plus button raises the 128 bpm tempo by one, to 129, and the status shows it.
        press(R.id.trackTempo);
        AlertDialog tempo = dialog();
        ((View) tempo.findViewById(R.id.trackTempoPlusButton)).performClick();
        clickOk(tempo);
        assertTrue(status(), status().contains("129"));

        // The loop range is set to part 2 alone.
        shadowOf(track).clickMenuItem(R.id.trackMenuLoop);
        AlertDialog loop = dialog();
        ((EditText) loop.findViewById(R.id.trackLoopFirstPartEdit)).setText("2");
        ((EditText) loop.findViewById(R.id.trackLoopLastPartEdit)).setText("2");
        clickOk(loop);
        // The loop button is pressed twice to reach the mode whose icon is loop-all, and only the
        // icon is checked.
        press(R.id.trackLoop);
        press(R.id.trackLoop);
        assertEquals(R.drawable.ic_button_loop_all,
                shadowOf(((ImageButton) track.findViewById(R.id.trackLoop)).getDrawable()).getCreatedFromResId());

        // At 129 bpm a step is 661500 / 129 = 5127 frames, and a part is 16 × 5127 = 82032.
        int partFrames = 16 * (661500 / 129);
        press(R.id.trackPlay);
        // Polls the captured audio until four parts have been written or a minute passes, while
        // playback keeps running.
        long deadline = System.currentTimeMillis() + 60000;
        while (audio.frames() < 4 * partFrames && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        idle();
        // While playing, the button shows the stop icon. Pressing it again stops the player, and
        // finish waits for its thread.
        assertEquals(R.drawable.ic_button_stop, playButtonImage());
        press(R.id.trackPlay);
        finish("Playback Thread");
        assertEquals(R.drawable.ic_button_play, playButtonImage());

        // Parts 1 and 2 play once, then part 2 again and again.
        short[] left = audio.side(0);
        short[] second = Arrays.copyOfRange(left, partFrames, 2 * partFrames);
        // Part 1 differs from part 2, so the later segments can match the second only if part 2 is
        // what repeats.
        assertFalse(Arrays.equals(Arrays.copyOfRange(left, 0, partFrames), second));
        // The third and fourth part-lengths equal the second, so the loop replays part 2 only.
        assertArrayEquals(second, Arrays.copyOfRange(left, 2 * partFrames, 3 * partFrames));
        assertArrayEquals(second, Arrays.copyOfRange(left, 3 * partFrames, 4 * partFrames));
    }

    @Test
    public void mixerFadersSetLevelsAndChannelControlCyclesMuteAndSolo() throws Exception {
        // The mixer is the flipper's second child, index 1.
        press(R.id.trackToggleMixer);
        assertEquals(1, ((ViewFlipper) track.findViewById(R.id.trackViewFlipper)).getDisplayedChild());

        View mixer = track.findViewById(R.id.trackMixerView);
        draw(mixer);
        // The mixer is eight columns by one row, and column 1 is channel 2.
        float x = cell(mixer, 8, 1, 1, 0)[0];
        // A down picks the fader and shows Ch 2. The moves drag it from mid-height to the top,
        // which shows 100%.
        touch(mixer, MotionEvent.ACTION_DOWN, x, mixer.getHeight() / 2);
        assertTrue(status(), status().contains("Ch 2"));
        touch(mixer, MotionEvent.ACTION_MOVE, x, mixer.getHeight() / 2);
        touch(mixer, MotionEvent.ACTION_MOVE, x, 0);
        assertTrue(status(), status().contains("100%"));

        View control = track.findViewById(R.id.trackChannelControlView);
        draw(control);
        // The channel control view also has eight columns, and column 0 is the kick.
        float[] kick = cell(control, 8, 1, 0, 0);
        int stepFrames = 661500 / 128;
        // The first tap mutes the kick. Step 0, which holds only the kick, is then silent, while
        // step 2 still sounds from other channels.
        touch(control, MotionEvent.ACTION_DOWN, kick[0], kick[1]);
        short[] muted = playToEnd();
        assertTrue(silent(muted, 0, stepFrames));
        assertFalse(silent(muted, 2 * stepFrames, 3 * stepFrames));

        // A second tap on the same channel makes it solo. The kick alone sounds, so step 2 goes
        // silent.
        touch(control, MotionEvent.ACTION_DOWN, kick[0], kick[1]);
        short[] solo = playToEnd();
        assertFalse(silent(solo, 0, stepFrames));
        assertTrue(silent(solo, 2 * stepFrames, 3 * stepFrames));

        controller.pause();
        // Channel 1 is the snare whose fader was raised, and level 1 is the 100% shown.
        Channel snare = store.getChannelList(trackId).get(1);
        assertEquals(1f, snare.getLevel(), 0f);
        // The kick's solo state is kept through the pause.
        assertEquals(Channel.STATE_SOLO, store.getChannelList(trackId).get(0).getPlayState());
    }

    @Test
    public void eventListEditsOverridesAndAccents() {
        press(R.id.trackToggleEventList);
        ListView events = (ListView) track.findViewById(R.id.trackEventListView);
        // Part 1: kick on 4 steps, snare on 2, closed hi-hat on 4, ordered by channel and step.
        assertEquals(10, events.getAdapter().getCount());
        View row = events.getAdapter().getView(4, null, events);
        // Row 4 is the first snare event: step index 4 shows as 05 and channel index 1 as Ch 2.
        assertEquals("05", ((TextView) row.findViewById(R.id.trackEventListStep)).getText().toString());
        assertEquals("Ch 2", ((TextView) row.findViewById(R.id.trackEventListChannel)).getText().toString());

        // Tap: override the pan of the snare on step 5 and keep it with OK.
        events.performItemClick(null, 4, 4);
        AlertDialog properties = dialog();
        ((CheckBox) properties.findViewById(R.id.trackPropertiesOverridePanCheckBox)).setChecked(true);
        ((SeekBar) properties.findViewById(R.id.trackPropertiesPanSlider)).setProgress(4);
        // Pan progress 4 is saved as 0.2 and shown as L.
        clickOk(properties);
        row = events.getAdapter().getView(4, null, events);
        assertEquals("L", ((TextView) row.findViewById(R.id.trackEventListPan)).getText().toString());

        // A pitch change on the next event is undone by Cancel.
        events.performItemClick(null, 5, 5);
        // Row 5 is the second snare, on step 12. Cancel leaves its pitch override off and its
        // pitch at 0.
        properties = dialog();
        ((CheckBox) properties.findViewById(R.id.trackPropertiesOverridePitchCheckBox)).setChecked(true);
        ((SeekBar) properties.findViewById(R.id.trackPropertiesPitchSlider)).setProgress(19);
        click(properties, DialogInterface.BUTTON_NEGATIVE);

        // A long press accents the first hi-hat.
        events.getOnItemLongClickListener().onItemLongClick(events, null, 6, 6);
        // The long press is made by calling the listener directly. Row 6 is the first hi-hat, on
        // step 2 of channel 2, and an accent shows as *.
        row = events.getAdapter().getView(6, null, events);
        assertEquals("*", ((TextView) row.findViewById(R.id.trackEventListAccent)).getText().toString());

        // Pause writes the event edits, which the store then reads back by step and channel.
        controller.pause();
        Part part = savedParts().get(0);
        Event pan = part.getEvent(4, 1);
        assertTrue(pan.isPanOverride());
        assertEquals(0.2f, pan.getPan(), 1e-6f);
        assertFalse(part.getEvent(12, 1).isPitchOverride());
        assertEquals(0, part.getEvent(12, 1).getPitch());
        assertTrue(part.getEvent(2, 2).getAccent());
    }
}

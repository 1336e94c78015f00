/*
 * Exercises the sound editor for a track's eight channels. setUp opens the track at list position
 * 1 and presses its editor button. It then starts the editor and waits for the channel loader.
 * Each test selects a channel by touching the mixer view and acts through buttons, dialogs or a
 * picker. It reads the result from the status line or from the channel rows that a DataStore reads
 * back for the track. Audio written by the preview is captured by a TestSupport.Audio listener
 * registered in setUp and removed in tearDown. Pickers run while the editor is paused and are
 * followed by a resume.
 */
package net.sf.obvofen.android.tractivate;

import static net.sf.obvofen.android.tractivate.TestSupport.clickOk;
import static net.sf.obvofen.android.tractivate.TestSupport.dialog;
import static net.sf.obvofen.android.tractivate.TestSupport.finish;
import static net.sf.obvofen.android.tractivate.TestSupport.idle;
import static net.sf.obvofen.android.tractivate.TestSupport.pickFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.DataStore;
import net.sf.obvofen.android.tractivate.wave.Wave;
import net.sf.obvofen.android.tractivate.wave.WaveReader;
import net.sf.obvofen.android.tractivate.wave.WaveWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The sound editor, opened from the track screen of the "Hard Beat" demo, and its two pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundActivityTest {

    private ActivityController<SoundActivity> controller;
    private SoundActivity sound;
    private DataStore store;
    private long trackId;

    private TestSupport.Audio audio;

    @Before
    public void setUp() {
        TrackActivity track = TestSupport.openTrack(1).get();
        track.findViewById(R.id.trackSoundEditor).performClick();
        controller = TestSupport.launchNext(track);
        sound = controller.get();
        finish("Channel Load Thread");
        store = new DataStore(sound);
        // getLongExtra returns -1 only when the start intent lacks the extra.
        trackId = sound.getIntent().getLongExtra("KEY_TRACK_ID", -1);
        audio = new TestSupport.Audio();
    }

    @After
    public void tearDown() {
        // The listener is registered statically on ShadowAudioTrack, so removing it keeps one
        // test's captured bytes out of the next.
        audio.stop();
    }

    private String status() {
        return ((TextView) sound.findViewById(R.id.soundStatusMessage)).getText().toString();
    }

    private void selectChannel(int channel) {
        View mixer = sound.findViewById(R.id.soundMixerView);
        // The mixer is drawn into a throwaway bitmap first, so the touch follows a draw pass as it
        // would on screen.
        mixer.draw(new Canvas(Bitmap.createBitmap(mixer.getWidth(), mixer.getHeight(), Bitmap.Config.ARGB_8888)));
        // Column width is the integer width divided by eight, and the grid is centred. For a
        // 100-pixel view each column is 12 wide, the grid 96, the margin 2, and channel 1 is
        // touched at 2 + 1.5 × 12 = 20.
        float width = mixer.getWidth() / 8;
        float left = (int) ((mixer.getWidth() - 8 * width) / 2);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left + (channel + 0.5f) * width, 10, 0);
        mixer.dispatchTouchEvent(down);
        idle();
    }

    private Channel saved(int channel) {
        return store.getChannel(trackId, channel);
    }

    @Test
    public void propertiesClearAndPreviewOfTheSelectedChannelAreSavedOnPause() throws Exception {
        selectChannel(1);
        // Channel index 1 is shown as Ch 2. The fields are level, pan, M while monophonic, and the
        // sound name.
        assertEquals("Ch 2 : 70% C : M : TR-909 snare 1", status());

        sound.findViewById(R.id.soundPropertiesButton).performClick();
        AlertDialog properties = dialog();
        ((SeekBar) properties.findViewById(R.id.soundPropertiesPanSlider)).setProgress(20);
        ((SeekBar) properties.findViewById(R.id.soundPropertiesPitchSlider)).setProgress(17);
        ((SeekBar) properties.findViewById(R.id.soundPropertiesAccentSlider)).setProgress(50);
        ((CheckBox) properties.findViewById(R.id.soundPropertiesMonophonic)).setChecked(false);
        // Pan progress 20 shows as R and the M goes with monophonic off. Pitch progress 17 ends up
        // as +5 after the name, and as pitch 5 in the store.
        clickOk(properties);
        assertEquals("Ch 2 : 70% R : TR-909 snare 1 (+5)", status());

        // The preview plays the sound once, at its new pitch, panned hard right.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // The preview is started by a touch-down on the play button rather than a click. The test
        // then waits for the playback thread and runs what it posted.
        sound.findViewById(R.id.soundPlayButton).dispatchTouchEvent(down);
        finish("Playback Thread");
        Wave snare = WaveReader.read(sound.getResources().openRawResourceFd(R.raw.tr909sn1));
        // Raising the pitch by 5 semitones shortens the sound by 2^(-5/12), about 0.749. The
        // captured frame count is therefore the snare's sample count times that, truncated.
        assertEquals((int) (snare.getSampleCount() * Math.pow(2, -5 / 12.0)), audio.frames());
        short[] left = audio.side(0);
        short[] right = audio.side(1);
        short peakLeft = 0;
        short peakRight = 0;
        // Only the positive peaks of each side are compared.
        for (int i = 0; i < left.length; i++) {
            peakLeft = (short) Math.max(peakLeft, left[i]);
            peakRight = (short) Math.max(peakRight, right[i]);
        }
        float peak = 0;
        for (float sample : snare.getSamples()) {
            peak = Math.max(peak, sample);
        }
        assertEquals(0, peakLeft);
        // Hard right leaves the left side silent. The right side peaks at the 70% channel level
        // times the snare's peak on the 16-bit scale, within 3% of full scale.
        assertEquals(0.7f * peak * 32767, peakRight, 0.03f * 32767);

        selectChannel(5);
        // Clearing asks for confirmation first. With no sound left on channel 5, the play button
        // is disabled.
        sound.findViewById(R.id.soundClearButton).performClick();
        clickOk(dialog());
        assertTrue(status(), status().endsWith(sound.getString(R.string.noSound)));
        assertFalse(sound.findViewById(R.id.soundPlayButton).isEnabled());

        // The store is read only after pause, where the editor's changes are expected to be
        // written.
        controller.pause();
        Channel snareChannel = saved(1);
        // Pan 1 is hard right.
        assertEquals(1f, snareChannel.getPan(), 0f);
        assertEquals(5, snareChannel.getPitch());
        assertEquals(50, snareChannel.getAccentLevel());
        assertFalse(snareChannel.isMonophonic());
        assertTrue(saved(5).isPathEmpty());
    }

    /** Opens a picker from the editor, which pauses while the picker runs. */
    private <T extends android.app.Activity> ActivityController<T> openPicker(int button) {
        // The click only requests the picker. Pausing the editor before launching it follows the
        // order a device uses when one screen covers another.
        sound.findViewById(button).performClick();
        controller.pause();
        return TestSupport.launchNext(sound);
    }

    private void backToEditor() {
        // Resuming is followed by a wait for the channel loader thread, as in setUp, before the
        // status is read.
        controller.resume();
        finish("Channel Load Thread");
    }

    @Test
    public void presetPickStoresNameAndPathOnTheChannel() {
        selectChannel(2);
        ActivityController<SoundPickerActivity> picker = openPicker(R.id.soundLoadPresetButton);
        ListView list = (ListView) picker.get().findViewById(R.id.soundPickerList);
        // The preset list has 121 entries. Row 1 is Kick 2, whose stored path starts with @
        // instead of a file location.
        assertEquals(121, list.getAdapter().getCount());
        assertEquals("Kick 2", list.getAdapter().getItem(1));
        // Tapping a row finishes the picker at once, and the choice is already in the store before
        // the editor resumes.
        list.performItemClick(null, 1, 1);
        assertTrue(picker.get().isFinishing());

        assertEquals("Kick 2", saved(2).getName());
        assertEquals("@kick2.wav", saved(2).getPath());
        backToEditor();
        // Channel index 2 shows as Ch 3, with 50% level and left pan.
        assertEquals("Ch 3 : 50% L : M : Kick 2", status());
    }

    private static File write(Wave wave, String name) throws Exception {
        // Files are written to the root of the mounted external storage, where the file picker
        // looks.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        WaveWriter.write(wave, file);
        return file;
    }

    private static Wave tone(int channels) {
        Wave wave = new Wave(channels);
        // The array holds 4410 frames of the given channel count. A sine of amplitude 0.5 at a
        // tenth of a radian per array index fills it.
        float[] samples = new float[4410 * channels];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (float) Math.sin(i / 10.0) * 0.5f;
        }
        wave.setSamples(samples);
        return wave;
    }

    private ListView openFilePicker() {
        ActivityController<SoundFilePickerActivity> picker = openPicker(R.id.soundLoadFileButton);
        return (ListView) picker.get().findViewById(R.id.soundFilePickerList);
    }

    @Test
    public void soundFileIsStoredOnTheChannelAfterConversionIfNeeded() throws Exception {
        File mono = write(tone(1), "tone.wav");
        File stereo = write(tone(2), "stereo.wav");
        new File(Environment.getExternalStorageDirectory(), "notes.txt").createNewFile();

        selectChannel(0);
        ListView files = openFilePicker();
        // The three entries are the two waves and the text file, so names that are not waves are
        // listed too.
        assertEquals(3, files.getAdapter().getCount());
        // A mono file is stored as it is after one confirmation that shows its name.
        pickFile(files, mono);
        assertEquals("tone.wav", shadowOf(dialog()).getMessage().toString());
        clickOk(dialog());
        assertEquals(mono.getAbsolutePath(), saved(0).getPath());
        assertEquals("tone.wav", saved(0).getName());
        backToEditor();

        files = openFilePicker();
        pickFile(files, stereo);
        // A stereo file first asks to convert. After OK, a second dialog shows the converted
        // file's name, and its OK stores that file on the channel.
        assertEquals(sound.getString(R.string.soundFilePickerConvertMessage), shadowOf(dialog()).getMessage().toString());
        clickOk(dialog());
        assertEquals("stereo_16m.wav", shadowOf(dialog()).getMessage().toString());
        clickOk(dialog());
        // The converted copy sits beside the source, with _16m added before the extension.
        File converted = new File(stereo.getParentFile(), "stereo_16m.wav");
        assertEquals(converted.getAbsolutePath(), saved(0).getPath());
        Wave wave = WaveReader.read(converted);
        assertTrue(wave.is16bitMono44k());
        // The 4410 frames are still 4410 after the mix down to mono.
        assertEquals(4410, wave.getSampleCount());
        backToEditor();
        assertTrue(status(), status().endsWith("stereo_16m.wav"));
    }

    @Test
    public void soundFileOverOneMebibyteOrUnreadableShowsItsError() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File big = new File(root, "big.wav");
        try (FileOutputStream out = new FileOutputStream(big)) {
            // 1048577 bytes is one byte over a mebibyte, so the size check trips whatever the
            // contents.
            out.write(new byte[1048577]);
        }
        File junk = new File(root, "junk.wav");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            // A small file whose bytes are not a wave gets past the size check and fails when
            // loaded.
            out.write("not a wave file".getBytes());
        }

        ListView files = openFilePicker();
        pickFile(files, big);
        // dialog() returns the latest dialog, so each pick is checked right after it is made.
        assertEquals(sound.getString(R.string.soundFilePickerSizeError), shadowOf(dialog()).getMessage().toString());
        pickFile(files, junk);
        assertEquals(sound.getString(R.string.soundFilePickerLoadError), shadowOf(dialog()).getMessage().toString());
        // Neither error changes channel 0, which keeps its preset kick.
        assertEquals("@tr909kick.wav", saved(0).getPath());
    }
}

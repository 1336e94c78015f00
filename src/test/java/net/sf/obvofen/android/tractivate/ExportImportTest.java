/*
 * Drives export and import end to end under Robolectric. Each test starts MainActivity on mounted
 * test storage and works the export or import dialogs and screens through TestSupport helpers,
 * handing the named worker thread to TestSupport.finish before reading results. It then checks the
 * written file with a parser for its format, or checks the database through a separate DataStore.
 * Exports land in the storage root under the offered name, and tests rely on the two demo tracks
 * listed by name.
 */
package net.sf.obvofen.android.tractivate;

import static net.sf.obvofen.android.tractivate.TestSupport.clickOk;
import static net.sf.obvofen.android.tractivate.TestSupport.contextItem;
import static net.sf.obvofen.android.tractivate.TestSupport.dialog;
import static net.sf.obvofen.android.tractivate.TestSupport.finish;
import static net.sf.obvofen.android.tractivate.TestSupport.idle;
import static net.sf.obvofen.android.tractivate.TestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import net.sf.obvofen.android.tractivate.impex.FileProcessor;
import net.sf.obvofen.android.tractivate.impex.NativeExporter;
import net.sf.obvofen.android.tractivate.impex.NativeImportReader;
import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.DataStore;
import net.sf.obvofen.android.tractivate.model.db.Event;
import net.sf.obvofen.android.tractivate.wave.Wave;
import net.sf.obvofen.android.tractivate.wave.WaveReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /** Positions in the main list, which is ordered by name. */
    private static final int ALL_AT_C = 0;
    private static final int HARD_BEAT = 1;

    private MainActivity main;
    private ListView list;
    private DataStore store;
    private File root;

    @Before
    public void setUp() {
        TestSupport.mountStorage();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        list = (ListView) main.findViewById(R.id.mainTrackList);
        // A second DataStore on the same context reads what the activity saved, so tests can check
        // the database directly.
        store = new DataStore(main);
        root = Environment.getExternalStorageDirectory();
    }

    private long trackId(int position) {
        return store.getTracks().get(position).getId();
    }

    /** Chooses Export in the track's context menu and picks the format in the dialog. */
    private void chooseExport(int position, int format) {
        main.onContextItemSelected(contextItem(R.id.mainContextExport, list, position));
        // The export dialog's custom view holds the format radio buttons; checking one before OK
        // selects the format.
        View layout = shadowOf(dialog()).getView();
        ((RadioButton) layout.findViewById(format)).setChecked(true);
        clickOk(dialog());
    }

    /** Runs the export screen's export with the name it offers and waits for it. */
    private File export(String extension) {
        TrackExportActivity export = startNext(main);
        String name = ((EditText) export.findViewById(R.id.trackExportName)).getText().toString();
        export.findViewById(R.id.trackExportButton).performClick();
        finish("File Export Thread");
        assertEquals(main.getString(R.string.trackExportMessageSuccess),
                shadowOf(dialog()).getMessage().toString());
        // The offered name is used unchanged with the extension appended, so the file is looked up
        // in the storage root.
        return new File(root, name + extension);
    }

    private File exportWave(boolean mix, boolean stems) {
        chooseExport(HARD_BEAT, R.id.mainExportWaveRadioButton);
        View layout = shadowOf(dialog()).getView();
        ((CheckBox) layout.findViewById(R.id.mainExportStereoMix)).setChecked(mix);
        ((CheckBox) layout.findViewById(R.id.mainExportChannelStems)).setChecked(stems);
        clickOk(dialog());
        return export(".wav");
    }

    @Test
    public void nativeExportWritesATraFileThatImportsBackToAnEqualTrack() throws Exception {
        chooseExport(HARD_BEAT, R.id.mainExportNativeRadioButton);
        File file = export(".tra");
        assertEquals(new File(root, "Hard Beat.tra"), file);

        // Reads the file back with the native parser, apart from the database, so any field the
        // exporter drops shows up as a mismatch.
        NativeImportReader reader = new NativeImportReader(new ArrayList<String>());
        reader.readFile(new FileInputStream(file));
        assertFalse(reader.haveError());
        assertEquals("Hard Beat", reader.getTrack().getName());
        assertEquals(128, reader.getTrack().getTempo());
        // Channels are compared in list order, each flattened by describe so a failure shows every
        // field side by side.
        List<Channel> channels = store.getChannelList(trackId(HARD_BEAT));
        assertEquals(channels.size(), reader.getChannels().size());
        for (int i = 0; i < channels.size(); i++) {
            assertEquals(describe(channels.get(i)), describe(reader.getChannels().get(i)));
        }
        // Events are compared as sorted strings, so their order in the file does not matter.
        assertEquals(describe(store.getEventList(trackId(HARD_BEAT))), describe(reader.getEvents()));
    }

    @Test
    public void nativeExportReportsAWriteErrorAsAFailure() {
        final List<Integer> messages = new ArrayList<>();
        // The callback records the what value of every message delivered on the main looper; idle
        // then runs the queue.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
        // /dev/full is a Linux device on which every write fails for lack of space, so opening
        // succeeds but writing fails.
        new NativeExporter(handler, store).processFile("/dev/full", trackId(HARD_BEAT));
        idle();
        // Only the last message must be the failure; an empty list fails the test with an
        // exception.
        assertEquals(FileProcessor.MSG_PROCESS_FAILED, (int) messages.get(messages.size() - 1));
    }

    private static String describe(Channel c) {
        return c.getNumber() + "|" + c.getName() + "|" + c.getPath() + "|" + c.getLevel() + "|"
                + c.getPan() + "|" + c.getPitch() + "|" + c.isMonophonic() + "|" + c.getAccentLevel();
    }

    private static List<String> describe(List<Event> events) {
        List<String> result = new ArrayList<>();
        for (Event e : events) {
            // Parts and step events carry different fields, so each kind is flattened its own way.
            result.add(e.isPart() ? "part|" + e.getPartId() + "|" + e.isLocked()
                    : e.getPartId() + "|" + e.getStep() + "|" + e.getChannel() + "|"
                    + e.isPanOverride() + "|" + e.getPan() + "|" + e.isPitchOverride() + "|"
                    + e.getPitch() + "|" + e.getAccent());
        }
        // Sorting makes two lists equal whenever they hold the same events in any order.
        Collections.sort(result);
        return result;
    }

    @Test
    public void midiExportWritesATempoTrackAndOneTrackPerUsedChannel() throws Exception {
        // A name whose encoding takes more bytes than it has characters.
        Channel piano = store.getChannelList(trackId(ALL_AT_C)).get(3);
        assertEquals("Piano C4", piano.getName());
        // Piano Ç4 has 8 characters but 9 UTF-8 bytes, so a length taken from the character count
        // would come out one short.
        piano.setName("Piano Ç4");
        store.saveChannel(piano);
        chooseExport(ALL_AT_C, R.id.mainExportMidiRadioButton);
        File file = export(".mid");
        Sequence sequence = MidiSystem.getSequence(file);

        // At 480 ticks per quarter note, step 8 lands on tick 960, 120 ticks per step.
        assertEquals(480, sequence.getResolution());
        Track[] tracks = sequence.getTracks();
        // The tempo track and the five channels the demo uses.
        assertEquals(6, tracks.length);
        byte[] tempo = findMeta(tracks[0], 0x51);
        // Set Tempo (meta 0x51) stores microseconds per quarter note as three big-endian bytes, so
        // a tempo of 110 gives 60000000 / 110 = 545454.
        assertEquals(60000000 / 110, ((tempo[0] & 0xFF) << 16) | ((tempo[1] & 0xFF) << 8) | (tempo[2] & 0xFF));
        // Meta type 0x03 is the track name; decoding it as UTF-8 checks that all of the name's
        // bytes were written and counted.
        assertEquals("Piano Ç4", new String(findMeta(tracks[4], 0x03), StandardCharsets.UTF_8));
        // Every track chunk ends with its end-of-track event, the file's last one included.
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        assertEquals("ff2f00", String.format("%02x%02x%02x", bytes[bytes.length - 3],
                bytes[bytes.length - 2], bytes[bytes.length - 1]));

        // Piano C4: step 0 at the channel's pitch, step 8 with its pitch override of 7.
        assertEquals("[0:60:100, 960:67:100]", noteOns(tracks[4]).toString());
        // Lead 1: pitch 5, accent level 50, so only the accented note keeps velocity 100.
        assertEquals("[1920:65:100, 2640:65:66, 3360:65:66]", noteOns(tracks[5]).toString());
    }

    /**
     * Returns the data of the first meta event of the given type, failing the test if the track
     * has none.
     */
    private static byte[] findMeta(Track track, int type) {
        for (int i = 0; i < track.size(); i++) {
            if (track.get(i).getMessage() instanceof MetaMessage
                    && ((MetaMessage) track.get(i).getMessage()).getType() == type) {
                return ((MetaMessage) track.get(i).getMessage()).getData();
            }
        }
        throw new AssertionError("no meta event " + type);
    }

    private static List<String> noteOns(Track track) {
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < track.size(); i++) {
            MidiEvent event = track.get(i);
            if (event.getMessage() instanceof ShortMessage) {
                ShortMessage message = (ShortMessage) event.getMessage();
                // A note-on with velocity 0 is a note-off in MIDI, so only positive velocities
                // count; entries read tick:note:velocity.
                if (message.getCommand() == ShortMessage.NOTE_ON && message.getData2() > 0) {
                    notes.add(event.getTick() + ":" + message.getData1() + ":" + message.getData2());
                }
            }
        }
        return notes;
    }

    @Test
    public void waveExportWritesTheStereoMixAndAMonoStemPerLoadedChannel() throws Exception {
        // Ticks both the mix and the stems, so one export writes Hard Beat.wav and the per-channel
        // files.
        File mixFile = exportWave(true, true);
        // Integer division gives 661500 / 128 = 5167; the frame counts below are multiples of this
        // truncated value.
        int stepFrames = 661500 / 128;

        Wave mix = WaveReader.read(mixFile);
        assertEquals(2, mix.getChannelCount());
        assertEquals(44100, mix.getSampleRate());
        assertEquals(16, mix.getSampleBitSize());
        // 32 steps at 5167 frames each: 2 * 16 * 5167 = 165344 frames.
        assertEquals(2 * 16 * stepFrames, mix.getFrameCount());

        // Hard Beat loads six channels, so six stems; the snare (channel 2) plays its sound
        // unscaled from step 4 on.
        for (int channel = 1; channel <= 8; channel++) {
            // Stems are named after the track with _ch and the channel number; channels 7 and 8
            // get no file.
            assertEquals(channel <= 6, new File(root, "Hard Beat_ch" + channel + ".wav").exists());
        }
        Wave stem = WaveReader.read(new File(root, "Hard Beat_ch2.wav"));
        assertEquals(1, stem.getChannelCount());
        assertEquals(2 * 16 * stepFrames, stem.getFrameCount());
        Wave snare = WaveReader.read(main.getResources().openRawResourceFd(R.raw.tr909sn1));
        for (int i = 0; i < snare.getSampleCount(); i++) {
            // Every stem sample from the start of step 4 must match the raw snare resource to
            // within 1e-4.
            assertEquals(snare.getSample(i), stem.getSample(4 * stepFrames + i), 1e-4f);
        }
        // The frame just before step 4 must be exact silence, so nothing sounds early.
        assertEquals(0f, stem.getSample(4 * stepFrames - 1), 0f);
    }

    @Test
    public void waveStemsAreStereoWhenThePreferenceSaysNotMono() throws Exception {
        // commit writes the preference synchronously, unlike apply, so the value is in place
        // before the export reads it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("prefsStemExport", false).commit();
        exportWave(false, true);
        assertFalse(new File(root, "Hard Beat.wav").exists());
        assertEquals(2, WaveReader.read(new File(root, "Hard Beat_ch1.wav")).getChannelCount());
    }

    @Test
    public void waveExportWithNothingTickedExportsNothing() {
        chooseExport(HARD_BEAT, R.id.mainExportWaveRadioButton);
        ((CheckBox) shadowOf(dialog()).getView().findViewById(R.id.mainExportStereoMix)).setChecked(false);
        clickOk(dialog());
        // No export screen is started, so nothing is written.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Opens the import screen from the main menu, picks the file and confirms. */
    private void importFile(File file) {
        shadowOf(main).clickMenuItem(R.id.mainMenuImport);
        TrackImportActivity importer = startNext(main);
        // Selects the written file in the import screen's list; the following OK confirms the
        // import.
        TestSupport.pickFile((ListView) importer.findViewById(R.id.trackImportList), file);
        clickOk(dialog());
        finish("File Import Thread");
    }

    /**
     * Copies the stream to the storage root in 4096-byte chunks and returns the new file; the
     * stream passed in is not closed here.
     */
    private File writeFile(String name, InputStream content) throws Exception {
        File file = new File(root, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = content.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    @Test
    public void importAddsTheTrackUnderAUniqueName() throws Exception {
        // The imported name collides with the existing Hard Beat, so the import takes Hard Beat
        // (2).
        importFile(writeFile("beat.tra", main.getResources().openRawResource(R.raw.demohardbeat)));
        assertEquals(main.getString(R.string.trackImportMessageSuccess),
                shadowOf(dialog()).getMessage().toString());
        List<String> names = store.getTrackNames();
        assertTrue(names.toString(), names.contains("Hard Beat (2)"));
        // In name order the new track sorts third, after All at C and Hard Beat.
        long id = store.getTracks().get(2).getId();
        assertEquals(describe(store.getEventList(trackId(HARD_BEAT))), describe(store.getEventList(id)));
    }

    @Test
    public void importOfAMalformedFileShowsTheFailure() throws Exception {
        // A one-line file the reader rejects.
        importFile(writeFile("bad.tra", new java.io.ByteArrayInputStream("TRK|Bad\n".getBytes())));
        assertEquals(main.getString(R.string.trackImportMessageUnknownFailure),
                shadowOf(dialog()).getMessage().toString());
        // The failed import leaves the two demo tracks and adds none.
        assertEquals(2, store.getTracks().size());
    }
}

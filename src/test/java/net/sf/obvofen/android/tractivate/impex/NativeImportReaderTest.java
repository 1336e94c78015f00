/*
 * Feeds text in the pipe-separated native export format to NativeImportReader and checks the
 * track, channel list and event list it builds. It also checks the range and field-count checks
 * that set haveError, and the renaming of a track whose name is already taken. Every test goes
 * through read(), which builds a reader over the taken names and calls readFile on a UTF-8 byte
 * stream before the getters are inspected.
 */
package net.sf.obvofen.android.tractivate.impex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.Event;

public class NativeImportReaderTest {

	private static NativeImportReader read(String text, String... takenNames) {
		// The names are wrapped in a new ArrayList so the reader gets a growable list of its own
		// rather than the fixed-size view Arrays.asList returns.
		NativeImportReader reader = new NativeImportReader(new ArrayList<>(Arrays.asList(takenNames)));
		reader.readFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		return reader;
	}

	/** A line as NativeExporter writes it. */
	private static String line(String format, Object... args) {
		// Locale.US keeps floats such as 0.8 written with a dot, the separator the reader's lines
		// are expected to hold.
		return String.format(Locale.US, format, args) + "\n";
	}

	private static String describe(Channel c) {
		// All checked fields are flattened into one string so a failing assertion shows every
		// field at once.
		return String.format(Locale.US, "%d %s %s level %.2f pan %.2f pitch %d mono %b accent %d",
				c.getNumber(), c.getName(), c.getPath(), c.getLevel(), c.getPan(), c.getPitch(),
				c.isMonophonic(), c.getAccentLevel());
	}

	private static String describe(Event e) {
		// Part markers carry only an id and a locked flag, so nothing else is compared for them.
		if (e.isPart()) return String.format("part %d locked %b", e.getPartId(), e.isLocked());
		return String.format(Locale.US, "%d/%d/ch%d pan %.2f %b pitch %d %b accent %b",
				e.getPartId(), e.getStep(), e.getChannel(), e.getPan(), e.isPanOverride(),
				e.getPitch(), e.isPitchOverride(), e.getAccent());
	}

	@Test
	public void wellFormedFileGivesTrackChannelsPaddedToEightAndEventsWithOverrideMarkers() {
		// The leading "#" line and the unknown XYZ tag are expected to be skipped without error.
		// Channels 3 and 5 land at list positions 0 and 1 in file order and keep their own
		// numbers. A missing accent field reads as 0 or false. Pan 9.9 and pitch 99 mean "no
		// override" and give pan 0.50 and pitch 0, and so do 5 and 50, the lowest such markers.
		NativeImportReader r = read("# exported by hand\n"
				+ line(Constants.EXPORT_NATIVE_TRK, "Beat", 140)
				+ line(Constants.EXPORT_NATIVE_CHN, 3, "Kick", "/sd/kick.wav", 0.8f, 0.25f, -2, 1, 50)
				+ "CHN|5|Snare|/sd/snare.wav|0.7|1|12|0\n" // no accent field
				+ "XYZ|unknown|tag\n"
				+ line(Constants.EXPORT_NATIVE_EVN, 0, 1)
				+ line(Constants.EXPORT_NATIVE_EVE, 0, 4, 3, 9.9f, 99, 1) // exporter's "no override"
				+ "EVE|0|15|5|0.2|-3\n" // overrides, no accent field
				+ "EVE|0|7|3|5|50|0\n" // lowest "no override" markers
				+ line(Constants.EXPORT_NATIVE_EVN, 1, 0));

		assertFalse(r.haveError());
		assertEquals("Beat", r.getTrack().getName());
		assertEquals(140, r.getTrack().getTempo());

		ArrayList<Channel> channels = r.getChannels();
		// Two channels read plus six padding entries, each with an empty path and numbered by its
		// list position (2 to 7).
		assertEquals(8, channels.size());
		assertEquals("3 Kick /sd/kick.wav level 0.80 pan 0.25 pitch -2 mono true accent 50",
				describe(channels.get(0)));
		assertEquals("5 Snare /sd/snare.wav level 0.70 pan 1.00 pitch 12 mono false accent 0",
				describe(channels.get(1)));
		for (int i = 2; i < 8; i++) {
			assertEquals("padding is numbered by list position", i, channels.get(i).getNumber());
			assertTrue(channels.get(i).isPathEmpty());
		}

		ArrayList<Event> events = r.getEvents();
		assertEquals(5, events.size());
		assertEquals("part 0 locked true", describe(events.get(0)));
		assertEquals("0/4/ch3 pan 0.50 false pitch 0 false accent true", describe(events.get(1)));
		assertEquals("0/15/ch5 pan 0.20 true pitch -3 true accent false", describe(events.get(2)));
		assertEquals("0/7/ch3 pan 0.50 false pitch 0 false accent false", describe(events.get(3)));
		assertEquals("part 1 locked false", describe(events.get(4)));
	}

	@Test
	public void tempoOutside30To300BecomesDefault120() {
		// Both bounds are inclusive: 30 and 300 are kept, while 29 and 301 fall back to 120
		// without raising an error.
		int[][] tempos = { { 29, 120 }, { 30, 30 }, { 300, 300 }, { 301, 120 } };
		for (int[] t : tempos) {
			NativeImportReader r = read("TRK|Beat|" + t[0]);
			assertFalse(r.haveError());
			assertEquals("tempo " + t[0], t[1], r.getTrack().getTempo());
		}
	}

	@Test
	public void takenTrackNameGetsFirstFreeNumberFromTwo() {
		assertEquals("Beat", read("TRK|Beat|120", "Other").getTrack().getName());
		// "Beat" is taken, so it becomes "Beat (2)"; when that is taken too, the next free number,
		// 3, is used.
		assertEquals("Beat (2)", read("TRK|Beat|120", "Beat").getTrack().getName());
		assertEquals("Beat (3)", read("TRK|Beat|120", "Beat", "Beat (2)").getTrack().getName());
	}

	@Test
	public void eachInvalidLineSetsHaveError() {
		// These cover wrong field counts, non-numeric fields, and values outside channel 0..7,
		// step 0..15, level and pan 0..1, pitch -12..12, accent 0..100 and non-negative ids. For
		// events, pan 1.1..4.9 and pitch 13..49 fall in the gap between real values and the
		// no-override markers.
		String[] lines = {
				"TRK|Beat", "TRK|Beat|120|1", "TRK|Beat|fast",
				"EVN|0", "EVN|0|1|1", "EVN|-1|0", "EVN|x|0",
				"CHN|0|n|p|0.5|0.5|0",
				"CHN|-1|n|p|0.5|0.5|0|1", "CHN|8|n|p|0.5|0.5|0|1",
				"CHN|0|n|p|-0.1|0.5|0|1", "CHN|0|n|p|1.1|0.5|0|1",
				"CHN|0|n|p|0.5|-0.1|0|1", "CHN|0|n|p|0.5|1.1|0|1",
				"CHN|0|n|p|0.5|0.5|-13|1", "CHN|0|n|p|0.5|0.5|13|1",
				"CHN|0|n|p|0.5|0.5|0|1|-1", "CHN|0|n|p|0.5|0.5|0|1|101",
				"CHN|0|n|p|loud|0.5|0|1",
				"EVE|0|0|0|0.5",
				"EVE|-1|0|0|0.5|0", "EVE|0|-1|0|0.5|0", "EVE|0|16|0|0.5|0",
				"EVE|0|0|-1|0.5|0", "EVE|0|0|8|0.5|0",
				"EVE|0|0|0|-0.1|0", "EVE|0|0|0|1.1|0", "EVE|0|0|0|4.9|0",
				"EVE|0|0|0|0.5|-13", "EVE|0|0|0|0.5|13", "EVE|0|0|0|0.5|49",
				"EVE|0|0|0|0.5|0|yes",
		};
		for (String line : lines) {
			// A valid TRK line comes first so the line under test is the only thing that can set
			// the error.
			assertTrue(line, read("TRK|Beat|120\n" + line).haveError());
		}
	}

	@Test
	public void valuesOnTheBordersPassValidation() {
		String[] lines = {
				"EVN|0|1", "EVN|99|0",
				"CHN|0|n|p|0|0|-12|1|0", "CHN|7|n|p|1|1|12|0|100",
				"EVE|0|0|0|0|-12|1", "EVE|99|15|7|1|12",
		};
		for (String line : lines) {
			assertFalse(line, read("TRK|Beat|120\n" + line).haveError());
		}
	}
}

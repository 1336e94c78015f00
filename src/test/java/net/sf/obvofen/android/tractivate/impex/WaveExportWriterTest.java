/*
 * Writes a stereo 16-bit signal through WaveExportWriter with several appendFrames calls between
 * open and close. It then reads the file back with WaveReader to check that the format fields and
 * samples survive.
 */
package net.sf.obvofen.android.tractivate.impex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.obvofen.android.tractivate.wave.Wave;
import net.sf.obvofen.android.tractivate.wave.WaveReader;

public class WaveExportWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void framesAppendedInSeveralCallsReadBackAsOneWave() throws Exception {
		int frames = 3000; // 12000 bytes of 16-bit stereo: the 4096-byte buffer fills twice
		float[] data = new float[2 * frames];
		for (int i = 0; i < data.length; i++) data[i] = (float) Math.sin(i * 0.37);
		// Full-scale 1 and -1 make sure both ends of the 16-bit conversion are exercised.
		data[0] = 1f;
		data[1] = -1f;

		File file = tmp.newFile("mix.wav");
		WaveExportWriter writer = new WaveExportWriter(2, 44100, 16, frames, file);
		writer.open();
		// 3000 frames go as four 700-frame slices and a final 200-frame one, so the last call is
		// shorter than the rest.
		for (int from = 0; from < frames; from += 700) {
			int n = Math.min(700, frames - from);
			writer.appendFrames(Arrays.copyOfRange(data, 2 * from, 2 * (from + n)), n);
		}
		writer.close();

		Wave wave = WaveReader.read(file);
		assertEquals(2, wave.getChannelCount());
		assertEquals(44100, wave.getSampleRate());
		assertEquals(16, wave.getSampleBitSize());
		// The tolerance is one 16-bit step, 1/32767, plus a little slack for float rounding.
		assertArrayEquals(data, wave.getSamples(), 1.0001f / 32767);
	}
}

/*
 * Checks that Wave turns interleaved multichannel samples into mono by averaging each frame, and
 * that copying a wave with no samples keeps zero samples.
 */
package net.sf.obvofen.android.tractivate.wave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WaveTest {

	@Test
	public void convertToMonoAveragesTheTwoChannels() {
		Wave wave = new Wave(2);
		// Three stereo frames, so the first averages to (0.2 + 0.4) / 2 = 0.3.
		wave.setSamples(new float[] { 0.2f, 0.4f, -1f, -0.5f, 0.9f, 0.9f });
		wave.convertToMono();
		assertEquals(1, wave.getChannelCount());
		assertEquals(2, wave.getFrameByteSize());
		assertArrayEquals(new float[] { 0.3f, -0.75f, 0.9f }, wave.getSamples(), 1e-6f);

		Wave threeChannels = new Wave(3);
		// Two three-channel frames, so (0.3 + 0.6 + 0.9) / 3 = 0.6 and (-0.3 + 0 + 0) / 3 = -0.1.
		threeChannels.setSamples(new float[] { 0.3f, 0.6f, 0.9f, -0.3f, 0f, 0f });
		threeChannels.convertToMono();
		assertArrayEquals(new float[] { 0.6f, -0.1f }, threeChannels.getSamples(), 1e-6f);
	}

	@Test
	public void copyOfAWaveWithoutSamplesHasNone() {
		assertEquals(0, new Wave(new Wave(1)).getSampleCount());
	}
}

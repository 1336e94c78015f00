package net.sf.obvofen.android.tractivate.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ResampleTest {

	private static Wave sine441() {
		float[] s = new float[44100];
		for (int i = 0; i < s.length; i++) s[i] = (float) Math.sin(2 * Math.PI * 441 * i / 44100.0);
		Wave wave = new Wave(1);
		wave.setSamples(s);
		return wave;
	}

	/** Frequency from the zero crossings, and peak, over the middle half. */
	private static void assertSine(String what, float[] s, int count, double frequency) {
		assertEquals(what + " count", count, s.length);
		int from = s.length / 4, to = 3 * s.length / 4;
		int crossings = 0;
		float peak = 0;
		for (int i = from; i < to; i++) {
			if ((s[i] < 0) != (s[i + 1] < 0)) crossings++;
			peak = Math.max(peak, Math.abs(s[i]));
		}
		assertEquals(what + " frequency", frequency, crossings * 44100.0 / (2.0 * (to - from)), frequency * 0.01);
		assertEquals(what + " amplitude", 1.0, peak, 0.03);
	}

	@Test
	public void convertPitchByAnOctaveHalvesOrDoublesSamplesAndFrequency() {
		for (boolean highQuality : new boolean[] { false, true }) {
			Wave up = sine441();
			up.convertPitch(12, highQuality);
			assertSine("+12 hq=" + highQuality, up.getSamples(), 22050, 882);
			Wave down = sine441();
			down.convertPitch(-12, highQuality);
			assertSine("-12 hq=" + highQuality, down.getSamples(), 88200, 220.5);
		}
	}

	@Test
	public void factorOutsideTheRangeIsRefused() {
		float[] in = new float[100], out = new float[400];
		Resample resample = new Resample(false, 0.5, 2.0);
		assertThrows(IllegalArgumentException.class, () -> resample.process(3.0, in, 0, 100, true, out, 0, 300));
		assertThrows(IllegalArgumentException.class, () -> resample.process(0.25, in, 0, 100, true, out, 0, 25));
	}
}

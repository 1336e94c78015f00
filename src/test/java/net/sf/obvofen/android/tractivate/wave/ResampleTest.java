/*
 * Checks Wave.convertPitch in both quality modes, using one-second sines as input. An octave shift
 * must halve or double the sample count, scale the frequency without a time shift, and remove a
 * tone that would exceed the new Nyquist frequency. It also checks that Resample.process refuses
 * factors outside the range it was built with.
 */
package net.sf.obvofen.android.tractivate.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ResampleTest {

	/** One second of a unit sine, 16-bit mono 44.1 kHz. */
	private static Wave sine(double frequency) {
		// 44100 samples at 44.1 kHz make exactly one second.
		float[] s = new float[44100];
		for (int i = 0; i < s.length; i++) s[i] = (float) Math.sin(2 * Math.PI * frequency * i / 44100);
		Wave wave = new Wave(1);
		wave.setSamples(s);
		return wave;
	}

	/** Frequency from the zero crossings over the middle half; there the samples also follow a
	 * unit sine of that frequency that starts with the wave (amplitude ~1, no time shift). */
	private static void assertSine(String what, float[] s, int count, double frequency) {
		assertEquals(what + " count", count, s.length);
		int from = s.length / 4, to = 3 * s.length / 4;
		int crossings = 0;
		for (int i = from; i < to; i++) {
			if ((s[i] < 0) != (s[i + 1] < 0)) crossings++;
		}
		// Two zero crossings per cycle: for 441 Hz the middle half covers 0.25 s and about 220
		// crossings, and 220 × 44100 / 22050 = 440, within the 1% tolerance.
		assertEquals(what + " frequency", frequency, crossings * 44100.0 / (2.0 * (to - from)), frequency * 0.01);
		for (int i = from; i < to; i++) {
			assertEquals(what + " sample " + i, Math.sin(2 * Math.PI * frequency * i / 44100), s[i], 0.005);
		}
	}

	@Test
	public void convertPitchByAnOctaveHalvesOrDoublesSamplesAndFrequency() {
		for (boolean highQuality : new boolean[] { false, true }) {
			Wave up = sine(441);
			up.convertPitch(12, highQuality);
			// +12 semitones takes 441 Hz to 882 Hz at the same 44.1 kHz rate, leaving 22050
			// samples; -12 gives 220.5 Hz and 88200 samples.
			assertSine("+12 hq=" + highQuality, up.getSamples(), 22050, 882);
			Wave down = sine(441);
			down.convertPitch(-12, highQuality);
			assertSine("-12 hq=" + highQuality, down.getSamples(), 88200, 220.5);
		}
	}

	@Test
	public void pitchUpRemovesToneAboveTheNewNyquistInsteadOfAliasingIt() {
		for (boolean highQuality : new boolean[] { false, true }) {
			Wave wave = sine(15000); // 30 kHz after +12, above 22.05 kHz
			wave.convertPitch(12, highQuality);
			float[] s = wave.getSamples();
			// Within 0.01 of zero means the 15 kHz tone is removed rather than folded back as a
			// lower tone.
			for (int i = s.length / 4; i < 3 * s.length / 4; i++) assertEquals("hq=" + highQuality, 0, s[i], 0.01);
		}
	}

	@Test
	public void factorOutsideTheRangeIsRefused() {
		float[] in = new float[100], out = new float[400];
		Resample resample = new Resample(false, 0.5, 2.0);
		// The output counts, 300 and 25, match 100 input samples times each factor, so only the
		// factor, outside 0.5 to 2.0, can cause the exception.
		assertThrows(IllegalArgumentException.class, () -> resample.process(3.0, in, 0, 100, true, out, 0, 300));
		assertThrows(IllegalArgumentException.class, () -> resample.process(0.25, in, 0, 100, true, out, 0, 25));
	}
}

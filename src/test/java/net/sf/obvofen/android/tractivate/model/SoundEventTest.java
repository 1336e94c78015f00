/*
 * Checks how SoundEvent derives mix and stem levels from a channel's level, pan and accent level
 * and from an event's accent and pan override. It also checks how copySamples and fadeOut move
 * through a Wave's samples across several calls, and when the event reports itself exhausted.
 */
package net.sf.obvofen.android.tractivate.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.Event;
import net.sf.obvofen.android.tractivate.wave.Wave;

public class SoundEventTest {

	private static final float D = 1e-5f;

	private static Channel channel(float level, float pan, int accentLevel) {
		Channel channel = new Channel(0, 3);
		channel.setLevel(level);
		channel.setPan(pan);
		channel.setAccentLevel(accentLevel);
		return channel;
	}

	private static Event event(boolean accent) {
		Event event = new Event(0, 0, 0, 3);
		event.setAccent(accent);
		return event;
	}

	private static SoundEvent sound(Channel channel, Event event, float... samples) {
		Wave wave = new Wave(1);
		// With no samples given, the wave gets a single 0.5 sample so it is never empty.
		wave.setSamples(samples.length == 0 ? new float[] { 0.5f } : samples);
		return new SoundEvent(channel, event, wave);
	}

	private static float left(float pan) {
		// The expected values follow a constant-power pan: pan 0 gives left 1 and right 0, pan 1
		// the reverse, and pan 0.5 gives about 0.707 on each side.
		return (float) Math.cos(pan * Math.PI / 2);
	}

	private static float right(float pan) {
		return (float) Math.sin(pan * Math.PI / 2);
	}

	@Test
	public void mixLevelsArePanTimesPlaybackLevelAccentedForAccentedEvents() {
		Channel channel = channel(0.8f, 0.25f, 50);
		SoundEvent plain = sound(channel, event(false));
		// With no accent, each side is the pan gain times the channel level of 0.8.
		assertEquals(left(0.25f) * 0.8f, plain.getLeftMixLevel(), D);
		assertEquals(right(0.25f) * 0.8f, plain.getRightMixLevel(), D);

		Event panned = event(true);
		panned.setPanOverride(true);
		panned.setPan(1f);
		SoundEvent accented = sound(channel, panned);
		assertEquals("event pan override wins", 0f, accented.getLeftMixLevel(), D);
		// Pan is overridden to 1, so right is 1 times 0.8 raised by the 50% accent: 0.8 × 1.5 =
		// 1.2.
		assertEquals(1.2f, accented.getRightMixLevel(), D);
	}

	@Test
	public void stemLevelLowersOnlyUnaccentedEventsOfAccentedChannel() {
		Channel accentChannel = channel(0.8f, 0.25f, 100);
		SoundEvent unaccented = sound(accentChannel, event(false));
		// With accent level 100, an unaccented event gets stem level 0.5, and the channel level of
		// 0.8 plays no part in it.
		assertEquals(0.5f, unaccented.getMonoStemLevel(), D);
		// The side stem levels are the pan gains times that mono stem level.
		assertEquals(left(0.25f) * 0.5f, unaccented.getLeftStemLevel(), D);
		assertEquals(right(0.25f) * 0.5f, unaccented.getRightStemLevel(), D);
		// Accented events, and every event on a channel with accent level 0, keep a stem level of
		// exactly 1.
		assertEquals(1f, sound(accentChannel, event(true)).getMonoStemLevel(), 0f);
		assertEquals(1f, sound(channel(0.8f, 0.25f, 0), event(false)).getMonoStemLevel(), 0f);
	}

	@Test
	public void copySamplesContinuesFromOffsetAndMarksExhaustedAtEnd() {
		// Ten samples read through a six-slot buffer: the first call fills it, and the second
		// copies the remaining four and leaves the last two slots alone.
		SoundEvent sound = sound(channel(1f, 0.5f, 0), event(false), 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
		float[] buffer = new float[6];
		sound.copySamples(buffer, 6);
		assertArrayEquals(new float[] { 1, 2, 3, 4, 5, 6 }, buffer, 0f);
		assertFalse(sound.isExhausted());
		Arrays.fill(buffer, -1);
		sound.copySamples(buffer, 6);
		assertArrayEquals(new float[] { 7, 8, 9, 10, -1, -1 }, buffer, 0f);
		assertTrue(sound.isExhausted());
	}

	@Test
	public void fadeOutWritesHundredSampleRampOfCurrentSampleThenExhausts() {
		float[] samples = new float[300];
		for (int i = 0; i < samples.length; i++) samples[i] = i / 300f;
		SoundEvent sound = sound(channel(1f, 0.5f, 0), event(false), samples);
		// Fifty samples are consumed first, so the fade starts from samples[50] rather than from
		// the start of the wave.
		sound.copySamples(new float[50], 50);
		sound.fadeOut();

		float[] shortBuffer = new float[99];
		Arrays.fill(shortBuffer, -1);
		// A buffer shorter than the 100-sample ramp gets nothing written and the event stays
		// unexhausted.
		sound.copySamples(shortBuffer, 99);
		for (float value : shortBuffer) assertEquals("short buffer untouched", -1f, value, 0f);
		assertFalse(sound.isExhausted());

		float[] buffer = new float[128];
		Arrays.fill(buffer, -1);
		sound.copySamples(buffer, 128);
		// The ramp holds samples[50] (50/300, about 0.1667) and scales it by (100 - i)/100, from
		// full at i = 0 down to about 0.00167 at i = 99.
		for (int i = 0; i < 100; i++) assertEquals("ramp " + i, samples[50] * (100 - i) / 100f, buffer[i], D);
		assertEquals("nothing after the ramp", -1f, buffer[100], 0f);
		assertTrue(sound.isExhausted());
	}
}

package net.sf.obvofen.android.tractivate.model.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChannelTest {

	@Test
	public void shiftPlayStateCyclesPlayMuteSoloPlay() {
		Channel channel = new Channel(0, 0);
		int[] expected = { Channel.STATE_MUTE, Channel.STATE_SOLO, Channel.STATE_PLAY };
		for (int state : expected) {
			channel.shiftPlayState();
			assertEquals(state, channel.getPlayState());
		}
	}

	@Test
	public void playbackLevelIsZeroWhenInactiveAndAccentRaisesItByPercent() {
		Channel channel = new Channel(0, 0);
		channel.setLevel(0.6f);
		assertEquals("no accent", 0.6f, channel.getPlaybackLevelAccented(), 1e-6f);
		channel.setAccentLevel(50);
		assertEquals(0.6f, channel.getPlaybackLevel(), 1e-6f);
		assertEquals(0.9f, channel.getPlaybackLevelAccented(), 1e-6f);
		channel.setActive(false);
		assertEquals(0f, channel.getPlaybackLevel(), 0f);
		assertEquals(0f, channel.getPlaybackLevelAccented(), 0f);
	}
}

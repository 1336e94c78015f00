/*
 * Unit checks on Channel: the play-state cycle, building a channel from a database cursor, and how
 * the playback level responds to the accent level and the active flag.
 */
package net.sf.obvofen.android.tractivate.model.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.MatrixCursor;

import org.junit.Test;

public class ChannelTest {

	@Test
	public void shiftPlayStateCyclesPlayMuteSoloPlay() {
		Channel channel = new Channel(0, 0);
		// Three shifts run MUTE, SOLO, then back to PLAY, so a new channel starts in PLAY.
		int[] expected = { Channel.STATE_MUTE, Channel.STATE_SOLO, Channel.STATE_PLAY };
		for (int state : expected) {
			channel.shiftPlayState();
			assertEquals(state, channel.getPlayState());
		}
	}

	@Test
	public void channelReadFromACursorStartsWithItsSoundNotLoaded() {
		// Columns are named by Channel's own constants, and each value in the row sits in the same
		// position as its column.
		MatrixCursor cursor = new MatrixCursor(new String[] { Channel._ID, Channel.TRACK, Channel.NUMBER,
				Channel.NAME, Channel.PATH, Channel.LEVEL, Channel.PAN, Channel.PITCH, Channel.MONOPHONIC,
				Channel.PLAY_STATE, Channel.ACCENT_LEVEL });
		cursor.addRow(new Object[] { 1, 1, 0, "Kick", "@kick", 0.7f, 0.5f, 0, 1, 0, 0 });
		// A cursor starts before its first row, so it must be moved onto the row before Channel
		// reads it.
		cursor.moveToFirst();
		assertFalse(new Channel(cursor).isSoundLoaded());
	}

	@Test
	public void playbackLevelIsZeroWhenInactiveAndAccentRaisesItByPercent() {
		Channel channel = new Channel(0, 0);
		channel.setLevel(0.6f);
		// With accent level 0, the accented level equals the plain level.
		assertEquals("no accent", 0.6f, channel.getPlaybackLevelAccented(), 1e-6f);
		channel.setAccentLevel(50);
		assertEquals(0.6f, channel.getPlaybackLevel(), 1e-6f);
		// Accent level 50 raises 0.6 by half: 0.6 × 1.5 = 0.9.
		assertEquals(0.9f, channel.getPlaybackLevelAccented(), 1e-6f);
		// An inactive channel gives 0 for both the plain and the accented level, whatever its
		// level and accent.
		channel.setActive(false);
		assertEquals(0f, channel.getPlaybackLevel(), 0f);
		assertEquals(0f, channel.getPlaybackLevelAccented(), 0f);
	}
}

/*
 * Collects MIDI events for one track chunk and turns each absolute tick into a delta from the
 * event appended before it. Events have to be appended in non-decreasing tick order, and endTrack
 * should be called last. writeToFile then emits MTrk, the summed data size and the events.
 */
package net.sf.obvofen.android.tractivate.midi;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import net.sf.obvofen.android.tractivate.midi.event.MidiEvent;
import net.sf.obvofen.android.tractivate.midi.event.NoteOnOff;
import net.sf.obvofen.android.tractivate.midi.event.TrackEnd;

public class MidiTrack {
	
	private static final byte[] MTrk = { (byte)'M', (byte)'T', (byte)'r', (byte)'k' };
	
	private ArrayList<MidiEvent> mEvents;
	
	private MidiEvent mPreviousEvent;
	
	public MidiTrack() {
		mEvents = new ArrayList<MidiEvent>();
	}
	
	/**
	 * Note-off is appended immediately after note-on. A later note that starts before this note's
	 * end would therefore get a negative delta.
	 */
	public void appendNote(int channel, int note, int velocity, long start, long length) {
		appendMidiEvent(new NoteOnOff(start, true, channel, note, velocity));
		appendMidiEvent(new NoteOnOff(start + length, false, channel, note, 0));
	}
	
	public void appendMidiEvent(MidiEvent e) {
		
		// The first event's delta is its absolute tick. For example, ticks 0, 480 and 960 give
		// deltas 0, 480 and 480.
		if(mPreviousEvent == null)
			e.setDelta(e.getTick());
		else
			e.setDelta(e.getTick() - mPreviousEvent.getTick());
		
		mEvents.add(e);
		mPreviousEvent = e;
	}
	
	public void endTrack() {
		long tick = 0;
		// The end marker goes one tick after the last event, or at tick 0 for an empty track.
		if(mPreviousEvent != null)
			tick = mPreviousEvent.getTick() + 1;
		
		TrackEnd endEvent = new TrackEnd(tick);
		appendMidiEvent(endEvent);
	}
	
	public void writeToFile(OutputStream out) throws IOException {
		// The chunk length is the sum of the events' data sizes and is written before the event
		// bytes.
		int size = 0;
		for(MidiEvent e: mEvents)
			size += e.getDataSize();
		out.write(MTrk);
		out.write(MidiFile.intToByteArray(size, 4));
		
		for(MidiEvent e: mEvents)
			e.write(out);
	}
	
}

/*
 * Writes a Standard MIDI File: an MThd header followed by each MidiTrack's chunk, in the order the
 * tracks were added. intToByteArray provides the big-endian fields that MidiTrack also uses.
 */
package net.sf.obvofen.android.tractivate.midi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MidiFile {
	
	private static final byte[] MThd = { (byte)'M', (byte)'T', (byte)'h', (byte)'d' };
	
	private ArrayList<MidiTrack> mTracks;
	
	public MidiFile() {
		mTracks = new ArrayList<MidiTrack>();
	}
	
	public void addTrack(MidiTrack t) {
		mTracks.add(t);
	}
	
	public void writeToFile(File f) throws FileNotFoundException, IOException {
		// Format 0 for a single track (or none), format 1 for several tracks. The division is 480
		// ticks per quarter note.
		int type = (mTracks.size() > 1)? 1: 0;
		int trackCount = mTracks.size();
		int division = 480;
		
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(f);
			
			fos.write(MThd);
			
			// The header body is always 6 bytes long: format, track count and division, 2 bytes
			// each.
			fos.write(intToByteArray(6, 4));
			fos.write(intToByteArray(type, 2));
			fos.write(intToByteArray(trackCount, 2));
			fos.write(intToByteArray(division, 2));
			
			for(MidiTrack t: mTracks)
				t.writeToFile(fos);
			
			fos.flush();
			
		}finally{
			if(fos != null)
				fos.close();
		}
	}
	
	/**
	 * Big-endian, with the low byte stored last. For example, 480 with size 2 gives {0x01, 0xE0}.
	 * The loop stops once the value reaches 0, and the leading bytes keep their zero from
	 * allocation.
	 */
	public static byte[] intToByteArray(int value, int size) {
		byte[] buffer = new byte[size];
		
		for(int i = 0; i < size; ++i) {
			buffer[size - 1 - i] = (byte)(value & 0xff);
			value >>= 8;
			if(value == 0)
				break;
		}
		
		return buffer;
	}
	
}

/*
 * Builds a MIDI file from one stored track: processFile loads the track, its channel list and its
 * part list into fields, then exportMidi writes a tempo track followed by one note track per
 * channel that has at least one event. Progress goes to the handler as one started message sized
 * to the channel count, one update per channel, then completed, cancelled or failed. The loaded
 * fields are shared by exportMidi and its helpers, so processFile must fill them first.
 */
package net.sf.obvofen.android.tractivate.impex;

import android.os.Handler;

import java.io.File;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.midi.MidiFile;
import net.sf.obvofen.android.tractivate.midi.MidiTrack;
import net.sf.obvofen.android.tractivate.midi.event.Tempo;
import net.sf.obvofen.android.tractivate.midi.event.TimeSignature;
import net.sf.obvofen.android.tractivate.midi.event.TrackName;
import net.sf.obvofen.android.tractivate.model.ChannelList;
import net.sf.obvofen.android.tractivate.model.Part;
import net.sf.obvofen.android.tractivate.model.PartList;
import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.DataStore;
import net.sf.obvofen.android.tractivate.model.db.Event;
import net.sf.obvofen.android.tractivate.model.db.Track;

/**
 * A class to export the events to a MIDI file.
 */
public class MidiExporter extends FileProcessor {
	
	private PartList mParts;
	
	private ChannelList mChannels;
	
	private Track mTrack;

	/**
	 * Constructs a new <code>MidiExporter</code>.
	 * 
	 * @param	updateHandler	A handler to receive messages from file processing. May be <code>null</code>.
	 * @param	dataStore		The data store for track data.
	 */
	public MidiExporter(Handler updateHandler, DataStore dataStore) {
		super(updateHandler, dataStore);
	}

	/**
	 * Process a file.
	 * 
	 * @param	filePath	Full path to the file to be processed.
	 * @param	trackId		Track ID to get / export the track details.
	 */
	@Override
	public void processFile(String filePath, long trackId) {
		try {
			// The three loads must finish before exportMidi runs, since it and getChannelTrack
			// read these fields.
			mTrack = mDataStore.getTrack(trackId);
			mChannels = mDataStore.getChannelList(trackId);
			mParts = mDataStore.getPartList(trackId);
			File exportFile = new File(filePath);
	        // The task count equals the channel count because exportMidi sends exactly one update
	        // per channel loop pass.
	        sendStartedMessage(Constants.CHANNEL_COUNT);
	        if (exportMidi(exportFile)) {
	        	sendCompletedMessage();
	        } else {
	        	// A false result means the cancel flag was seen; any file at the target path is
	        	// deleted before reporting cancellation.
	        	if (exportFile.exists()) {
	        		exportFile.delete();
	        	}
	        	sendCancelledMessage();
	        }
		} catch (Exception ex) {
			// Any exception, from the data store or from writing, becomes a failed message
			// carrying its text; nothing is rethrown.
			sendFailedMessage(ex.getMessage());
		}
	}
	
	private boolean exportMidi(File exportFile) throws Exception {
		int midiTempo = mTrack.getTempo();

		MidiFile midiFile = new MidiFile();
		
		// The tempo track is always added first, so channel tracks follow it in the file.
		midiFile.addTrack(getTempoTrack(midiTempo));
		
		for (int i = 0; i < Constants.CHANNEL_COUNT; i++) {
			// Cancellation is checked before each channel and again before writing, so a cancelled
			// export never reaches writeToFile.
			if (mCancelProcess) {
				return false;
			}
			MidiTrack track = getChannelTrack(mParts, mChannels.get(i));
			// Channels with no events yield null and are left out, so the file can hold fewer
			// tracks than channels.
			if (track != null) {
				midiFile.addTrack(track);
			}
			sendUpdatedMessage();
		}

		if (mCancelProcess) {
			return false;
		} else {
			midiFile.writeToFile(exportFile);
			return true;
		}
	}

	private MidiTrack getTempoTrack(int midiTempo) {
		MidiTrack tempoTrack = new MidiTrack();

		tempoTrack.appendMidiEvent(new TimeSignature(4, 4));
		tempoTrack.appendMidiEvent(new Tempo(midiTempo));
		tempoTrack.endTrack();

		return tempoTrack;
	}

	/**
	 * Returns a note track for one channel across all parts, or null when no part has an event on
	 * that channel.
	 */
	private MidiTrack getChannelTrack(PartList parts, Channel channel) {
		MidiTrack track = new MidiTrack();
		boolean foundNote = false;
		int normalVelocity = Constants.DEFAULT_VELOCITY, accentVelocity = Constants.DEFAULT_VELOCITY;
		int accentLevel = channel.getAccentLevel();
		if (accentLevel > 0) {
			// Accented notes keep the default velocity and normal notes are scaled down: accent
			// level 50 gives 100 / 1.5 = 66, level 100 gives 50.
			normalVelocity = (int) (100f / (1 + accentLevel / 100f));
		}

		track.appendMidiEvent(new TrackName(channel.getName()));

		for (Part part : parts) {
			for (int i = 0; i < Constants.STEP_COUNT; i++) {
				Event event = part.getEvent(i, channel.getNumber());
				if (event != null) {
					foundNote = true;
					int partNumber = part.getPartId();
					int pitch;
					if (event.isPitchOverride()) {
						pitch = event.getPitch();
					} else {
						pitch = channel.getPitch();
					}
					int velocity = normalVelocity;
					if (event.getAccent()) {
						velocity = accentVelocity;
					}
					// Each step lasts 120 ticks and parts follow each other; part 2, step 3 starts
					// at (2 * STEP_COUNT + 3) * 120.
					int positionInPPQ = (partNumber * Constants.STEP_COUNT + i) * 120;
					// Pitch is an offset from note 60; every note uses MIDI channel 0 and a length
					// of one step.
					track.appendNote(0, 60 + pitch, velocity, positionInPPQ, 120L);
				}
			}
		}
		track.endTrack();
		
		if (!foundNote) {
			track = null;
		}
		return track;
	}

}

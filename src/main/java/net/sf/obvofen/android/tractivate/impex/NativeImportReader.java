/*
 * Parses lines of the native text format into a track, a channel list and an event list. readFile
 * reads line by line and sends each record to a create method by its first token; every create
 * method and validator sets one shared error flag on bad data, which stops reading after the
 * current line. Callers must call readFile before checking haveError and then taking the results.
 * When reading succeeds, the channel list is padded with default channels up to the channel count.
 */
package net.sf.obvofen.android.tractivate.impex;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.Event;
import net.sf.obvofen.android.tractivate.model.db.Track;

/**
 * A class to parse the lines of a native application format file.
 */
public class NativeImportReader {
	
	/**
	 * Existing track names, consulted only by makeNameUnique.
	 */
	private ArrayList<String> mTrackNames;
	
	private Track mTrack;

	private ArrayList<Channel> mChannels;
	
	private ArrayList<Event> mEvents;
	
	/**
	 * Set by any parse or validation failure and never cleared; readFile leaves its loop once it
	 * is true.
	 */
	private boolean mHaveError;

	/**
	 * Constructs a new <code>NativeImportReader</code>.
	 * 
	 * @param	trackNames	List of names, to ensure an unused unique track name.
	 */
	public NativeImportReader(ArrayList<String> trackNames) {
		mTrackNames = trackNames;
		mChannels = new ArrayList<Channel>();
		mEvents = new ArrayList<Event>();
	}
	
	/**
	 * @return		<code>true</code> if an error was found in the file
	 * 				data, otherwise <code>false</code>.
	 */
	public boolean haveError() {
		return mHaveError;
	}
	
	/**
	 * @return		The parsed track data.
	 */
	public Track getTrack() {
		return mTrack;
	}
	
	/**
	 * @return		The parsed array of channel data.
	 */
	public ArrayList<Channel> getChannels() {
		return mChannels;
	}
	
	/**
	 * @return		The parsed array of event data.
	 */
	public ArrayList<Event> getEvents() {
		return mEvents;
	}
	
	/**
	 * Reads lines from a file and splits into tokens. Each token is then
	 * used to construct model objects: track, channels and events.
	 * 
	 * @param	inputStream	Input stream of the file to open.
	 */
	public void readFile(InputStream inputStream) {
		BufferedReader reader = null;
		String line;
		String[] tokens;
		
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));
			while (true) {
				line = reader.readLine();
				if (line == null) break;
				line = line.trim();
				if (line.length() == 0) continue;
				if (line.startsWith("#")) continue;
				// Fields are separated by "|"; records with an unknown first token are ignored
				// without error.
				tokens = line.split("\\|");
				if (tokens.length != 0) {
					if (tokens[0].trim().equalsIgnoreCase("EVE")) {
						createPlayEvent(tokens);
					} else if (tokens[0].trim().equalsIgnoreCase("EVN")) {
						createPartEvent(tokens);
					} else if (tokens[0].trim().equalsIgnoreCase("CHN")) {
						createChannel(tokens);
					} else if (tokens[0].trim().equalsIgnoreCase("TRK")) {
						createTrack(tokens);
					}
					if (mHaveError) break;
				}
			}
		} catch (Exception ex) {
			mHaveError = true;
		} finally {
			try {
				// Closing failures also count as errors.
				reader.close();
			} catch (Exception ignored) {
				mHaveError = true;
			}
		}

		// Fill in channels if we need to ...
		if (!mHaveError) {
			// Padding goes by list size, not by which numbers are present: with 3 parsed channels
			// it adds channels numbered 3 up to CHANNEL_COUNT-1.
			if (mChannels.size() < Constants.CHANNEL_COUNT) {
				for (int i = mChannels.size(); i < Constants.CHANNEL_COUNT; i++) {
					mChannels.add(new Channel(0, i));
				}
			}
		}
	}
	
	private void createTrack(String[] tokens) {
		// A track record needs exactly 3 fields; an out-of-range tempo is replaced by the default
		// rather than raising an error. A later TRK line replaces an earlier one.
		if (tokens.length != 3) {
			mHaveError = true;
			return;
		}
		try {
			int tempo = Integer.parseInt(tokens[2].trim());
			if (tempo < Constants.MIN_TEMPO || tempo > Constants.MAX_TEMPO) tempo = Constants.DEFAULT_TEMPO;
			mTrack = new Track(makeNameUnique(tokens[1].trim()), tempo);
		} catch (NumberFormatException nfe) {
			mHaveError = true;
		}
	}
	
	private void createChannel(String[] tokens) {
		// At least 8 fields are required; a ninth field, when present, is the accent level,
		// otherwise 0.
		if (tokens.length < 8) {
			mHaveError = true;
			return;
		}
		try {
			int ch = Integer.parseInt(tokens[1].trim());
			String name = tokens[2].trim();
			String path = tokens[3].trim();
			float level = Float.parseFloat(tokens[4].trim());
			float pan = Float.parseFloat(tokens[5].trim());
			int pitch = Integer.parseInt(tokens[6].trim());
			boolean monophonic = Integer.parseInt(tokens[7].trim()) != 0;
			int accentLevel = 0;
			if (tokens.length > 8) {
				accentLevel = Integer.parseInt(tokens[8].trim());
			}
			// Discard if we have invalid channel no
			if (validateChannelNumber(ch) && validateLevel(level) &&
					validateChannelPan(pan) && validateChannelPitch(pitch) &&
					validateChannelAccent(accentLevel)) {
				Channel channel = new Channel(0, ch);
				channel.setName(name);
				channel.setPath(path);
				channel.setLevel(level);
				channel.setPan(pan);
				channel.setPitch(pitch);
				channel.setAccentLevel(accentLevel);
				channel.setMonophonic(monophonic);
	            mChannels.add(channel);
			}
		} catch (NumberFormatException nfe) {
			mHaveError = true;
		}
	}
	
	private void createPartEvent(String[] tokens) {
		if (tokens.length != 3) {
			mHaveError = true;
			return;
		}
		try {
			int partNum = Integer.parseInt(tokens[1].trim());
			boolean partLock = Integer.parseInt(tokens[2].trim()) != 0;
			if (validatePartNumber(partNum)) {
				// A part record becomes a part event holding the lock flag, kept in the same list
				// as play events.
				Event event = new Event(0, partNum, partLock);
				mEvents.add(event);
			}
		} catch (NumberFormatException nfe) {
			mHaveError = true;
		}
	}
	
	private void createPlayEvent(String[] tokens) {
		if (tokens.length < 6) {
			mHaveError = true;
			return;
		}
		try {
			int partNum = Integer.parseInt(tokens[1].trim());
			int partStep = Integer.parseInt(tokens[2].trim());
			int channelNum = Integer.parseInt(tokens[3].trim());
			float pan = Float.parseFloat(tokens[4].trim());
			int pitch = Integer.parseInt(tokens[5].trim());
			boolean accent = false;
			if (tokens.length > 6)
				accent = Integer.parseInt(tokens[6].trim()) != 0;
			if (validatePartNumber(partNum) && validatePartStep(partStep) &&
					validateChannelNumber(channelNum) && validateEventPan(pan) &&
					validateEventPitch(pitch)) {
				Event event = new Event(0, partNum, partStep, channelNum);
				// Pan 5 or more and pitch 50 or more mean no override, so "EVE|1|4|2|9.9|99|1"
				// gives part 1, step 4, channel 2 with default pan, pitch 0 without override, and
				// accent on.
				boolean panOverride = (pan < 5.0f);
				if (!panOverride) pan = Constants.DEFAULT_PAN;
				boolean pitchOverride = (pitch < 50);
				if (!pitchOverride) pitch = 0;
				event.setPan(pan);
				event.setPanOverride(panOverride);
				event.setPitch(pitch);
				event.setPitchOverride(pitchOverride);
				event.setAccent(accent);
				mEvents.add(event);
			}
		} catch (NumberFormatException nfe) {
			mHaveError = true;
		}
	}

	// Returns new name such as SName (n), where n starts at 2
	// Gives up after 100 and returns original specified name
	private String makeNameUnique(String name) {
		// Tries suffixes 2 through 100 in order: if "Beat" and "Beat (2)" exist, returns "Beat
		// (3)"; if every suffix is taken, returns the name unchanged.
		if (mTrackNames.contains(name)) {
			int count = 1;
			String newName;
			while (count < 100) {
				count++;
				newName = String.format(Locale.US, "%s (%d)", name, count);
				if (mTrackNames.contains(newName)) continue;
				return newName;
			}
		}
		return name;
	}

	private boolean validateChannelNumber(int ch) {
		if (ch < 0 || ch >= Constants.CHANNEL_COUNT) {
			mHaveError = true;
			return false;
		}
		return true;
	}

	private boolean validateChannelPan(float pan) {
		if (pan < 0 || pan > 1) {
			mHaveError = true;
			return false;
		}
		return true;
	}

	private boolean validateChannelPitch(int pitch) {
		if (pitch < -12 || pitch > 12) {
			mHaveError = true;
			return false;
		}
		return true;
	}

	private boolean validateChannelAccent(int level) {
		if (level < 0 || level > 100) {
			mHaveError = true;
			return false;
		}
		return true;
	}

	/**
	 * Only the lower bound is checked; part numbers have no upper limit here.
	 */
	private boolean validatePartNumber(int partNum) {
		if (partNum < 0) {
			mHaveError = true;
			return false;
		}
		return true;
	}
	
	private boolean validatePartStep(int partStep) {
		if (partStep < 0 || partStep >= Constants.STEP_COUNT) {
			mHaveError = true;
			return false;
		}
		return true;
	}

	private boolean validateEventPitch(int pitch) {
		// Accepts the no-override range of 50 and above, or an override between -12 and 12; for
		// example 20 fails.
		if ((pitch >= 50) || (pitch >= -12 && pitch <= 12)) return true;
		mHaveError = true;
		return false;
	}

	private boolean validateEventPan(float pan) {
		// Accepts the no-override range of 5 and above, or an override from 0 to 1; for example
		// 3.0 fails.
		if ((pan >= 5) || !(pan < 0 || pan > 1)) return true;
		mHaveError = true;
		return false;
	}


	private boolean validateLevel(float level) {
		if (level < 0 || level > 1) {
			mHaveError = true;
			return false;
		}
		return true;
	}

}

package net.sf.obvofen.android.tractivate.impex;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.model.ChannelList;
import net.sf.obvofen.android.tractivate.model.Part;
import net.sf.obvofen.android.tractivate.model.PartList;
import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.DataStore;
import net.sf.obvofen.android.tractivate.model.db.Event;
import net.sf.obvofen.android.tractivate.model.db.Track;

/**
 * A class to export the data from a track in native application format.
 * The format, with the optional override values, is as follows:
 * <ul>
 * <li>EVE|part|step|channel|pan|pitch[|accent] (optional accent - yes 1, no 0)</li>
 * <li>EVN|number|locked (yes 1, no 0)</li>
 * <li>CHN|number|name|sampleRef|level|pan|pitch|monophonic(yes 1, no 0)[|accent]</li>
 * <li>TRK|name|bpm</li>
 * </ul>
 */
public class NativeExporter extends FileProcessor {

	private Track track;
	
	private ChannelList channels;

	private PartList parts;
	
	/**
	 * Constructs a new <code>NativeExporter</code>.
	 * 
	 * @param	updateHandler	A handler to receive messages from file processing. May be <code>null</code>.
	 * @param	dataStore		The data store for track data.
	 */
	public NativeExporter(Handler updateHandler, DataStore dataStore) {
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
			track = mDataStore.getTrack(trackId);
			channels = mDataStore.getChannelList(trackId);
			parts = mDataStore.getPartList(trackId);
			File exportFile = new File(filePath);
	        // This announces one update per part, matching the sendUpdatedMessage call at the end
	        // of each part loop.
	        sendStartedMessage(parts.size());
	        if (exportNative(exportFile)) {
	        	sendCompletedMessage();
	        } else {
	        	if (exportFile.exists()) {
	        		exportFile.delete();
	        	}
	        	sendCancelledMessage();
	        }
		} catch (Exception ex) {
			sendFailedMessage(ex.getMessage());
		}
	}
	
	private boolean exportNative(File exportFile) throws Exception {
		PrintWriter pw = null;

		try {
			pw = new PrintWriter(exportFile);
			
			// Locale.US keeps '.' as the decimal point in %f, which is what Float.parseFloat
			// expects when the file is imported again.
			pw.println(String.format(Locale.US, "TRK|%s|%d",
					track.getName(), track.getTempo()));
			
			for (Channel ch : channels) {
				// Returning from inside the try still runs finally, so the writer is closed before
				// processFile deletes the partial file.
				if (mCancelProcess) return false;
				pw.println(String.format(Locale.US, "CHN|%d|%s|%s|%f|%f|%d|%d|%d",
						ch.getNumber(), ch.getName(), ch.getPath(),
						ch.getLevel(), ch.getPan(), ch.getPitch(),
						ch.isMonophonic() ? 1 : 0, ch.getAccentLevel()));
			}

			// Each EVN line is followed by the EVE lines of that part.
			for (Part part : parts) {
				pw.println(String.format(Locale.US, "EVN|%d|%d",
						part.getPartId(), part.isLocked() ? 1 : 0));
				for (int ch = 0; ch < Constants.CHANNEL_COUNT; ch++) {
					for (int step = 0; step < Constants.STEP_COUNT; step++) {
						if (mCancelProcess) return false;
						Event ev = part.getEvent(step, ch);
						if (ev != null) {
							// 99 and 9.9 mark "no override". On import, a pitch of 50 or more and
							// a pan of 5 or more are read back as non-overridden values.
							int pitch = 99;
							if (ev.isPitchOverride()) pitch = ev.getPitch();
							float pan = 9.9f;
							if (ev.isPanOverride()) pan = ev.getPan();
							pw.println(String.format(Locale.US, "EVE|%d|%d|%d|%f|%d|%d",
									part.getPartId(), step, ch, pan, pitch, ev.getAccent() ? 1 : 0));
						}
					}
				}
				sendUpdatedMessage();
			}

			// PrintWriter keeps write errors to itself; checkError flushes and reports them.
			if (pw.checkError()) throw new IOException("write error: " + exportFile.getName());
			return true;
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

}

package net.sf.obvofen.android.tractivate.impex;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import net.sf.obvofen.android.tractivate.model.db.DataStore;

/**
 * A class to import data from a file produced earlier in native application
 * format.
 */
public class NativeImporter extends FileProcessor {

	/**
	 * Constructs a new <code>NativeImporter</code>.
	 * 
	 * @param	updateHandler	A handler to receive messages from file processing. May be <code>null</code>.
	 * @param	dataStore		The data store for track data.
	 */
	public NativeImporter(Handler updateHandler, DataStore dataStore) {
		super(updateHandler, dataStore);
	}
	
	/**
	 * Process a file.
	 * 
	 * @param	file	File to be processed.
	 */
	public void processFile(File file) {
        // This method overloads processFile(String, long) instead of overriding it, so that
        // inherited method does nothing here.
        sendStartedMessage(3);
        try {
        	ArrayList<String> names = mDataStore.getTrackNames();
    		sendUpdatedMessage();
        	NativeImportReader reader = new NativeImportReader(names);
        	// readFile closes the stream in all cases.
        	reader.readFile(new FileInputStream(file));
    		if (reader.haveError()) {
    			// A parse error carries no text, so the receiver gets a null obj.
    			sendFailedMessage(null);
    			return;
    		} else if (!mCancelProcess) {
        		mDataStore.importTrack(reader.getTrack(), reader.getChannels(), reader.getEvents());
    			sendCompletedMessage();
    		} else {
        		sendCancelledMessage();
    		}
        } catch (Exception ex) {
        	sendFailedMessage(ex.getMessage());
        }
	}

}

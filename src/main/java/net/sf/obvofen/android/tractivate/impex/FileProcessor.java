package net.sf.obvofen.android.tractivate.impex;

import android.os.Handler;
import android.os.Message;

import net.sf.obvofen.android.tractivate.model.db.DataStore;

/**
 * Abstract base class for all long running file processing, such as
 * import and export.
 */
public abstract class FileProcessor {
	
	/**
	 * Process has started.
	 */
	public static final int MSG_PROCESS_STARTED = 0;
	
	/**
	 * Process has updated progress.
	 */
	public static final int MSG_PROCESS_UPDATED = 1;
	
	/**
	 * Process has completed successfully.
	 */
	public static final int MSG_PROCESS_COMPLETED = 2;
	
	/**
	 * Process has been cancelled.
	 */
	public static final int MSG_PROCESS_CANCELLED = 3;
	
	/**
	 * Process has completed in an error state.
	 */
	public static final int MSG_PROCESS_FAILED = 4;

	/**
	 * The data store used to hold the track data.
	 */
	protected DataStore mDataStore;
	
	/**
	 * A handler to receive messages from file process tasks.
	 */
	protected Handler mUpdateHandler;
	
	/**
	 * Boolean flag set to cancel a process. Processes should regularly check
	 * this flag and terminate when it is set.
	 */
	protected boolean mCancelProcess;
	
	/**
	 * Constructs a new <code>FileProcessor</code>.
	 * 
	 * @param	updateHandler	A handler to receive messages from file processing. May be <code>null</code>.
	 * @param	dataStore		The data store for track data.
	 */
	public FileProcessor(Handler updateHandler, DataStore dataStore) {
		mDataStore = dataStore;
		mUpdateHandler = updateHandler;
	}
	
	/**
	 * Process a file.
	 * 
	 * @param	filePath	Full path to the file to be processed.
	 * @param	trackId		Track ID to get / export the track details.
	 */
	public void processFile(String filePath, long trackId) {
	}
	
	/**
	 * Cancels a file processing task. Will set the internal flag to cause
	 * the task to abort.
	 */
	public void cancel() {
		// This only sets a flag. Each subclass polls it at its own points, so a running task stops
		// at its next check, not at once.
		mCancelProcess = true;
	}
	
	/**
	 * arg1 carries the number of MSG_PROCESS_UPDATED messages the task intends to send, so a
	 * receiver can size a progress bar from it.
	 */
	protected void sendStartedMessage(int taskCount) {
		// Every send method checks for a null handler, so processing works without a receiver.
		if (mUpdateHandler != null) {
			Message msg = new Message();
			msg.what = MSG_PROCESS_STARTED;
			msg.arg1 = taskCount;
			mUpdateHandler.sendMessage(msg);
		}
	}
	
	protected void sendUpdatedMessage() {
		if (mUpdateHandler != null) {
			mUpdateHandler.sendEmptyMessage(MSG_PROCESS_UPDATED);
		}
	}
	
	protected void sendCompletedMessage() {
		if (mUpdateHandler != null) {
			mUpdateHandler.sendEmptyMessage(MSG_PROCESS_COMPLETED);
		}
	}
	
	protected void sendCancelledMessage() {
		if (mUpdateHandler != null) {
			mUpdateHandler.sendEmptyMessage(MSG_PROCESS_CANCELLED);
		}
	}

	/**
	 * obj may be null, because an exception's message can be null and NativeImporter sends null
	 * for parse errors.
	 */
	protected void sendFailedMessage(String message) {
		if (mUpdateHandler != null) {
			Message msg = new Message();
			msg.what = MSG_PROCESS_FAILED;
			msg.obj = message;
			mUpdateHandler.sendMessage(msg);
		}
	}

}

/*
 * Base activity for browsing external storage one directory at a time, with directories first and
 * a ".." entry for going up, plus per-entry actions in a context menu. onCreate sets the start
 * directory and listeners. onResume and every confirmed action call updateListView, which refills
 * the shared mFileList behind the adapter. The item-click and context-menu handlers both look
 * entries up in that list by item id. Tapping a directory or ".." changes mFileRoot, and tapping a
 * file calls selectFile, an empty hook for subclasses.
 */
package net.sf.obvofen.android.tractivate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.sf.obvofen.android.tractivate.model.FilePickerAdapter;
import net.sf.obvofen.android.tractivate.view.DirectoryListView;
import net.sf.obvofen.android.tractivate.view.DirectoryListViewUpdateListener;

/**
 * A file picker activity.
 */
public abstract class FilePickerActivity extends Activity {
	
	// Saved state keys
	private final static String KEY_FILE_ROOT = "KEY_FILE_ROOT";
	
	// File types
	private final static int FILE_TYPE_PARENT = 0;
	private final static int FILE_TYPE_DIRECTORY = 1;
	private final static int FILE_TYPE_FILE = 2;
	
	// Options
	protected boolean mEnablePlay;
	/**
	 * These two flags only gate the play and share context-menu items. The constructor sets both
	 * to true, and subclasses may clear them.
	 */
	protected boolean mEnableShare;

	// View elements
	private int mViewLayoutId;
	/**
	 * Resource IDs given by the subclass constructor; they are resolved once in onCreate.
	 */
	private int mListViewId;
	private int mInfoViewId;
	protected ListView mFileListView;
	protected TextView mFileInfoView;
	protected FilePickerAdapter mFileListAdapter;
	
	// Technical elements
	protected File mFileRoot;
	/**
	 * Backs the adapter directly, so its order is the displayed order, with ".." at index 0
	 * whenever the current directory has a parent.
	 */
	protected ArrayList<File> mFileList;
	/**
	 * Taken from getFileNameFilter once in onCreate, so an override decides which entries every
	 * later listing shows.
	 */
	protected FilenameFilter mFileListFilter;

	/**
	 * Creates a file picker activity.
	 */
	public FilePickerActivity(int viewLayout, int listViewId, int infoViewId) {
		this.mViewLayoutId = viewLayout;
		this.mListViewId = listViewId;
		this.mInfoViewId = infoViewId;
		mEnablePlay = true;
		mEnableShare = true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the storage check, so the screen has content even when the
        // activity is about to finish.
        setContentView(mViewLayoutId);
        
        // Check storage access
        if (!Utils.haveExternalStorage()) {
        	// Without external storage the activity ends here, and none of the views, lists or
        	// listeners below are set up.
        	finish();
        }
        else {
        	// Initialize views
        	mFileListView = (ListView) findViewById(mListViewId);
        	mFileInfoView = (TextView) findViewById(mInfoViewId);
        	
        	// Initialize
        	mFileRoot = Environment.getExternalStorageDirectory();
            // Browsing starts at the external storage root; saved state below may replace this.
            mFileList = new ArrayList<File>();
            mFileListFilter = getFileNameFilter();
            
        	// Add listeners
            mFileListView.setOnItemClickListener(
            		new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The item id is cast and used as an index into mFileList, so the
							// adapter's ids must equal list positions.
							File file = mFileList.get((int) id);
							int fileType = getFileType(file);
							if (fileType == FILE_TYPE_PARENT) {
								// getParentFile is null at the filesystem root, and then the tap
								// does nothing.
								File parentDir = mFileRoot.getParentFile();
								if (parentDir != null) {
									mFileRoot = parentDir;
									updateListView();
								}
							}
							else if (fileType == FILE_TYPE_DIRECTORY) {
								// The child is rebuilt from mFileRoot and the entry's name rather
								// than taken from the list entry itself.
								mFileRoot = new File(mFileRoot, file.getName());
								updateListView();
							}
							else {
								selectFile(file);
							}
						}
            		});
            
            // Restore state
            if (savedInstanceState != null) {
            	String rootPath = savedInstanceState.getString(KEY_FILE_ROOT);
            	File fileRoot = new File(rootPath);
            	// A saved path is used only if it still exists; otherwise browsing stays at the
            	// storage root.
            	if (fileRoot.exists()) {
            		mFileRoot = fileRoot;
            	}
            }
            
            // Add context menu
            registerForContextMenu(mFileListView);
        }
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here shows the first listing after onCreate and picks up changes made while
		// the activity was in the background.
		updateListView();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved as an absolute path and read back in onCreate under the same key.
		outState.putString(KEY_FILE_ROOT, mFileRoot.getAbsolutePath());
	}
	
	/**
	 * Returns a file filter.
	 * @return The file filter
	 */
	protected FilenameFilter getFileNameFilter() {
		// Accepts readable directories and readable files whose name ends in .wav, .mid or .tra in
		// any case. For example, "Song.WAV" passes and "notes.txt" does not. Unreadable entries of
		// either kind are hidden.
		return new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				File file = new File(dir, filename);
				if (!file.canRead()) {
					return false;
				}
				if (file.isDirectory()) {
					return true;
				}
				else {
					return haveFileContentType(file);
				}
			}
		};
	}

	/**
	 * Updates the view of this activity.
	 */
	protected void updateListView() {
        // Clearing and refilling the same list object keeps the adapter bound to it, so no new
        // adapter is needed.
        mFileList.clear();
        File[] files = mFileRoot.listFiles(mFileListFilter);
        // listFiles returns null when the directory is gone or can't be listed
        if (files != null) {
        	for (File file : files) {
        		mFileList.add(file);
        	}
        }
        Collections.sort(mFileList, new FilePickerAdapter.NameOrderComparator());
        // Collections.sort is stable, so this second pass moves directories ahead while keeping
        // the name order from the first pass within each group.
        Collections.sort(mFileList, new FilePickerAdapter.DirectoryFirstComparator());
        if (mFileRoot.getParent() != null) {
        	// The ".." entry is a bare relative File, recognised later only by its name, and is
        	// left out at the root.
        	mFileList.add(0, new File(".."));
        }
        // The adapter is created on the first refresh only; later refreshes just notify it that
        // mFileList has changed.
        if (mFileListAdapter == null) {
        	mFileListAdapter = new FilePickerAdapter(this, R.layout.filepicker_list, mFileList);
        	mFileListView.setAdapter(mFileListAdapter);
        }
        else {
        	mFileListAdapter.notifyDataSetChanged();
        }
        updateInfoView();
	}
	
	/**
	 * Updates the information view.
	 */
	protected void updateInfoView() {
		mFileInfoView.setText(mFileRoot.getAbsolutePath());
	}

	/**
	 * Handles a file selection.
	 * @param file The selected file
	 */
	protected void selectFile(File file) {
		// Override
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Initialize
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Same index rule as the click handler: info.id is used as a position in mFileList.
		File file = mFileList.get((int) info.id);
		
		// Create menu
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.filepicker_list_context, menu);
		
		// Initialize menu
		MenuItem playItem = menu.findItem(R.id.filePickerContextPlay);
		MenuItem shareItem = menu.findItem(R.id.filePickerContextShare);
		MenuItem renameItem = menu.findItem(R.id.filePickerContextRename);
		MenuItem deleteItem = menu.findItem(R.id.filePickerContextDelete);
		MenuItem moveItem = menu.findItem(R.id.filePickerContextMove);
		MenuItem copyItem = menu.findItem(R.id.filePickerContextCopy);
		MenuItem createItem = menu.findItem(R.id.filePickerContextCreate);
		// The ".." entry hides every action shown here except create. A directory keeps rename,
		// delete and create. A file hides create. Items not touched here keep the visibility set
		// in the menu resource.
		int fileType = getFileType(file);
		if (fileType == FILE_TYPE_PARENT) {
			menu.setHeaderTitle(R.string.filePickerContextTitleDirectory);
			playItem.setVisible(false);
			shareItem.setVisible(false);
			renameItem.setVisible(false);
			deleteItem.setVisible(false);
			moveItem.setVisible(false);
			copyItem.setVisible(false);
		}
		else if (fileType == FILE_TYPE_DIRECTORY) {
			menu.setHeaderTitle(R.string.filePickerContextTitleDirectory);
			playItem.setVisible(false);
			shareItem.setVisible(false);
			moveItem.setVisible(false);
			copyItem.setVisible(false);
		}
		else {
			menu.setHeaderTitle(R.string.filePickerContextTitleFile);
			// Play needs all three: the flag set, a .wav name and at least one activity that can
			// view audio.
			playItem.setVisible(mEnablePlay && canPlayFile(file) && playIntentIsAvailable(file));
			// Share appears only for the three known extensions, so getFileContentType then never
			// needs its text/plain fallback for an unknown file.
			shareItem.setVisible(mEnableShare && haveFileContentType(file));
			createItem.setVisible(false);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		File file = mFileList.get((int) info.id);
		// Each action gets the entry at the pressed position. The method returns true for any item
		// id, including ones not listed.
		switch (item.getItemId()) {
		case R.id.filePickerContextPlay:
			playFile(file);
			break;
		case R.id.filePickerContextShare:
			shareFile(file);
			break;
		case R.id.filePickerContextCreate:
			createDirectory();
			break;
		case R.id.filePickerContextRename:
			renameFile(file);
			break;
		case R.id.filePickerContextDelete:
			deleteFile(file);
			break;
		case R.id.filePickerContextMove:
			moveFile(file);
			break;
		case R.id.filePickerContextCopy:
			copyFile(file);
			break;
		}
		return true;
	}

	/**
	 * Plays a file.
	 * @param file The file
	 */
	protected void playFile(File file) {
		// Reached from the menu only after playIntentIsAvailable has found a handler for the same
		// intent.
		startActivity(getPlayIntent(file));
	}
	
	/**
	 * Shares a file.
	 * @param file The file
	 */
	protected void shareFile(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		// The MIME type comes from the file extension, and the file is passed as a file URI
		// stream.
		intent.setType(getFileContentType(file));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		startActivity(Intent.createChooser(intent, getString(R.string.filePickerShareTitle, file.getName())));
	}
	
	/**
	 * Creates a child directory.
	 */
	protected void createDirectory() {
		// Create edit text
		final EditText input = new EditText(this);
		// A single-line field keeps the name to one line in the dialog.
		input.setSingleLine();
		
		// Initialize layout
		FrameLayout layout = new FrameLayout(this);
		layout.setPadding(10, 5, 10, 5);
		layout.addView(input);
		
		// Build dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.filePickerCreateTitle);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String newName = input.getText().toString().trim();
				File newPath = new File(mFileRoot, newName);
				// mkdirs also creates missing intermediate directories, so a name such as "a/b"
				// makes both levels. It returns false on failure, which shows the error.
				if (!newPath.mkdirs()) {
					showErrorMessage(R.string.filePickerCreateError);
				}
				// The list is refreshed whether or not creation worked.
				updateListView();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.show();
		
		// Add listeners
		final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// The OK button exists only once show() has built the dialog, so it is fetched and
		// disabled afterwards. It stays disabled until the text changes.
		okButton.setEnabled(false);
		input.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}
			public void afterTextChanged(Editable s) {
				String newName = s.toString().trim();
				File newPath = new File(mFileRoot, newName);
				// OK is allowed only for a non-blank trimmed name that does not already exist in
				// the current directory.
				okButton.setEnabled(newName.length() > 0 && !newPath.exists());
			}
		});
	}
	
	/**
	 * Renames a file.
	 * @param file The file
	 */
	protected void renameFile(final File file) {
		// The directory and original extension are captured now. The user edits only the base
		// name, and the extension is appended back on confirm.
		final String selectedFileDir = getFileDirectory(file);
		final String extension = getFileExtension(file);
		
		// Create edit text
		final EditText input = new EditText(this);
		input.setSingleLine();
		// The field starts with the current base name. That path exists, so OK stays disabled
		// until the user types a different name.
		input.setText(getFileNameWithoutExtension(file));
		
		// Initialize layout
		FrameLayout layout = new FrameLayout(this);
		layout.setPadding(10, 5, 10, 5);
		layout.addView(input);
		
		// Build dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.filePickerRenameTitle);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String newName = input.getText().toString().trim();
				// For example, "/sdcard/song.tra" with input "beat" becomes "/sdcard/beat.tra". A
				// directory named "my.dir" likewise keeps ".dir".
				File newPath = new File(selectedFileDir + newName + extension);
				if (!file.renameTo(newPath)) {
					// After a failed rename file still names the old path, so its type
					// picks the file or directory message.
					if (getFileType(file) == FILE_TYPE_FILE) {
						showErrorMessage(R.string.filePickerRenameFileError);
					}
					else {
						showErrorMessage(R.string.filePickerRenameDirectoryError);
					}
				}
				updateListView();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.show();
		
		// Add listeners
		final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setEnabled(false);
		input.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}
			public void afterTextChanged(Editable s) {
				String newName = s.toString().trim();
				File newPath = new File(selectedFileDir + newName + extension);
				// Same rule as for creation: a non-blank name whose full path, extension included,
				// is not taken yet.
				okButton.setEnabled(newName.length() > 0 && !newPath.exists());
			}
		});
	}
	
	/**
	 * Deletes a file (or directory).
	 * @param file The file
	 */
	protected void deleteFile(final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.filePickerDeleteTitle);
		int message = R.string.filePickerDeleteDirectoryMessage;
		// The confirm text names the entry as a directory unless getFileType reports a plain file.
		if (getFileType(file) == FILE_TYPE_FILE) {
			message = R.string.filePickerDeleteFileMessage;
		}
		builder.setMessage(getString(message, file.getName()));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// File.delete returns false for a directory that still has contents, so those
				// deletions show the directory error.
				if (!file.delete()) {
					if (getFileType(file) == FILE_TYPE_FILE) {
						showErrorMessage(R.string.filePickerDeleteFileError);
					}
					else {
						showErrorMessage(R.string.filePickerDeleteDirectoryError);
					}
				}
				// The list is refreshed in both outcomes, so a deleted entry disappears at once.
				updateListView();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Moves a file.
	 * @param file The file
	 */
	protected void moveFile(final File file) {
		// The dialog embeds a second directory browser for picking the target directory; its
		// callbacks drive the message text and the OK state.
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.filepicker_directory_dialog, null);
		final DirectoryListView directoryList = (DirectoryListView) layout.findViewById(R.id.filePickerDirectoryDialogList);
		final TextView directoryInfo = (TextView) layout.findViewById(R.id.filePickerDirectoryDialogInfo);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.filePickerMoveTitle);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				File newPath = new File(directoryList.getDirectory(), file.getName());
				// renameTo returns false on failure, for example across file systems, and the file
				// stays where it was.
				if (!file.renameTo(newPath)) {
					showErrorMessage(R.string.filePickerMoveError);
				}
				updateListView();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.show();
		final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setEnabled(false);
		// The browser starts at the current directory. The listener must be set before
		// updateListView below so the first callbacks fill the message and set OK.
		directoryList.setDirectory(mFileRoot);
		directoryList.setUpdateListener(new DirectoryListViewUpdateListener() {
			public void onUpdateListView(File rootDirectory) {
				directoryInfo.setText(getString(R.string.filePickerMoveMessage, rootDirectory.getAbsolutePath()));
			}
			public void onChangeDirectory(File newDirectory) {
				File newPath = new File(directoryList.getDirectory(), file.getName());
				// The move is allowed only into a writable directory that has no entry with the
				// same name yet. This also blocks the starting directory, where the file itself
				// already exists.
				okButton.setEnabled(!newPath.exists() && newDirectory.canWrite());
			}
		});
		// This first refresh fires the listener callbacks, so the message text and OK state are
		// correct from the start.
		directoryList.updateListView();
	}

	/**
	 * Copies a file.
	 * @param file The file
	 */
	protected void copyFile(final File file) {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.filepicker_directory_dialog, null);
		final DirectoryListView directoryList = (DirectoryListView) layout.findViewById(R.id.filePickerDirectoryDialogList);
		final TextView directoryInfo = (TextView) layout.findViewById(R.id.filePickerDirectoryDialogInfo);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.filePickerCopyTitle);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				File newPath = new File(directoryList.getDirectory(), file.getName());
				// Utils.copyFile reports success as a boolean; false shows the copy error, and the
				// list is refreshed either way.
				if (!Utils.copyFile(file, newPath)) {
					showErrorMessage(R.string.filePickerCopyError);
				}
				updateListView();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.show();
		final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setEnabled(false);
		// Same set-up order and enabling rule as in moveFile.
		directoryList.setDirectory(mFileRoot);
		directoryList.setUpdateListener(new DirectoryListViewUpdateListener() {
			public void onUpdateListView(File rootDirectory) {
				directoryInfo.setText(getString(R.string.filePickerCopyMessage, rootDirectory.getAbsolutePath()));
			}
			public void onChangeDirectory(File newDirectory) {
				File newPath = new File(directoryList.getDirectory(), file.getName());
				okButton.setEnabled(!newPath.exists() && newDirectory.canWrite());
			}
		});
		directoryList.updateListView();
	}

	/**
	 * Shows an error message.
	 * @param message The message
	 */
	protected void showErrorMessage(int message) {
		// Resolves the string resource, then uses the text version, so both versions show the same
		// dialog.
		showErrorMessage(getString(message));
	}
	
	/**
	 * Shows an error message.
	 * @param message The message
	 */
	protected void showErrorMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

	/**
	 * Shows a message.
	 * @param title The title
	 * @param message The message
	 */
	protected void showMessage(int title, int message) {
		// Resolves the message resource; the title stays a resource ID, which the builder accepts
		// directly.
		showMessage(title, getString(message));
	}
	
	/**
	 * Shows a message.
	 * @param title The title
	 * @param message The message
	 */
	protected void showMessage(int title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
	
	/**
	 * Returns a play intent.
	 * @param file The file
	 * @return The intent
	 */
	private Intent getPlayIntent(File file) {
		Intent mediaIntent = new Intent();
		mediaIntent.setAction(Intent.ACTION_VIEW);
		mediaIntent.setDataAndType(Uri.fromFile(file), Constants.CONTENT_TYPE_WAVE);		
		return mediaIntent;
	}

	/**
	 * Returns if an intent to play a file is available.
	 * @param file The file
	 * @return True if available, false otherwise
	 */
	private boolean playIntentIsAvailable(File file) {
		PackageManager pm = getPackageManager();
		// MATCH_DEFAULT_ONLY limits results to activities accepting the default category, which
		// startActivity needs for an implicit intent.
		List<ResolveInfo> list = pm.queryIntentActivities(getPlayIntent(file), PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	/**
	 * Returns if a file can be played.
	 * @param file The file
	 * @return True if playable, false otherwise
	 */
	private boolean canPlayFile(File file) {
		// A fixed locale keeps the lower-casing the same whatever the device language, so ".WAV"
		// always matches.
		String filenameLC = file.getName().toLowerCase(Locale.US);
		return filenameLC.endsWith(Constants.FILE_EXT_WAVE);
	}

	/**
	 * Returns the file type.
	 * @param file The file
     * @return The file type
	 */
	private int getFileType(File file) {
		// The name test comes first because ".." is a relative File, and isDirectory on it would
		// not check the parent of mFileRoot.
		if (file.getName().equals("..")) {
			return FILE_TYPE_PARENT;
		}
		else if (file.isDirectory()) {
			return FILE_TYPE_DIRECTORY;
		}
		else {
			return FILE_TYPE_FILE;
		}
	}

	/**
	 * Returns the file content type.
	 * @param file The file
	 * @return The content type
	 */
	private String getFileContentType(File file) {
		String filenameLC = file.getName().toLowerCase(Locale.US);
		if (filenameLC.endsWith(Constants.FILE_EXT_WAVE)) {
			return Constants.CONTENT_TYPE_WAVE;
		}
		else if (filenameLC.endsWith(Constants.FILE_EXT_MIDI)) {
			return Constants.CONTENT_TYPE_MIDI;
		}
		else {
			return Constants.CONTENT_TYPE_NATIVE;
		}
	}
	
	/**
	 * Returns if a file has a content type.
	 * @param file The file
	 * @return True if the file has a content type, false otherwise
	 */
	private boolean haveFileContentType(File file) {
		String filenameLC = file.getName().toLowerCase(Locale.US);
		// Lower-case suffix match. For example, "Beat.Tra" is true and "beat.tra.bak" is false.
		return filenameLC.endsWith(Constants.FILE_EXT_WAVE) ||
		       filenameLC.endsWith(Constants.FILE_EXT_MIDI) ||
		       filenameLC.endsWith(Constants.FILE_EXT_NATIVE);
	}
	
	/**
	 * Returns the directory of a file.
	 * @param file The file
	 * @return The directory
	 */
	private String getFileDirectory(File file) {
		String path = file.getParent();
		if (path == null) {
			path = "";
		}
		// A trailing separator is always appended, and a file with no parent yields the separator
		// alone.
		return path + File.separator;
	}
		
	/**
	 * Returns the extension of a filename.
	 * @param file The file
	 * @return The extension (if available)
	 */
	private String getFileExtension(File file) {
		String filename = file.getName();
		int pos = filename.lastIndexOf(".");
		// Uses the last dot, so "a.b.tra" gives ".tra" and a name without a dot gives "". A
		// dot-leading name such as ".hidden" counts entirely as extension.
		return (pos != -1) ? filename.substring(pos) : "";
	}

	/**
	 * Returns the name of a filename without extension.
	 * @param file The file
	 * @return The name without extension
	 */
	private String getFileNameWithoutExtension(File file) {
		String filename = file.getName();
		int pos = filename.lastIndexOf(".");
		// The counterpart of getFileExtension, so base plus extension always rebuilds the name.
		// ".hidden" gives an empty base and "a.b.tra" gives "a.b".
		return (pos != -1) ? filename.substring(0, pos) : filename;
	}

}

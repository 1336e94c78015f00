/*
 * Concrete file picker that supplies the file manager layout, list and info view IDs.
 */
package net.sf.obvofen.android.tractivate;

/**
 * A file manager activity.
 */
public class FileManagerActivity extends FilePickerActivity {

	public FileManagerActivity() {
		super(R.layout.filemanager, R.id.fileManagerList, R.id.fileManagerInfo);
	}

}

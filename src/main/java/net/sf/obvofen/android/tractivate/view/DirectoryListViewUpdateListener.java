/*
 * Callbacks from DirectoryListView: one after a tap changes the directory, one after each list
 * rebuild.
 */
package net.sf.obvofen.android.tractivate.view;

import java.io.File;

public interface DirectoryListViewUpdateListener {
	public void onChangeDirectory(File directory);
	public void onUpdateListView(File currentDirectory);

}

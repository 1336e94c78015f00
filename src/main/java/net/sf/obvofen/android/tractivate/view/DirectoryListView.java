/*
 * Shows the readable subdirectories of a current directory as a name-sorted list, with a ".." row
 * on top whenever that directory has a parent. Tapping a row moves into that subdirectory or up to
 * the parent, tells the listener about the new directory, and then rebuilds the list. Callers set
 * a directory with setDirectory and then call updateListView, because setDirectory alone does not
 * refresh the rows. The adapter is built once around mDirectoryList, so that list is cleared and
 * refilled in place rather than replaced.
 */
package net.sf.obvofen.android.tractivate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

import net.sf.obvofen.android.tractivate.R;
import net.sf.obvofen.android.tractivate.model.Directory;
import net.sf.obvofen.android.tractivate.model.DirectoryListViewAdapter;

public class DirectoryListView extends ListView {
	private Context mContext;
	private File mDirectory;
	private ArrayList<Directory> mDirectoryList;
	private DirectoryListViewAdapter mDirectoryListAdapter;
	private FilenameFilter mDirectoryListFilter;
	private DirectoryListViewUpdateListener mUpdateListener;
	
	public DirectoryListView(Context context) {
		super(context);
		init(context);
	}

	public DirectoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DirectoryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setUpdateListener(DirectoryListViewUpdateListener updateListener) {
		mUpdateListener = updateListener;
	}
	
	public void setDirectory(File directory) {
		mDirectory = directory;
	}
	
	public File getDirectory() {
		return mDirectory;
	}
	
	private void init(Context context) {
		mContext = context;
		mDirectoryList = new ArrayList<Directory>();
		
		// Hides plain files and any directory that cannot be read, so every row can be navigated
		// into.
		mDirectoryListFilter = new FilenameFilter(){
			public boolean accept(File dir, String filename) {
				File f = new File(dir, filename);
				return f.canRead() && f.isDirectory();
			}
		};
		
		setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = mDirectoryList.get((int)id);
				
				// Only the name is compared, so the ".." row is recognised by its label rather
				// than by a path.
				if (f.getName().equals(".."))
				{
					File parentDir = mDirectory.getParentFile();
					// The parent is null at the filesystem root, and then a tap on ".." changes
					// nothing.
					if (parentDir != null)
					{
						mDirectory = parentDir;
						if (mUpdateListener != null) 
							mUpdateListener.onChangeDirectory(mDirectory);
						updateListView();
					}
				}
				else {
					// The new directory is built from the current directory and the row's name,
					// not from the path stored in the row.
					mDirectory = new File(mDirectory, f.getName());
					if (mUpdateListener != null) 
						mUpdateListener.onChangeDirectory(mDirectory);
					updateListView();
				}
			}
		});

	}
	
	public void updateListView() {
		// Clearing first drops the old directory's rows even when the new listing fails, which
		// leaves at most the ".." row.
		mDirectoryList.clear();	
		File[] files = mDirectory.listFiles(mDirectoryListFilter);
		// listFiles returns null when the directory can't be listed
		if (files != null) {
			for (File f : files) {
				mDirectoryList.add(new Directory(f.getAbsolutePath()));
			}
		}
		// Sorting runs before ".." is inserted at index 0, so ".." stays first whatever the
		// comparator does.
		Collections.sort(mDirectoryList, new DirectoryListViewAdapter.NameOrderComparator());
		if (mDirectory.getParent() != null) 
			mDirectoryList.add(0, new Directory(".."));
		// The first call attaches an adapter that holds this same list object, and later calls
		// only need to notify it of the refilled contents.
		if (mDirectoryListAdapter == null) {
			mDirectoryListAdapter = new DirectoryListViewAdapter(mContext, R.layout.filepicker_directory_dialog_list, mDirectoryList);
			setAdapter(mDirectoryListAdapter);
		} else {
			mDirectoryListAdapter.notifyDataSetChanged();
		}
		if (mUpdateListener != null) 
			mUpdateListener.onUpdateListView(mDirectory);
	}
	
}

/*
 * Feeds a list of Directory entries into Android list rows, each showing the folder icon and the
 * directory name in the theme colour. Rows are inflated from the given layout once and then
 * reused: a FileHolder set as the row's tag caches the looked-up views, so later binds skip
 * findViewById. NameOrderComparator orders directories by name ignoring case.
 */
package net.sf.obvofen.android.tractivate.model;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.R;

public class DirectoryListViewAdapter extends ArrayAdapter<Directory> {

    public static class NameOrderComparator implements Comparator<Directory> {
        @Override
        public int compare(Directory f1, Directory f2) {
            // Case is ignored, so "music" and "Music" compare equal and "alpha" sorts before
            // "Beta".
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }

    private static class FileHolder {
        ImageView fileIcon;
        TextView fileName;
    }

    public DirectoryListViewAdapter(Context context, int textViewResourceId, ArrayList<Directory> values) {
        super(context, textViewResourceId, values);
        mContext = context;
        mLayoutId = textViewResourceId;
        mDirectories = values;
        // The theme colour is read only here, so every row this adapter binds uses the colour
        // current at construction.
        mThemeColor = Constants.getThemeColor();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        FileHolder holder = null;
        if (rowView == null) {
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            rowView = inflater.inflate(mLayoutId, parent, false);
            holder = new FileHolder();
            holder.fileIcon = (ImageView) rowView.findViewById(R.id.filepickerDirectoryDialogIcon);
            holder.fileName = (TextView) rowView.findViewById(R.id.filepickerDirectoryDialogName);
            rowView.setTag(holder);
        } else {
            holder = (FileHolder) rowView.getTag();
        }

        // Items are taken by position from the list passed to the constructor.
        File entry = mDirectories.get(position);
        String fileName = entry.getName();

        holder.fileIcon.setImageResource(R.drawable.folder);
        holder.fileName.setText(fileName);
        holder.fileName.setTextColor(mThemeColor);

        return rowView;
    }

    private Context mContext;
    private int mLayoutId;
    private ArrayList<Directory> mDirectories;
    private int mThemeColor;
}

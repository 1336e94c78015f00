/*
 * Shows files and directories in Android list rows with an icon, the name and, for files, a size
 * text. Rows are inflated from the given layout once and reused through a FileHolder tag that
 * caches the three views. Directories get the folder icon, a theme-coloured name and an empty
 * size; files get the file icon, a white name and the size from Utils.getFileSizeText. Two
 * comparators support sorting, one by kind and one by name.
 */
package net.sf.obvofen.android.tractivate.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import net.sf.obvofen.android.tractivate.Utils;

public class FilePickerAdapter extends ArrayAdapter<File> {

    /**
     * Sorting comparator that puts directories before files.
     */
    public static class DirectoryFirstComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            int result = 0;
            // Only the kind is compared: a directory against a file gives -1, a file against a
            // directory +1, and two entries of the same kind give 0, so this comparator alone does
            // not order names.
            if (f1.isDirectory()) {
                // f1 is a directory, compare by file type
                result = f2.isDirectory() ? 0 : -1;
            }
            else {
                result = f2.isDirectory() ? +1 : 0;
            }
            return result;
        }
    }

    /**
     * Sorting comparator for name alphabetically.
     */
    public static class NameOrderComparator implements  Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            // Case is ignored, so "Readme" and "readme" compare equal.
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }

    private static class FileHolder {
        ImageView fileIcon;
        TextView fileName;
        TextView fileSize;
    }

    public FilePickerAdapter(Context context, int textViewResourceId, ArrayList<File> values) {
        super(context, textViewResourceId, values);
        mContext = context;
        mLayoutId = textViewResourceId;
        mFiles = values;
        // The theme colour is read only here, when the adapter is built.
        mThemeColor = Constants.getThemeColor();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        FileHolder holder = null;
        if (rowView == null) {
            // Requires an Activity context for this cast.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            rowView = inflater.inflate(mLayoutId, parent, false);
            holder = new FileHolder();
            holder.fileIcon = (ImageView) rowView.findViewById(R.id.filepickerIcon);
            holder.fileName = (TextView) rowView.findViewById(R.id.filepickerName);
            holder.fileSize = (TextView) rowView.findViewById(R.id.filepickerSize);
            rowView.setTag(holder);
        }
        else {
            holder = (FileHolder) rowView.getTag();
        }

        File entry = mFiles.get(position);
        String fileName = entry.getName();
        String fileSize = Utils.getFileSizeText(entry.length());

        // Icon, name colour and size are all set in both branches because a reused row may still
        // hold values from an entry of the other kind, such as a size text left on a directory
        // row.
        if (entry.isDirectory()) {
            // directories show the folder icon and no size
            holder.fileIcon.setImageResource(R.drawable.folder);
            holder.fileName.setText(fileName);
            holder.fileName.setTextColor(mThemeColor);
            holder.fileSize.setText("");
        }
        else {
            // files show the generic file icon and their size
            holder.fileIcon.setImageResource(R.drawable.file);
            holder.fileName.setText(fileName);
            holder.fileName.setTextColor(Color.WHITE);
            holder.fileSize.setText(fileSize);
        }
        return rowView;
    }

    private Context mContext;
    private int mLayoutId;
    private ArrayList<File> mFiles;
    private int mThemeColor;
}

/*
 * Shows tracks in a list view as one text line each, the track name, and tells whether a name is
 * already in use. getView inflates the row layout only when no recycled row is given, and stores
 * the row's text view as the view tag so later reuse skips the lookup. The context must be an
 * Activity because its layout inflater is used.
 */
package net.sf.obvofen.android.tractivate.model;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.sf.obvofen.android.tractivate.model.db.Track;

public class TrackListAdapter extends ArrayAdapter<Track> {
  
  private Context mContext;
  
  private int mLayoutId;
  
  private int mTextViewId;
  
  private ArrayList<Track> mTracks;
  
  public TrackListAdapter(Context context, int layoutId, int textViewId, ArrayList<Track> tracks) {
    super(context, layoutId, textViewId, tracks);
    mContext = context;
    mLayoutId = layoutId;
    mTextViewId = textViewId;
    mTracks = tracks;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Reuse the recycled view and its cached text view if available
    View layoutView = convertView;
    TextView textView;
    // A recycled row always got its text view tag in this branch, so the else branch relies on
    // every row coming from this adapter.
    if (layoutView == null) {
      Activity activity = (Activity)mContext;
      LayoutInflater inflater = activity.getLayoutInflater();
      layoutView = inflater.inflate(mLayoutId, parent, false);
      textView = (TextView)layoutView.findViewById(mTextViewId);
      layoutView.setTag(textView);
    } else {
      textView = (TextView)layoutView.getTag();
    }
    // Reads the same list given to the superclass, so the position matches the superclass count.
    Track track = mTracks.get(position);
    textView.setText(track.getName());
    return layoutView;
  }

  /**
   * Case-insensitive whole-name match: "Demo" matches "demo" but not "Demo 2". An empty list gives
   * false, and text must not be null because equalsIgnoreCase is called on it.
   */
  public boolean containsText(String text) {
    boolean result = false;
    for (Track track : mTracks) {
      if (text.equalsIgnoreCase(track.getName())) {
        result = true;
        break;
      }
    }
    return result;
  }

}

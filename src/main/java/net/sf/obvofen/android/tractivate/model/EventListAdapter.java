/*
 * Turns EventListItem entries into rows of an event list, where step, channel, pan, pitch, accent
 * and preset name each fill one text view. Rows come from the given layout and are reused through
 * an EventHolder tag, so the views are looked up only when a row is first inflated. Pan and pitch
 * text is drawn in the theme colour when the event overrides the channel value and in white when
 * it shows the channel value.
 */
package net.sf.obvofen.android.tractivate.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.R;

/**
 * Presenter for events within a part (event list).
 */
public class EventListAdapter extends ArrayAdapter<EventListItem> {

    /**
     * Caches the six text views of one row; it is stored as the row's tag and read back when the
     * row is reused.
     */
    static class EventHolder {
        TextView txtStep;
        TextView txtChannel;
        TextView txtPan;
        TextView txtPitch;
        TextView txtAccent;
        TextView txtName;
    }

    public EventListAdapter(Context context, int resource, ArrayList<EventListItem> objects) {
        super(context, resource, objects);
        mContext = context;
        mLayoutResourceId = resource;
        mItems = objects;
        mChannelColor = Color.WHITE;
        // Read once at construction, so rows keep this colour even if the theme colour changes
        // afterwards.
        mOverrideColor = Constants.getThemeColor();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        EventHolder holder;
        if (row == null) {
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new EventHolder();
            holder.txtStep = (TextView) row.findViewById(R.id.trackEventListStep);
            holder.txtChannel = (TextView) row.findViewById(R.id.trackEventListChannel);
            holder.txtPan = (TextView) row.findViewById(R.id.trackEventListPan);
            holder.txtPitch = (TextView) row.findViewById(R.id.trackEventListPitch);
            holder.txtAccent = (TextView) row.findViewById(R.id.trackEventListAccent);
            holder.txtName = (TextView) row.findViewById(R.id.trackEventListName);
            row.setTag(holder);
        } else {
            holder = (EventHolder) row.getTag();
        }

        EventListItem item = mItems.get(position);
        holder.txtStep.setText(item.getStepString());
        holder.txtChannel.setText(item.getChannelString());
        holder.txtPan.setText(item.getPanString());
        holder.txtPitch.setText(item.getPitchString());
        holder.txtAccent.setText(item.getAccentString());
        holder.txtName.setText(item.getName());

        // the text colour of the pan and pitch text view is determined if it is an override
        // or the channel-based value
        holder.txtPan.setTextColor(item.isPanOverride() ? mOverrideColor : mChannelColor);
        // Both colours are set on every bind, because a reused row may still carry the colour left
        // by an earlier item.
        holder.txtPitch.setTextColor(item.isPitchOverride() ? mOverrideColor : mChannelColor);

        return row;
    }

    private Context mContext;
    private int mLayoutResourceId;
    private ArrayList<EventListItem> mItems;
    private int mChannelColor;
    private int mOverrideColor;
}

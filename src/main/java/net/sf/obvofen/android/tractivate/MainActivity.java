/*
 * Shows the stored tracks in a list and sends the user on to open, create, rename, delete or
 * export them. onCreate wires up the views, a DataStore and the click listeners. onResume
 * reapplies the theme colour, clears the shared session's sound cache and reloads the list from
 * the store, so changes made in other activities appear when the user returns. mTrackList is the
 * one list behind the adapter: dialogs and context-menu actions index into it by row position, and
 * they call updateListView after changing the store. Track ids go to TrackActivity and
 * TrackExportActivity in the "KEY_TRACK_ID" extra, and export choices travel in two further
 * extras.
 */
package net.sf.obvofen.android.tractivate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import net.sf.obvofen.android.tractivate.model.Session;
import net.sf.obvofen.android.tractivate.model.TrackListAdapter;
import net.sf.obvofen.android.tractivate.model.db.DataStore;
import net.sf.obvofen.android.tractivate.model.db.Track;

public class MainActivity extends Activity
{
    private TextView mTitleView;
    private TextView mMessageView;
    private ListView mTrackListView;
    private Button mNewButton;
    
    private DataStore mDataStore;
    private SharedPreferences mSharedPreferences;

    /**
     * Backing list for mTrackListAdapter. It is cleared and refilled in place so the adapter keeps
     * the same reference, and its positions match the rows of the list view.
     */
    private ArrayList <Track> mTrackList;
    /**
     * Created on the first successful updateListView; null until then.
     */
    private TrackListAdapter mTrackListAdapter;
    
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.main);
        
        // Opened once per activity instance and closed in onDestroy.
        mDataStore = new DataStore (this);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences (this);

        mTitleView = (TextView) findViewById (R.id.mainTitle);
        mMessageView = (TextView) findViewById (R.id.mainMessage);
        mTrackListView = (ListView) findViewById (R.id.mainTrackList);
        mNewButton = (Button) findViewById (R.id.mainNewButton);
        
        // Makes a long press on a row call onCreateContextMenu; the row position reaches
        // onContextItemSelected through AdapterContextMenuInfo.
        registerForContextMenu (mTrackListView);
        
        mTrackList = new ArrayList <> ();
        mTrackListView.setOnItemClickListener (new AdapterView.OnItemClickListener ()
        {
            @Override
            public void onItemClick (AdapterView <?> parent, View view, int position, long id)
            {
                openTrack (position);
            }
        });
        
        mNewButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                newTrack ();
            }
        });
    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
        // Done on every resume so a theme colour changed in the preferences screen takes effect as
        // soon as the user comes back.
        Constants.setThemeColor (mSharedPreferences);
        mTitleView.setTextColor (Constants.getThemeColor ());
        Session.CURRENT.clearSoundCache ();
        // Reloading here rather than only in onCreate also picks up tracks that were created,
        // imported or deleted in other activities.
        updateListView ();
    }
    
    @Override
    protected void onDestroy ()
    {
        super.onDestroy ();
        if (mDataStore != null) mDataStore.close ();
    }
    
    /**
     * Replaces the contents of mTrackList with the store's tracks, then creates the adapter on the
     * first call or notifies it on later calls, and chooses the message by whether the list is
     * empty. Any exception, such as a failed database read, shows a toast and closes the activity.
     */
    @SuppressWarnings("unchecked")
    private void updateListView ()
    {
        try
        {
            mTrackList.clear ();
            mTrackList.addAll (mDataStore.getTracks ());
            
            if (mTrackListAdapter == null)
            {
                mTrackListAdapter = new TrackListAdapter (this, R.layout.main_list, R.id.mainTrackName, mTrackList);
                mTrackListView.setAdapter (mTrackListAdapter);
            }
            else
            {
                mTrackListAdapter.notifyDataSetChanged ();
            }
            
            // The count reflects the adapter that was just set or notified, so zero means the
            // store returned no tracks.
            if (mTrackListView.getCount () == 0)
            {
                mMessageView.setText (R.string.mainMessageNoTracks);
            }
            else
            {
                mMessageView.setText (R.string.mainMessage);
            }
        }
        catch (Exception e)
        {
            Utils.longToast (this, R.string.databaseError);
            finish ();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater ().inflate (R.menu.main_menu, menu);
        // The import entry is hidden rather than disabled when Utils reports that no external
        // storage is available.
        if (! Utils.haveExternalStorage ())
        {
            menu.findItem (R.id.mainMenuImport).setVisible (false);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Unknown ids do nothing and still return true, so the menu event counts as handled.
        switch (item.getItemId ())
        {
            case R.id.mainMenuImport:
                startActivity (new Intent (this, TrackImportActivity.class));
                break;
                
            case R.id.mainMenuFiles:
                startActivity (new Intent (this, FileManagerActivity.class));
                break;

            case R.id.mainMenuPrefs:
                startActivity (new Intent (this, PreferencesActivity.class));
                break;
                
            case R.id.mainMenuAbout:
                startActivity (new Intent (this, AboutActivity.class));
                break;
        }
        return true;
    }
    
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu (menu, v, menuInfo);
        getMenuInflater ().inflate (R.menu.main_list_context, menu);
        menu.setHeaderTitle (R.string.mainContextTitle);
        // Export is hidden under the same storage check as import in the options menu.
        MenuItem export = menu.findItem (R.id.mainContextExport);
        if (! Utils.haveExternalStorage ())
        {
            export.setVisible (false);
        }
    }
    
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        // info.position indexes mTrackList, which holds the same items as the rows of the list
        // view.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo ();
        switch (item.getItemId ())
        {
            case R.id.mainContextRename:
                renameTrack (info.position);
                break;
            
            case R.id.mainContextDelete:
                deleteTrack (info.position);
                break;
                
            case R.id.mainContextExport:
                exportTrack (info.position);
                break;
        }
        return true;
    }
    
    /**
     * Asks for a name, prefilled with a unique default. OK creates an empty track in the store and
     * opens it by id, or only reloads the list if creation returns -1. After each edit the OK
     * button is enabled only for a trimmed name that is not blank and is not already in the
     * adapter.
     */
    private void newTrack ()
    {
        final EditText input = new EditText (this);
        input.setSingleLine ();
        input.setText (getDefaultTrackName ());

        final FrameLayout layout = new FrameLayout (this);
        layout.setPadding (10, 5, 10, 5);
        layout.addView (input);

        final AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setView (layout);
        builder.setTitle (R.string.mainNewTitle);
        builder.setIcon (android.R.drawable.ic_dialog_info);
        builder.setPositiveButton (R.string.ok, new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick (DialogInterface dialog, int id)
            {
                String newName = input.getText ().toString ().trim ();
                long trackId = mDataStore.createEmptyTrack (newName);
                // -1 from createEmptyTrack means no track was made, so the list is refreshed
                // instead of opening anything.
                if (trackId != -1L)
                {
                    openTrack (trackId);
                }
                else
                {
                    updateListView ();
                }
            }
        });
        builder.setNegativeButton (R.string.cancel, null);
        // The button exists only once the dialog is shown, so the watcher below is attached after
        // show() and captures that button.
        final Button okButton = builder.show ().getButton (AlertDialog.BUTTON_POSITIVE);
        
        input.addTextChangedListener (new TextWatcher ()
        {
            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {
                // ignore
            }
            
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            {
                // ignore
            }
            
            @Override
            public void afterTextChanged (Editable s)
            {
                String newName = s.toString ().trim ();
                okButton.setEnabled (newName.length () > 0
                        && ! mTrackListAdapter.containsText (newName));
            }
        });
    }
    
    /**
     * Turns a list position into a stored id and then uses the id overload. The position is only
     * valid against the current contents of mTrackList.
     */
    private void openTrack (int pos)
    {
        long trackId = mTrackList.get (pos).getId ();
        openTrack (trackId);
    }
    
    private void openTrack (long trackId)
    {
        Intent intent = new Intent (this, TrackActivity.class);
        intent.putExtra ("KEY_TRACK_ID", trackId);
        startActivity (intent);
    }
        
    /**
     * Same dialog layout as newTrack, prefilled with the current name. OK sets the new name on the
     * captured Track, saves it through mDataStore and reloads the list.
     */
    private void renameTrack (int pos)
    {
        final Track track = mTrackList.get (pos);
        final EditText input = new EditText (this);
        input.setSingleLine ();
        input.setText (track.getName ());

        final FrameLayout layout = new FrameLayout (this);
        layout.setPadding (10, 5, 10, 5);
        layout.addView (input);

        final AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setView (layout);
        builder.setTitle (R.string.mainRenameTitle);
        builder.setIcon (android.R.drawable.ic_dialog_info);
        builder.setPositiveButton (R.string.ok, new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick (DialogInterface dialog, int id)
            {
                String newName = input.getText ().toString ().trim ();
                track.setName (newName);
                track.save (mDataStore);
                updateListView ();
            }
        });
        builder.setNegativeButton (R.string.cancel, null);
        final Button okButton = builder.show ().getButton (AlertDialog.BUTTON_POSITIVE);
        // Disabled at the start because the prefilled current name is already in the list and
        // would fail the check in afterTextChanged. Only an edit to a different, non-blank, unused
        // name enables it.
        okButton.setEnabled (false);
        
        input.addTextChangedListener (new TextWatcher ()
        {
            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {
                // ignore
            }
            
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            {
                // ignore
            }
            
            @Override
            public void afterTextChanged (Editable s)
            {
                String newName = s.toString ().trim ();
                okButton.setEnabled (newName.length () > 0
                        && ! mTrackListAdapter.containsText (newName));
            }
        });
    }
    
    /**
     * Asks for confirmation, with the track name inserted into the message. The Track object is
     * captured when the dialog opens, so the id that gets deleted belongs to the track that was
     * named, even if the list is reloaded in between.
     */
    private void deleteTrack (int pos)
    {
        final Track track = mTrackList.get (pos);
        final AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setTitle (R.string.mainDeleteTitle);
        builder.setMessage (getString (R.string.mainDeleteMessage, track.getName ()));
        builder.setIcon (android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton (R.string.ok, new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick (DialogInterface dialog, int id)
            {
                mDataStore.deleteTrack (track.getId ());
                updateListView ();
            }
        });
        builder.setNegativeButton (R.string.cancel, null);
        builder.show ();
    }
    
    /**
     * Asks for the export format. Wave goes on to a second dialog. Otherwise TrackExportActivity
     * starts with MIDI if that radio button is checked, or native if it is not, and the wave type
     * is set to EXPORT_WAVE_NONE.
     */
    @SuppressLint("InflateParams")
    private void exportTrack (int pos)
    {
        final long trackId = mTrackList.get (pos).getId ();
        // Captured because inside the listener "this" is the anonymous class, and the Intent needs
        // the activity as its context.
        final MainActivity activity = this;
        
        ScrollView layout = (ScrollView) getLayoutInflater ().inflate (R.layout.main_export_dialog, null);
        final RadioButton exportMidi = (RadioButton) layout.findViewById (R.id.mainExportMidiRadioButton);
        final RadioButton exportWave = (RadioButton) layout.findViewById (R.id.mainExportWaveRadioButton);
        
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setTitle (R.string.mainExportTitle);
        builder.setIcon (android.R.drawable.ic_dialog_info);
        builder.setPositiveButton (R.string.ok, new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick (DialogInterface dialog, int id)
            {
                if (exportWave.isChecked ())
                {
                    selectWaveExport (trackId);
                }
                else
                {
                    // When neither wave nor MIDI is checked, including when nothing is checked,
                    // the export is native.
                    int exportType = exportMidi.isChecked () ? Constants.EXPORT_MIDI : Constants.EXPORT_NATIVE;
                    
                    Intent intent = new Intent (activity, TrackExportActivity.class);
                    intent.putExtra ("KEY_TRACK_ID", trackId);
                    intent.putExtra ("KEY_EXPORT_TYPE", exportType);
                    intent.putExtra ("KEY_EXPORT_WAVE_TYPE", Constants.EXPORT_WAVE_NONE);
                    startActivity (intent);
                }
            }
        });
        builder.setNegativeButton (R.string.cancel, null);
        builder.setView (layout);
        builder.show ();
    }
    
    /**
     * Builds the wave type by adding one flag constant for each ticked box. For example, with both
     * ticked it is EXPORT_WAVE_NONE + EXPORT_WAVE_MIX + EXPORT_WAVE_STEMS. The export activity
     * starts with EXPORT_WAVE as the main type.
     */
    @SuppressLint("InflateParams")
    private void selectWaveExport (final long trackId)
    {
        final MainActivity activity = this;

        LinearLayout layout = (LinearLayout) getLayoutInflater ().inflate (R.layout.main_export_wave_dialog, null);
        final CheckBox exportMix = (CheckBox) layout.findViewById (R.id.mainExportStereoMix);
        final CheckBox exportStems = (CheckBox) layout.findViewById (R.id.mainExportChannelStems);
        
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setTitle (R.string.mainExportWaveTitle);
        builder.setIcon (android.R.drawable.ic_dialog_info);
        builder.setPositiveButton (R.string.ok, new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick (DialogInterface dialog, int id)
            {
                // bit 1: stereo mix, bit 2: channel stems
                int exportWaveType = Constants.EXPORT_WAVE_NONE;
                if (exportMix.isChecked ()) exportWaveType += Constants.EXPORT_WAVE_MIX;
                if (exportStems.isChecked ()) exportWaveType += Constants.EXPORT_WAVE_STEMS;
                // Nothing is exported unless the sum is positive; with no box ticked it stays at
                // EXPORT_WAVE_NONE and the dialog just closes.
                if (exportWaveType > 0)
                {
                    Intent intent = new Intent (activity, TrackExportActivity.class);
                    intent.putExtra ("KEY_TRACK_ID", trackId);
                    intent.putExtra ("KEY_EXPORT_TYPE", Constants.EXPORT_WAVE);
                    intent.putExtra ("KEY_EXPORT_WAVE_TYPE", exportWaveType);
                    startActivity (intent);
                }
            }
        });
        builder.setNegativeButton (R.string.cancel, null);
        builder.setView (layout);
        builder.show ();
    }
    
    /**
     * Returns the base name from resources if no listed track has it, or else the first free name
     * from "base 2" to "base 1000", tried in that order. For example, with base "Track" and both
     * "Track" and "Track 2" taken, n=1 tries "Track 2" and n=2 returns "Track 3". If every
     * candidate is taken, the base name is returned. Locale.US keeps the digits ASCII whatever the
     * device locale.
     */
    private String getDefaultTrackName ()
    {
        String name = getString (R.string.mainDefaultTrackName);
        if (mTrackListAdapter.containsText (name))
        {
            for (int n = 1; n < 1000; n++)
            {
                String newName = String.format (Locale.US, "%s %d", name, n + 1);
                if (! mTrackListAdapter.containsText (newName))
                {
                    name = newName;
                    break;
                }
            }
        }
        return name;
    }
}

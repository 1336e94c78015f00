/*
 * Shows the list of preset sounds and assigns the tapped one to one channel of a track. onCreate
 * reads the track id, the channel number and the current sound name from the intent extras. It
 * loads the Channel, fills the list from PresetSounds and scrolls to the current name. A tap looks
 * up the preset's path and saves it with the name into the channel. It then clears that channel's
 * cached sound and records the name, and the activity closes after every tap.
 */
package net.sf.obvofen.android.tractivate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.sf.obvofen.android.tractivate.model.PresetSounds;
import net.sf.obvofen.android.tractivate.model.Session;
import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.DataStore;

public class SoundPickerActivity extends Activity
{
    /**
     * Opened in onCreate and closed in onDestroy; null when the extras are missing or opening
     * fails partway.
     */
    private DataStore mDataStore;
    
    private ListView mSoundListView;
    
    private ArrayList<String> mSoundNames;
    private Channel mChannel; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.soundpicker);

        Bundle extras = getIntent().getExtras();
        if (extras == null)
        {
            finish();
        }
        else
        {
            long trackId = extras.getLong("KEY_TRACK_ID");
            int channelNumber = extras.getInt("KEY_CHANNEL_NUMBER");
            String soundName = extras.getString("KEY_SOUND_NAME");
            
            try
            {
                mDataStore = new DataStore(this);
                mChannel = mDataStore.getChannel(trackId, channelNumber);
            }
            catch(Exception e)
            {
                Utils.longToast(this, R.string.databaseError);
                finish();
                return;
            }
            
            // The same list backs the adapter and the click handler, so a list position indexes
            // straight into it.
            mSoundNames = PresetSounds.INSTANCE.getAllNames();
            
            mSoundListView = (ListView) findViewById(R.id.soundPickerList);
    
            mSoundListView.setAdapter(new ArrayAdapter<String>(this, R.layout.soundpicker_list, R.id.soundPickerName, mSoundNames));
            
            if (soundName != null && soundName.length() > 0)
            {
                // indexOf gives -1 when the stored name is not among the presets.
                mSoundListView.setSelection(mSoundNames.indexOf(soundName));
            }
            
            mSoundListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {           
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    try
                    {
                        String name = mSoundNames.get(position);
                        String path = PresetSounds.INSTANCE.getPathFromName(name);
                        
                        // A null path means the name is unknown to PresetSounds; the channel then
                        // stays unchanged, yet the activity still closes below.
                        if (path != null)
                        {
                            mChannel.setName(name);
                            mChannel.setPath(path);
                            mDataStore.saveChannel(mChannel);
                            Session.CURRENT.clearSoundCache(mChannel.getNumber());  // drop the cached sound of this channel
                            Session.CURRENT.setLastSoundNameSelected(name);         // remember the last selected name
                        }
                    }
                    catch (Exception e)
                    {
                        Utils.longToast(SoundPickerActivity.this, R.string.databaseError);
                    }                   
                    
                    // Closes after every click; a failed save is shown first.
                    finish();
                }
            });
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (mDataStore != null)
            mDataStore.close();
    }
}

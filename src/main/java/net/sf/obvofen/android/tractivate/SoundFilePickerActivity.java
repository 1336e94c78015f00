/*
 * Lets the user browse for a .wav file and assign it as the sound of one channel of a track.
 * onCreate reads the track id, the channel number and the current sound path from the intent
 * extras. It starts browsing in that sound's folder and loads the Channel from the DataStore;
 * onResume pushes the resampling-quality preference into the session's SoundCache. selectFile
 * checks the file's size and header. A 16-bit mono 44 kHz file goes straight to confirmSelection,
 * and any other file is offered to convertFile, which writes a converted copy beside the original.
 * Confirming saves the channel, drops its cached sound and closes the activity.
 */
package net.sf.obvofen.android.tractivate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import net.sf.obvofen.android.tractivate.model.Session;
import net.sf.obvofen.android.tractivate.model.SoundCache;
import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.DataStore;
import net.sf.obvofen.android.tractivate.wave.Wave;
import net.sf.obvofen.android.tractivate.wave.WaveReader;
import net.sf.obvofen.android.tractivate.wave.WaveWriter;

public class SoundFilePickerActivity extends FilePickerActivity
{
    /**
     * Opened in onCreate and closed in onDestroy; it stays null when the extras are missing, which
     * is why onDestroy checks it.
     */
    private DataStore mDataStore;
    
    private Channel mChannel; 
    /**
     * Session-wide cache taken from Session.CURRENT once the channel has loaded; updatePreferences
     * writes the quality setting into it.
     */
    private SoundCache mSoundCache;

    public SoundFilePickerActivity()
    {
        super(R.layout.soundfilepicker, R.id.soundFilePickerList, R.id.soundFilePickerInfo);
        mEnableShare = false;   // disable share button in navigator buttons
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        
        if (extras == null)
        {
            finish();       // nothing to do!
        }
        else
        {
            long trackId = extras.getLong("KEY_TRACK_ID");
            int channelNumber = extras.getInt("KEY_CHANNEL_NUMBER");
            String soundPath = extras.getString("KEY_SOUND_PATH");
            
            // Must run after super.onCreate so the folder set here replaces the picker's default
            // root.
            restorePreviousPath(soundPath);
            
            try
            {
                mDataStore = new DataStore(this);
                // On any failure the activity shows a toast and closes, so the rest of the code
                // only runs with a loaded channel.
                mChannel = mDataStore.getChannel(trackId, channelNumber);
            }
            catch(Exception e)
            {
                Utils.longToast(this, R.string.databaseError);
                finish();
                return;
            }
            
            mSoundCache = Session.CURRENT.getSoundCache();          
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        updatePreferences();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (mDataStore != null)
            mDataStore.close();
    }
    
    private void updatePreferences()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Defaults to false when the user never set the preference; it is read on every resume so
        // a change made in settings applies when returning here.
        boolean highQualityResampling = preferences.getBoolean("prefsResamplingQuality", false);
        
        mSoundCache.setHighQuality(highQualityResampling);
    }
    
    private void restorePreviousPath(String soundPath)
    {
        // Only the folder of the previous sound is used, e.g. "/sdcard/sounds/kick.wav" gives
        // "/sdcard/sounds"; a bare name such as "kick.wav" has no parent, and then the default
        // root stays.
        File pathFile = new File(soundPath).getParentFile();
        
        if (pathFile != null && pathFile.exists())
        {
            mFileRoot = pathFile;
        }
    }
    
    @Override
    protected FilenameFilter getFileNameFilter()
    {
        return new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                // accept readable directories and files ending in .wav
                
                File file = new File(dir, filename);
                
                // Unreadable entries are hidden, directories included, so the user can't navigate
                // into folders that can't be listed.
                if (!file.canRead())
                    return false;
                
                if (file.isDirectory())
                    return true;
                
                // Lowercasing with Locale.US makes ".WAV" match too, whatever the device language.
                String nameLC = file.getName().toLowerCase(Locale.US);
                
                return nameLC.endsWith(".wav");
            }
        };
    }

    /**
     * Shows an error and keeps the picker open when the file is too large, the header can't be
     * read, or anything else throws.
     */
    @Override
    protected void selectFile(final File selectedFile)
    {
        try
        {
            // reject files larger than 1 MB
            
            if (selectedFile.length() > Constants.MAX_FILE_SIZE)
            {
                showErrorMessage(R.string.soundFilePickerSizeError);
                return;
            }
            
            // 16 bit mono 44 kHz sounds are used as they are, others need conversion
            
            Wave wave = WaveReader.readHeader(selectedFile);
            
            // Only the header has been read at this point, so a file that needs conversion is read
            // in full only after the user agrees in the dialog.
            if (wave.is16bitMono44k())
            {
                confirmSelection(selectedFile);
            }
            else
            {
                // ask the user before converting
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
                builder.setTitle(R.string.soundFilePickerConvertTitle);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(R.string.soundFilePickerConvertMessage);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The conversion runs inside the click handler, on the UI thread.
                        convertFile(selectedFile);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        }
        catch (Exception e)
        {
            showErrorMessage(R.string.soundFilePickerLoadError);
        }
    }
    
    /**
     * Reads the whole wave, turns it into mono and then into 16-bit samples, and writes it to a
     * new path from getConvertedFilePath. The user then confirms the converted file rather than
     * the original. The written file stays on disk even if that confirmation is cancelled. Any
     * exception shows the conversion error.
     */
    private void convertFile(File selectedFile)
    {
        try
        {
            Wave wave = WaveReader.read(selectedFile); 
            
            wave.convertToMono();
            wave.convertSampleBitSize(16);
            
            File validFilePath = getConvertedFilePath(selectedFile);
            
            WaveWriter.write(wave, validFilePath);
            
            confirmSelection(validFilePath);
        }
        catch(Exception e)
        {
            showErrorMessage(R.string.soundFilePickerConvertErrorMessage);
        }
    }
    
    /**
     * Asks the user to confirm the file by its name. OK stores the name and absolute path in the
     * channel and saves it. It then clears the session's cached sound for that channel number so
     * the new file is loaded on next use, and records the path before closing. Cancel leaves the
     * picker open.
     */
    private void confirmSelection(final File selectedFile)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle(R.string.soundFilePickerConfirmTitle);
        builder.setMessage(selectedFile.getName());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                String selectedPath = selectedFile.getAbsolutePath();
                
                mChannel.setName(selectedFile.getName());
                mChannel.setPath(selectedPath);
                mDataStore.saveChannel(mChannel);
                Session.CURRENT.clearSoundCache(mChannel.getNumber());      // drop the cached sound of this channel
                Session.CURRENT.setLastSoundPathSelected(selectedPath);     // remember the last selected path
                
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
    
    /**
     * Builds a free file name beside the source. For example, "/sdcard/a/Beat.WAV" loses its
     * extension, whatever its case, and becomes "/sdcard/a/Beat_16m.wav". If that exists,
     * "Beat_16m-1.wav" through "Beat_16m-100.wav" are tried in turn. When all of them exist, the
     * existing base name is returned.
     */
    private File getConvertedFilePath(File selectedFile)
    {
        final String fileExt = ".wav";
        final int maxFileCheck = 100;
        
        String basePath = selectedFile.getAbsolutePath();
        
        if (basePath.toLowerCase(Locale.US).endsWith(fileExt))
        {
            // Without a .wav ending the whole path is kept, and "_16m.wav" is appended to it.
            basePath = basePath.substring(0, basePath.length() - fileExt.length());
        }
        
        basePath += "_16m";
        
        File baseFileName = new File(basePath + fileExt);
        
        if (!baseFileName.exists())
        {
            return baseFileName;
        }
        else
        {
            for (int i = 0; i < maxFileCheck; i++)
            {
                String path = String.format(Locale.US, "%s-%d%s", basePath, i + 1, fileExt);
                
                File file = new File(path);
                
                if (!file.exists())
                {
                    return file;
                }
            }
            
            return baseFileName;
        }
    }
}

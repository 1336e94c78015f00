/*
 * Exports one track to a file in the browsed folder as MIDI, wave or the native .tra format. The
 * track id, export type and wave type come from the intent extras. The type chooses the title, the
 * file extension and the path pattern, and the track's name seeds the editable file name. The
 * button builds the matching FileProcessor and runs it on a background thread. The exporter posts
 * progress through mUpdateHandler to handleMessage on the UI thread, which drives the progress bar
 * and ends with restoreUI; onPause cancels a running export.
 */
package net.sf.obvofen.android.tractivate;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import net.sf.obvofen.android.tractivate.impex.FileProcessor;
import net.sf.obvofen.android.tractivate.impex.MidiExporter;
import net.sf.obvofen.android.tractivate.impex.NativeExporter;
import net.sf.obvofen.android.tractivate.impex.WaveExporter;
import net.sf.obvofen.android.tractivate.model.db.DataStore;
import net.sf.obvofen.android.tractivate.model.db.Track;

public class TrackExportActivity extends FilePickerActivity implements Handler.Callback
{
    private DataStore mDataStore;
    
    private TextView mExportTextTitle;
    private EditText mExportEditName;
    private ProgressBar mExportProgress;
    private Button mExportButton;
    
    private Handler mUpdateHandler;
    
    private long mTrackId;
    private int mExportType;
    /**
     * Passed on only to WaveExporter; the other exporters ignore it.
     */
    private int mExportWaveType;
    /**
     * Read from preferences in onResume, so it is current before the export button can be pressed.
     */
    private boolean mExportMonoStems;
    
    /**
     * mFileExtension drives the list filter and mFilePattern builds the target path; both come
     * from the same export type, so the exported file later shows in the list.
     */
    private String mFileExtension;
    private String mFilePattern;
    
    /**
     * Set on the UI thread when an export starts and cleared by the worker thread once processFile
     * returns; onPause cancels it only while it is non-null.
     */
    private FileProcessor mFileExporter;
    
    public TrackExportActivity()
    {
        super(R.layout.trackexport, R.id.trackExportList, R.id.trackExportInfo);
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
            mTrackId = extras.getLong("KEY_TRACK_ID");
            mExportType = extras.getInt("KEY_EXPORT_TYPE");
            mExportWaveType = extras.getInt("KEY_EXPORT_WAVE_TYPE");
            
            mFileExtension = getExportFileExt(mExportType);
            mFilePattern = getExportFilePattern(mExportType);
            
            // The handler is created on the UI thread, so messages the exporter sends from its
            // worker thread run handleMessage on the UI thread.
            mUpdateHandler = new Handler(this);
            
            Track track;
            
            try
            {
                mDataStore = new DataStore(this);
                track = mDataStore.getTrack(mTrackId);
            }
            catch(Exception e)
            {
                Utils.longToast(this, R.string.databaseError);
                finish();
                return;
            }
            
            mExportTextTitle = (TextView) findViewById(R.id.trackExportTitle);
            mExportEditName = (EditText) findViewById(R.id.trackExportName);
            mExportProgress = (ProgressBar) findViewById(R.id.trackExportProgressBar);
            mExportButton = (Button) findViewById(R.id.trackExportButton);
            
            mExportTextTitle.setText(getExportTitle(mExportType));
            // The initial name is set before the text watcher is attached, so this setText does
            // not go through updateInfoView.
            mExportEditName.setText(track.getName());
            
            mExportEditName.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // do nothing
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    // do nothing
                }
                
                @Override
                public void afterTextChanged(Editable s)
                {
                    // Every edit recomputes the target path shown and whether the export button is
                    // enabled.
                    updateInfoView();
                }
            });
            
            mExportButton.setOnClickListener(new View.OnClickListener()
            {               
                @Override
                public void onClick(View v)
                {
                    exportTrack();
                }
            });
        }        
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        updatePreferences();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        if (mFileExporter != null)
        {
            mFileExporter.cancel();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (mDataStore != null)
            mDataStore.close();
    }
        
    /**
     * Shows the folder alone and disables export while the trimmed name is empty. Otherwise it
     * shows the full target path, e.g. root "/sdcard/tracks" and name "My Song" for a wave export
     * give "/sdcard/tracks/My Song.wav". The button is enabled only when no file exists at that
     * path and the folder is writable.
     */
    @Override
    protected void updateInfoView()
    {
        String filename = getExportFileName();
        
        if (filename.length() == 0)
        {
            mFileInfoView.setText(mFileRoot.getAbsolutePath());
            mExportButton.setEnabled(false);
        }
        else
        {
            String filepath = getExportFilePath(filename);
            mFileInfoView.setText(filepath);

            File file = new File(filepath);
            mExportButton.setEnabled(!file.exists() && mFileRoot.canWrite());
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
                // filter only files with given file extension
                
                File file = new File(dir, filename);
                
                if (!file.canRead())
                    return false;
                
                if (file.isDirectory())
                    return true;
                
                String nameLC = file.getName().toLowerCase(Locale.US);
                
                // Only files in the chosen export format are listed, next to readable folders.
                return nameLC.endsWith(mFileExtension);
            }
        };
    }
    
    private void updatePreferences()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Defaults to true when the preference was never set.
        mExportMonoStems = preferences.getBoolean("prefsStemExport", true);
    }

    // export types: 1 = MIDI, 2 = wave, anything else = native
    private int getExportTitle(int exportType)
    {
        switch (exportType)
        {
        case Constants.EXPORT_MIDI:
            return R.string.trackExportTitleMidi;
        case Constants.EXPORT_WAVE:
            return R.string.trackExportTitleWave;
        default:
            return R.string.trackExportTitleNative;
        }       
    }
    
    private String getExportFileExt(int exportType)
    {
        switch (exportType)
        {
        case Constants.EXPORT_MIDI:
            return ".mid";
        case Constants.EXPORT_WAVE:
            return ".wav";
        default:
            return ".tra";
        }       
    }
    
    /**
     * Each pattern's extension must match getExportFileExt for the same type, or exported files
     * would not pass the list filter.
     */
    private String getExportFilePattern(int exportType)
    {
        switch (exportType)
        {
        case Constants.EXPORT_MIDI:
            return "%s/%s.mid";
        case Constants.EXPORT_WAVE:
            return "%s/%s.wav";
        default:
            return "%s/%s.tra";
        }       
    }
    
    /**
     * Builds a new exporter on each click; only the wave exporter also needs the resources, the
     * wave type and the stem preference.
     */
    private void exportTrack()
    {
        if (mExportType == Constants.EXPORT_WAVE)
        {
            mFileExporter = new WaveExporter(mUpdateHandler, getResources(), mDataStore, mExportWaveType, mExportMonoStems);
        }
        else if (mExportType == Constants.EXPORT_MIDI)
        {
            mFileExporter = new MidiExporter(mUpdateHandler, mDataStore);
        }
        else
        {
            mFileExporter = new NativeExporter(mUpdateHandler, mDataStore);
        }
        
        exportToFile();
    }
    
    private String getExportFileName()
    {
        return mExportEditName.getText().toString().trim();
    }
    
    private String getExportFilePath(String filename)
    {
        // Fills the folder into the first %s and the trimmed name into the second; the pattern
        // already carries the extension.
        return String.format(mFilePattern, mFileRoot.getAbsolutePath(), filename);
    }

    /**
     * Runs the export on its own thread. The list, the name field and the button are locked first,
     * and restoreUI unlocks them after the final message. Because the name field is hidden before
     * the thread starts, the path the worker computes matches the one shown.
     */
    private void exportToFile()
    {
        Runnable exportRunner = new Runnable()
        {
            public void run()
            {
                // The exporter reference is cleared after processFile returns, whatever the
                // outcome, so onPause then finds nothing to cancel.
                if (mFileExporter != null)
                {
                    String filePath = getExportFilePath(getExportFileName());
                    
                    mFileExporter.processFile(filePath, mTrackId);
    
                    mFileExporter = null;
                }
            }
        };
        
        mFileListView.setEnabled(false);
        mExportEditName.setVisibility(View.GONE);
        mExportButton.setEnabled(false);
        
        Thread thread = new Thread(exportRunner, "File Export Thread");
        thread.start();
    }
    
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
        case FileProcessor.MSG_PROCESS_STARTED:     // show progress
            
            // Keeps the screen on while the export runs; restoreUI clears the flag on every ending
            // message.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            mExportProgress.setVisibility(View.VISIBLE);
            // arg1 of the start message gives the total number of steps, and each update message
            // below advances the bar by one.
            mExportProgress.setMax(msg.arg1);
            mExportProgress.setProgress(0);
            
            return true;
            
        case FileProcessor.MSG_PROCESS_UPDATED:     // update progress
            
            int progress = mExportProgress.getProgress();               
            mExportProgress.setProgress(progress + 1);
            
            return true;
            
        case FileProcessor.MSG_PROCESS_COMPLETED:     // completed
            
            showMessage(R.string.trackExportMessageTitle, R.string.trackExportMessageSuccess);
            restoreUI();
            
            return true;
            
        case FileProcessor.MSG_PROCESS_CANCELLED:     // cancelled
            
            Toast.makeText(this, R.string.trackExportMessageCancelled, Toast.LENGTH_SHORT).show();
            restoreUI();
            
            return true;
            
        case FileProcessor.MSG_PROCESS_FAILED:     // failed
            
            // The failure message may carry a String detail in obj, which is then placed into the
            // error text.
            if (msg.obj == null)
            {
                showErrorMessage(R.string.trackExportMessageUnknownFailure);
            }
            else
            {
                showErrorMessage(getString(R.string.trackExportMessageFailure, (String) msg.obj));
            }
            
            restoreUI();
            
            return true;
        }
        
        // Returning false for any other message lets the Handler handle it itself.
        return false;
    }

    /**
     * Unlocks the UI after completion, cancellation or failure, and refreshes the list so a newly
     * written file appears.
     */
    private void restoreUI()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        mFileListView.setEnabled(true);
        mExportEditName.setVisibility(View.VISIBLE);
        mExportProgress.setVisibility(View.GONE);
        updateListView();
    }
}

/*
 * Imports a track from a native .tra file chosen in the file browser. After the user confirms a
 * file, importFromFile runs a new NativeImporter on a background thread. The importer reports
 * through mUpdateHandler to handleMessage on the UI thread, which drives the progress bar and
 * restores the UI at the end. mFileImporter holds the running importer so onPause can cancel it.
 * It is written under the activity's lock because the worker thread clears it.
 */
package net.sf.obvofen.android.tractivate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import net.sf.obvofen.android.tractivate.impex.FileProcessor;
import net.sf.obvofen.android.tractivate.impex.NativeImporter;
import net.sf.obvofen.android.tractivate.model.db.DataStore;

public class TrackImportActivity extends FilePickerActivity implements Handler.Callback
{
    private DataStore mDataStore;
    private ProgressBar mImportProgress;
    private Handler mUpdateHandler;
    /**
     * The running importer, or null; onPause cancels it.
     */
    private NativeImporter mFileImporter;
    
    public TrackImportActivity()
    {
        super(R.layout.trackimport, R.id.trackImportList, R.id.trackImportInfo);
        mEnableShare = false;   // disable share button in navigator buttons
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Opened unconditionally, since importing needs no intent extras; closed in onDestroy.
        mDataStore = new DataStore(this);

        mUpdateHandler = new Handler(this);
        
        mImportProgress = (ProgressBar) findViewById(R.id.trackImportProgressBar);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        if (mFileImporter != null)
        {
            mFileImporter.cancel();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (mDataStore != null)
            mDataStore.close();
    }
    
    @Override
    protected FilenameFilter getFileNameFilter()
    {
        return new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                // filter only native files with ending .tra
                
                File file = new File(dir, filename);
                
                if (!file.canRead())
                    return false;
                
                if (file.isDirectory())
                    return true;
                
                String nameLC = file.getName().toLowerCase(Locale.US);
                
                return nameLC.endsWith(".tra");
            }
        };
    }

    /**
     * Asks for confirmation showing the file name; only OK starts the import, and Cancel leaves
     * the browser as it was.
     */
    @Override
    protected void selectFile(final File selectedFile)
    {
        String message = selectedFile.getName();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle(R.string.trackImportConfirmTitle);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                importFromFile(selectedFile);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
    
    private void importFromFile(final File selectedFile)
    {
        // The local final copy lets the worker use its own importer and later compare it by
        // identity with the field before clearing it.
        final NativeImporter fileImporter = new NativeImporter(mUpdateHandler, mDataStore);
        synchronized (this)
        {
            mFileImporter = fileImporter;
        }
        
        Runnable importRunner = new Runnable()
        {
            public void run()
            {
                fileImporter.processFile(selectedFile);
        
                // Cleared when processFile returns, whatever the outcome, so a later pause
                // does nothing. A newer import's importer stays.
                synchronized (TrackImportActivity.this)
                {
                    if (mFileImporter == fileImporter)
                        mFileImporter = null;
                }
            }
        };
        
        // The list stays disabled until restoreUI, so no second file can be picked during an
        // import.
        mFileListView.setEnabled(false);
        
        Thread thread = new Thread(importRunner, "File Import Thread");
        thread.start();
    }
    
    /**
     * Mirrors the export activity's progress handling, but without keeping the screen on. The
     * start message's arg1 sets the bar's maximum, and each update adds one step. A failure may
     * carry a String detail in obj. Any other message returns false so the Handler handles it.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
        case FileProcessor.MSG_PROCESS_STARTED:     // show progress
            
            mImportProgress.setVisibility(View.VISIBLE);
            mImportProgress.setMax(msg.arg1);
            mImportProgress.setProgress(0);
            
            return true;
            
        case FileProcessor.MSG_PROCESS_UPDATED:     // update progress
            
            int progress = mImportProgress.getProgress();               
            mImportProgress.setProgress(progress + 1);
            
            return true;
            
        case FileProcessor.MSG_PROCESS_COMPLETED:     // completed
            
            showMessage(R.string.trackImportMessageTitle, R.string.trackImportMessageSuccess);
            restoreUI();
            
            return true;
            
        case FileProcessor.MSG_PROCESS_CANCELLED:     // cancelled
            
            Toast.makeText(this, R.string.trackImportMessageCancelled, Toast.LENGTH_SHORT).show();
            restoreUI();
            
            return true;
            
        case FileProcessor.MSG_PROCESS_FAILED:     // failed
            
            if (msg.obj == null)
            {
                showErrorMessage(R.string.trackImportMessageUnknownFailure);
            }
            else
            {
                showErrorMessage(getString(R.string.trackImportMessageFailure, (String) msg.obj));
            }
            
            restoreUI();
            
            return true;
        }
        
        return false;
    }

    /**
     * Re-enables the list, hides the progress bar and refreshes the listing after any ending
     * message.
     */
    private void restoreUI()
    {
        mFileListView.setEnabled(true);
        mImportProgress.setVisibility(View.GONE);
        updateListView();
    }
    
}

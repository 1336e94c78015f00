/*
 * Static helpers shared by the activities: a long toast, a check that external storage is mounted,
 * a readable file size text, and a file copy.
 */
package net.sf.obvofen.android.tractivate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class Utils
{
    public static void longToast(Context context, int messageId)
    {
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Checks if there is external storage available for writing
     */
    public static boolean haveExternalStorage()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    } 
    
    /**
     * Picks the unit by size. For example, 512 gives "512 b", 1536 gives "1.5 KB", 204800 gives
     * "200 KB" and 5242880 gives "5.0 MB". From 100 MB on, whole megabytes are shown. Decimals
     * follow the default locale, so the separator may be a comma.
     */
    @SuppressLint("DefaultLocale")
    public static String getFileSizeText(long fileSize)
    {   
        if (fileSize < 1024)    // byte
        {
            return String.format("%d b", fileSize);
        }
        
        float sizeInKB = fileSize / 1024.0F;
        
        if (sizeInKB < 100.0F)   // precision on the level of 100 bytes
        {
            return String.format("%.1f KB", sizeInKB);
        }
        
        if (sizeInKB < 1024.0F)   // 1 MB
        {
            // The cast truncates, so 1023.9 KB shows as "1023 KB".
            return String.format("%d KB", (int) sizeInKB);
        }
        
        float sizeInMB = sizeInKB / 1024.0F;
        
        if (sizeInMB < 100.0F)
        {
            return String.format("%.1f MB", sizeInMB);
        }
        
        return String.format("%d MB", (int) sizeInMB);
    }
    
    /**
     * Copies src to dst through file channels. It returns true only after every byte counted at
     * the start has been transferred, and false on any IOException. dst is created if missing, and
     * opening the output stream truncates it.
     */
    public static boolean copyFile(File src, File dst)
    {
        try
        {
            dst.createNewFile();
            
            FileInputStream in = null;
            FileOutputStream out = null;
            FileChannel inChannel = null;
            FileChannel outChannel = null;
        
            try
            {
                in = new FileInputStream(src);
                out = new FileOutputStream(dst);
                inChannel = in.getChannel();
                outChannel = out.getChannel();
                long size = inChannel.size();
                
            	// transferFrom may move fewer bytes than asked, so the loop advances the write
            	// position by each returned count until size is reached.
            	for (long p = 0; p < size ; ) {
            		p += outChannel.transferFrom(inChannel, p, size - p);
            	}
            	
            	return true;
            }
            finally 
            {
            	// Channels are closed before their streams, and every one is closed even when the
            	// copy throws.
            	if (inChannel != null)
            	{
            		inChannel.close();
            	}
            	
            	if (outChannel != null)
            	{
            		outChannel.close();
            	}
            	
            	if (in != null)
                {
                    in.close();
                }
            	
            	if (out != null)
                {
            	    out.close(); 
                }
            }
        }
        catch (IOException e)
        {
            // ignore
        }
        
        return false;
    }
}

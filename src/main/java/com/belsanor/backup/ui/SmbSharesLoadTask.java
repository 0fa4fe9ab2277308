package com.belsanor.backup.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.transport.SmbTransport;
import com.belsanor.backup.transport.Transport;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

/**
 * An asynchronous task to load SMB shares. (a variation of ListBuckets)
 */
final class SmbSharesLoadTask extends AsyncTask<SmbConfig, Integer, SmbSharesResult>
{
  private TransportConfigSmbSharesActivity activity;
  
  SmbSharesLoadTask(final TransportConfigSmbSharesActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Activity task preparations
   */
  @Override
  protected final void onPreExecute()
  {
    // Enable progress indicator
    TransportConfigSmbSharesActivity.setRefreshing(activity, true);
    
    // Ensure adapter has been cleaned up
    activity.sharesAdapter.clear();
  }
  
  /**
   * Cancelling only stops the progress indicator; the list was already cleared when the task
   * started.
   */
  @Override
  protected final void onCancelled()
  {
    // Disable progress indicator
    TransportConfigSmbSharesActivity.setRefreshing(activity, false);
  }
  
  /**
   * Load shares in background
   */
  @Override
  protected final SmbSharesResult doInBackground(final SmbConfig... params)
  {
    return listShares(params);
  }
  
  /**
   * Lists the shares of the SMB server
   * 
   * @param shareConfigItems
   *              The SMB configuration to connect with
   */
  private SmbSharesResult listShares(final SmbConfig... shareConfigItems)
  {
    // Fetch parameters
    final SmbConfig shareConfig = shareConfigItems[0];
    // Declared outside the try so the finally block can close it on every path.
    Transport transport = null;
    
    // Create transport and perform login
    try
    {
      transport = new SmbTransport(shareConfig);
      transport.checkAvailable();
      
      List<FileEntry> files = transport.listFiles();
      ArrayList<SmbFile> shares=new ArrayList<SmbFile>();      
      for (FileEntry file:files)
      {
          // Each entry's path is opened again as an SmbFile so the result holds jcifs objects for
          // the share items.
          shares.add(new SmbFile(file.getPath()));
          
      }

      // Return list result
      return new SmbSharesResult(this, shares);      
    }
    catch (UnknownHostException ex)
    {
      // UnknownHostException and SmbAuthException are subtypes of IOException, so their blocks
      // must come before the generic IOException block.
      Log.e("com.belsanor.backup", ex.getMessage(), ex);
      
      // Return error result (unknown host)
      return new SmbSharesResult(this, 513);
    }
    catch (SmbAuthException ex)
    {
      Log.e("com.belsanor.backup", ex.getMessage(), ex);
      
      // Return error result (access denied)
      return new SmbSharesResult(this, 514);
    }
    catch (IOException ex)
    {
      Log.e("com.belsanor.backup", ex.getMessage(), ex);
      
      // Return error result (514: access denied, 512: other error)
      if (ex.getMessage()!= null && ex.getMessage().equalsIgnoreCase(activity.getString(R.string.smbtransport_access)))
      {
        // Failures that are not of these types still count as access denied when the message
        // matches the access string.
        return new SmbSharesResult(this, 514);
      }
      else
      {
        return new SmbSharesResult(this, 512);
      }
    }
    finally
    {
      // Close transport
      if (transport != null)
      {
        try 
        {
          // Runs after the result is built; a failing close is only logged and never changes the
          // returned result.
          transport.close();
        } 
        catch (IOException ex1) 
        {
          Log.e("com.belsanor.backup", ex1.getMessage(), ex1);
        }
      }
    }
  }
  
  /**
   * Bind result list to UI
   */
  @Override
  protected final void onPostExecute(final SmbSharesResult result)
  {
    TransportConfigSmbSharesActivity.setRefreshing(activity, false);
    
    // Fail on null value
    if (result == null)
    {
      Toast.makeText(activity.getApplicationContext(), R.string.connect_failed, Toast.LENGTH_LONG).show();
      activity.setResult(Activity.RESULT_CANCELED);
      activity.finish();
    }
    // Handle access error
    else if (result.status == 514)
    {
      // Access denied keeps the activity open and shows dialog 1; other nonzero codes report
      // RESULT_CANCELED and finish.
      activity.showDialog(1);
    }
    // Handle error
    else if (result.status != 0)
    {
      // Show error image and message
      int errMsg = R.string.connect_failed;
      switch (result.status)
      {
        // Unknown host
        case 513:
          errMsg = R.string.browseactivity_error_unknown_host;
          break;
      }
      
      // Show error message and finish activity
      Toast.makeText(activity.getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
      activity.setResult(Activity.RESULT_CANCELED);
      activity.finish();
    }
    // Success
    else if (result.items != null)
    {
      // Add items to shares list
      for (final SmbFile item : (ArrayList<SmbFile>) result.items)
      {
        // Each share is wrapped in its own item, in listing order, with no sorting.
        activity.sharesAdapter.add(new SmbShareItem(activity, item));
      }
    }
  }
}

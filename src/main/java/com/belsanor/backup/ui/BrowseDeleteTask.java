package com.belsanor.backup.ui;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.transport.TransportFactory;

import java.io.IOException;

/**
 * An asynchronous task to delete a file on a remote transport.
 */
final class BrowseDeleteTask extends AsyncTask<String, Integer, TaskResult>
{
  private BrowseActivity activity;
  
  private final AbstractConfig config;
  
  private final FileEntry entry;
  
  public BrowseDeleteTask(final BrowseActivity activity, final AbstractConfig config, final FileEntry entry)
  {
    this.activity = activity;
    this.config = config;
    this.entry = entry;
  }
  
  /**
   * Activity task preparations
   */
  @Override
  protected final void onPreExecute()
  {
    // Enable progress indicator
    activity.showRefreshProgress(true);
  }
  
  /**
   * Delete in background
   */
  @Override
  protected final TaskResult doInBackground(final String... params)
  {
    // The first argument is the name of the directory to delete; at least one argument is
    // required.
    return deleteRemote(params);
  }
  
  /**
   * Deletes a directory at the remote
   * 
   * @param selectedItem
   *              The name of the directory to delete
   */
  private TaskResult deleteRemote(final String... selectedItem)
  {
    // Fetch pathname
    final String selectedItemName = selectedItem[0];
        
    // Create transport and perform login
    try
    {
      final Transport transport = TransportFactory.createTransport(this.config);
      transport.checkAvailable();
      
      // A null entry skips changeToEntry, so the name is resolved from wherever the new transport
      // starts.
      if (this.entry != null)
        transport.changeToEntry(this.entry);
      
      transport.deleteDirectory(selectedItemName);
      transport.close();
    }
    catch (IOException ex)
    {
      // Return error result
        Log.e("com.belsanor.backup", ex.getMessage(), ex);
      // The exception message becomes the toast text and may be null.
      return new TaskResult(this, ex);
    }   
    
    // Return success result
    return new TaskResult(this);
  }
  
  /**
   * Bind result list to UI
   */
  @Override
  protected final void onPostExecute(final TaskResult result)
  {
    // The progress indicator is turned off for both success and failure.
    activity.showRefreshProgress(false);
    
    // On success the current folder is listed again so the deleted directory disappears.
    if (result.code == TaskResult.RESULT_CODE_SUCCESS)
    {
      // Reload folder
      activity.loadDirectory(activity.currentPath);
    }
    else
    {
      // Show error message
      Toast.makeText(activity.getApplicationContext(),result.message,Toast.LENGTH_LONG).show();
    }
  }
}

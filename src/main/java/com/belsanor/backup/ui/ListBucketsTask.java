package com.belsanor.backup.ui;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.transport.TransportFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An asynchronous task to list the buckets of a transport.
 */
final class ListBucketsTask extends AsyncTask<FileEntry, Integer, TransportListResult>
{
  private BucketListActivity activity;
  
  private final AbstractConfig transport;
  
  public ListBucketsTask(final BucketListActivity activity, final AbstractConfig config)
  {
    this.activity = activity;
    this.transport = config;
  }
  
  /**
   * Activity task preparations
   */
  @Override
  protected final void onPreExecute()
  {
    // Add wait message to empty. View on bucket list
    activity.setRefreshing(true);
    ((TextView)activity.getListView().getEmptyView()).setText(R.string.txt_wait);
    
    // Ensure adapter has been cleaned up
    activity.bucketAdapter.clear();    
  }
  
  /**
   * A cancelled listing stops the progress indicator and leaves the bucket list empty.
   */
  @Override
  protected final void onCancelled()
  {
    // Disable progress indicator
    activity.setRefreshing(false);
    
    // Remove adapter items
    activity.bucketAdapter.clear();
  }
  
  /**
   * List buckets in background
   */
  @Override
  protected final TransportListResult doInBackground(final FileEntry... params)
  {
    return listBuckets(params);
  }
  
  /**
   * Lists the account's available buckets
   * 
   * @param selectedFile
   *              The bucket name to list (or NULL for no selection)
   */
  private TransportListResult listBuckets(final FileEntry... selectedFile)
  {
    // Declared outside the try so the catch block can close it when login or listing fails.
    Transport transport = null;
    List<FileEntry> entries;
    final BucketListActivity activity = this.activity;
    // At least one argument is required; a null first argument means the root, so no entry change
    // is made and no parent item is added.
    final FileEntry file = selectedFile[0];
    
    // Create transport and perform login
    try
    {
      // A null transport goes through the same error path as a failed login and ends as code 512.
      transport = TransportFactory.createTransport(this.transport);
      if (transport == null) throw new IOException();
      transport.checkAvailable();
      transport.resetDirectory();
      if (file != null)
      {
        transport.changeToEntry(file);
      }
      // The selection (null at root) is stored on the activity before the listing runs.
      activity.account = file;
      Log.d("com.belsanor.backup", "currentPath: " + activity.account);
      entries = transport.listFiles();
      // A null listing is treated as a failure, not as an empty one.
      if (entries == null) throw new IOException();
    }
    catch (IOException ex)
    {
      // Close transport 
      Log.e("com.belsanor.backup", ex.getMessage(), ex);
      
      // The transport is still null if its creation threw.
      if (transport != null)
      {
        try
        {
          transport.close();
        }
        catch (IOException ex2)
        {
          // ignore
        }
      }
      
      // Return error result (514: access denied, 512: other error)
      if (ex.getMessage()!= null && ex.getMessage().equalsIgnoreCase(activity.getString(R.string.smbtransport_access)))
      {
        // 514 only when the message equals the access-denied string, ignoring case; a null or any
        // other message gives 512.
        return new TransportListResult(this, 514);
      }
      else
        return new TransportListResult(this, 512);
      
    }   
    // Add global parent directory item if not on root
    final ArrayList<ListItem> temp = new ArrayList<ListItem>();
    // The parent item targets the last element of activity.entries, or null when that list is
    // empty.
    if (file != null)
    {
      // Get entry
      FileEntry entry = null;
      if (!activity.entries.isEmpty()) {
          entry = activity.entries.get(activity.entries.size() - 1);
      }
      
      // Add global parent item
      temp.add(new ParentDirItem(activity, entry));
    }
    
    // Walk file entries
    for (final FileEntry entry : entries)
    {
      // Ignore files, only directories are allowed
      if (!entry.isDirectory() || entry.isHidden()) continue;
      
      // Restore selected folder and enter the entry's directory
      try
      {
          
        // Each candidate is entered from a fresh start (reset, selected entry, then child name)
        // because the previous iteration left the transport inside the previous child.
        transport.resetDirectory();
        
        if (file != null)
          transport.changeToEntry(file);
        
        transport.changeDirectory(entry.getName());
      }
      catch (Exception ex)
      {
        // Close transport
        Log.e("com.belsanor.backup", ex.getMessage(), ex);

        // Any failure to enter one subdirectory ends the whole listing with an error and drops the
        // items collected so far.
        try
        {
          transport.close();
        }
        catch (IOException ex2)
        {
          // ignore
        }
        
        // Return error result (514: access denied, 512: other error)
        if (ex.getMessage()!= null && ex.getMessage().equalsIgnoreCase(activity.getString(R.string.smbtransport_access)))
        {
          return new TransportListResult(this, 514);
        }
        else
          return new TransportListResult(this, 512);
      }
      
      // Read meta info
      final BackupMeta meta = new BackupMeta(activity);
      
      try 
      {
          // A directory whose meta cannot be loaded is still listed, as a static item, and the
          // loop continues.
          meta.load(transport);
      }
      catch (Exception ex) 
      {
          // Static dir if no meta file
          Log.e("com.belsanor.backup", ex.getMessage(), ex);
          temp.add(new BucketFolderEntry(activity, entry));
          continue;
      }
      
      // Set directory name as bucket name
      meta.setDir(entry.getName());
      
      // Add bucket list item
      temp.add(new BucketListItem(activity, meta));
    }
    
    // Close transport
    try
    {
      transport.close();
    }
    catch (IOException ex)
    {
      // ignore
    }
    
    // Return list result
    return new TransportListResult(this, temp);
  }
  
  /**
   * Bind result list to UI
   */
  @Override
  protected final void onPostExecute(final TransportListResult result)
  {
    ((TextView)activity.getListView().getEmptyView()).setText(R.string.bucket_entity_list_empty);
    // The empty-list text and progress indicator are reset before the result is checked, for every
    // outcome.
    activity.setRefreshing(false);
    
    // Fail on null value
    if (result == null)
    {
      Toast.makeText(activity.getApplicationContext(), R.string.connect_failed, Toast.LENGTH_LONG).show();
      activity.finish();
    }
    // Handle access error
    else if (result.code == 514)
    {
      // Access denied keeps the activity open and shows dialog 9; every other nonzero code shows a
      // toast and finishes.
      activity.showDialog(9);
    }
    // Handle error
    else if (result.code != 0)
    {
      // Show error image and message
      int errMsg = R.string.connect_failed;
      // Only 513 has its own message; every other code uses the generic connect failure text.
      switch (result.code)
      {
        // Unknown host
        case 513:
          errMsg = R.string.browseactivity_error_unknown_host;
          break;
      }
      
      // Show error message and finish activity
      Toast.makeText(activity.getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
      activity.finish();
    }
    // Success
    else if (result.items != null)
    {
      // Add items to bucket list
      for (final ListItem item : result.items)
      {
        activity.bucketAdapter.add(item);
      }
      // Sorted once, after all items are added.
      activity.bucketAdapter.sort(new EntryComparator());
    }
  }
}

/*
 * Lists the base location of a transport on a background thread and shows the buckets found in
 * BucketsActivity. onPreExecute puts the activity into its refreshing state, shows the wait text
 * and clears the adapter. doInBackground keeps each visible directory whose meta info loads, and
 * returns null when the location itself cannot be read. onPostExecute restores the empty-list
 * text, shows a toast on null, and otherwise adds the buckets and sorts them with
 * NewestFirstComparator.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.transport.Transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the buckets at a backup task's location. A null result means the location could not be
 * listed.
 */
final class BucketLoadTask extends AsyncTask<BackupTask, Void, ArrayList<BackupMeta>>
{
  private BucketsActivity activity;
  
  private final Context context;
  
  private final Transport transport;
  
  BucketLoadTask(final BucketsActivity activity, final Context context, final Transport transport)
  {
    this.activity = activity;
    this.context = context;
    this.transport = transport;
  }
  
  @Override
  protected final void onPreExecute()
  {
    activity.setRefreshing(true);
    ((TextView)activity.getListView().getEmptyView()).setText(R.string.txt_wait);
    activity.bucketAdapter.clear();
  }
  
  @Override
  protected final ArrayList<BackupMeta> doInBackground(final BackupTask... params)
  {
    final ArrayList<BackupMeta> buckets = new ArrayList<BackupMeta>();
    try
    {
      transport.checkAvailable();
      // Start the listing from the base location.
      transport.resetDirectory();
      final List<FileEntry> entries = transport.listFiles();
      // A null listing takes the same failure path as an I/O error, so the result is null.
      if (entries == null) throw new IOException();
      for (final FileEntry entry : entries)
      {
        // Only visible directories can be buckets
        if (!entry.isDirectory() || entry.isHidden()) continue;
        // The previous entry left the transport inside its own directory, so it returns to the
        // base before entering this one.
        transport.resetDirectory();
        transport.changeDirectory(entry.getName());
        final BackupMeta meta = new BackupMeta(context);
        // Any exception from load skips only this entry; the scan goes on.
        try
        {
          meta.load(transport);
        }
        catch (Exception ex)
        {
          // A directory without meta info is no bucket
          Log.e("com.belsanor.backup", ex.getMessage(), ex);
          continue;
        }
        // The meta records which directory it came from.
        meta.setDir(entry.getName());
        buckets.add(meta);
      }
      transport.close();
    }
    catch (IOException ex)
    {
      Log.e("com.belsanor.backup", ex.getMessage(), ex);
      // A failed close is swallowed, so the caller still gets null rather than an exception.
      try
      {
        transport.close();
      }
      catch (IOException ex2)
      {
        // ignore
      }
      return null;
    }
    return buckets;
  }
  
  @Override
  protected final void onPostExecute(final ArrayList<BackupMeta> result)
  {
    ((TextView)activity.getListView().getEmptyView()).setText(R.string.bucket_entity_list_empty);
    activity.setRefreshing(false);
    // Null means failure; an empty list only leaves the empty-view text showing.
    if (result == null)
    {
      Toast.makeText(activity.getApplicationContext(), R.string.connect_failed, Toast.LENGTH_LONG).show();
      return;
    }
    for (final BackupMeta meta : result)
    {
      activity.bucketAdapter.add(meta);
    }
    activity.bucketAdapter.sort(new NewestFirstComparator());
  }
}

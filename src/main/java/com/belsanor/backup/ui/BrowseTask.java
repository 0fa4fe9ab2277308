/*
 * Lists one remote or local directory off the UI thread for the browse screen. onPreExecute clears
 * the adapter and hides the panels. browse builds a transport from the source config, moves to the
 * requested entry and lists it, closing the transport before returning. onPostExecute fills the
 * adapter with files and non-hidden directories, sorts them, shows the path and writes it back to
 * the source config. Failures become a BrowseResult holding an exception whose message depends on
 * the transport type and error kind; the UI step then shows dialog 4 or a toast and finishes the
 * activity.
 */
package com.belsanor.backup.ui;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.transport.TransportFactory;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;

import jcifs.smb.SmbException;

final class BrowseTask extends AsyncTask {
    /**
     * The task writes this activity's fields directly: targetEntry, adapter, currentPath and both
     * panels.
     */
    private BrowseActivity activity;
    private final Comparator nameComparator = new ItemComparator();
    /**
     * The transport is built from this config, and after a successful listing its directory is set
     * to the shown path.
     */
    private final AbstractConfig source;

    public BrowseTask(BrowseActivity browseactivity, AbstractConfig abstractconfig) {
        activity = browseactivity;
        source = abstractconfig;
    }

    /**
     * Only the first target is used; null keeps the transport at the directory resetDirectory
     * leaves it in. The target is stored on the activity before any transport work, so it is
     * recorded even when the call fails.
     */
    private BrowseResult browse(FileEntry... targets) {
        FileEntry target = targets[0];
        activity.targetEntry = target;
        Log.d("com.belsanor.backup", (new StringBuilder("targetPath: ")).append(target == null ? "null" : target.getPath()).toString());
        Transport transport = null;
        try {
            transport = TransportFactory.createTransport(source);
            transport.checkAvailable();
            transport.resetDirectory();
            if (target != null) {
                transport.changeToEntry(target);
            }
            // Only getCurrentEntry and listFiles are inside this inner try. Failures in creating,
            // checking, resetting or changing directory go to the outer catches.
            try {
                FileEntry tcurrent=transport.getCurrentEntry();        
                if (tcurrent==null)
                       return new BrowseResult(this, new Exception(activity.getResources().getString(R.string.browse_unhandled_exception)));
                else {
                    return new BrowseResult(this, tcurrent, transport.listFiles());
                }
            } catch (Exception e) { 
               Log.e("com.belsanor.backup", "BrowseTask.ResultInfo doInBackground... "+ e.getMessage(), e);
               switch (transport.getType()) {
               case SMB:
                    // For SMB, only an exception whose message exactly equals the access string
                    // resource passes through unchanged, so onPostExecute can match it and open
                    // dialog 4. Any other SMB message becomes path_not_allowed.
                    if(activity.getResources().getString(R.string.smbtransport_access).equals(e.getMessage()))
                        return new BrowseResult(this, e);
                    else
                        return new BrowseResult(this,new Exception(activity.getResources().getString(R.string.path_not_allowed)));
                // On the SD card every listing failure is reported as path_not_allowed, whatever
                // the cause.
                case SDCARD:
                    return new BrowseResult(this,  new Exception(activity.getResources().getString(R.string.path_not_allowed)));
                default:
                    return new BrowseResult(this, e);
               }
            } 
        
        } catch (SmbException e) {
            // jcifs SmbException extends IOException, so this catch must stay before the
            // IOException one. The message has the form "<root cause>: <message>", or "rootCause
            // is null: <message>" when there is no root cause. An unknown-host root cause replaces
            // it with the localized unknown-host text.
            Throwable throwable = e.getRootCause();
            String s = (new StringBuilder(String.valueOf(throwable == null ? "rootCause is null" : throwable.toString()))).append(": ").append(e.getMessage()).toString();
            if (e.getRootCause() instanceof UnknownHostException)
                s = BackupApplication.getLocalizedString(R.string.browseactivity_error_unknown_host);
       return new BrowseResult(this, new Exception(s));
       } catch (UnknownHostException e) {
              return new BrowseResult(this, new Exception(BackupApplication.getLocalizedString(R.string.browseactivity_error_unknown_host)));
       } catch (IOException e) {
              Log.e("com.belsanor.backup", e.getMessage(), e);
              switch (transport.getType()) {
                   case FTP:
                          // For FTP, a null or empty message is replaced with ftp_settings_bad.
                          // Otherwise the original message is kept.
                          return new BrowseResult(this, new Exception(e.getMessage()!=null ? (!e.getMessage().equals("") ? e.getMessage() : activity.getResources().getString(R.string.ftp_settings_bad)) : activity.getResources().getString(R.string.ftp_settings_bad)));
                  default:
                         // For other types, a null or empty message becomes the localized
                         // please-check text. Otherwise the original exception is returned.
                         return (e instanceof UnknownHostException)?new BrowseResult(this, new Exception(BackupApplication.getLocalizedString(R.string.browseactivity_error_unknown_host))):((e.getMessage() == null || e.getMessage().equals(""))?new BrowseResult(this, new Exception(BackupApplication.getLocalizedString(R.string.browseactivity_error_please_check))):new BrowseResult(this, e));
              }
        } finally {
              // Runs on every return path, including success. A failure to close is only logged,
              // so it never replaces the result already chosen.
              if (transport != null)
                 try {
                       transport.close();
                 } catch (IOException ioexception) {
                        Log.e("com.belsanor.backup", ioexception.getMessage(), ioexception);
                 }
       }
    }

    @Override
    protected final Object doInBackground(Object[] aobj) {
        // Only the first execute argument is used, cast to FileEntry.
        return browse((FileEntry) aobj[0]);
    }

    @Override
    protected final void onCancelled() {
        // Cancelling clears both progress indicators and shows the content panel again, but leaves
        // the button panel hidden.
        activity.showRefreshProgress(false);
        activity.setProgressBarIndeterminateVisibility(false);
        activity.buttonPanel.setVisibility(View.GONE);
        activity.contentPanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected final void onPostExecute(Object obj) {
        BrowseResult resultinfo = (BrowseResult)obj;
        activity.showRefreshProgress(false);
        activity.setProgressBarIndeterminateVisibility(false);
        // A null result shows connect_failed and closes the activity.
        if (resultinfo == null) {
            Toast.makeText(activity.getApplicationContext(), R.string.connect_failed, Toast.LENGTH_LONG).show();
            activity.finish();
        } else {
            // A status of 2 is handled as a failure here. The return below keeps the adapter,
            // title and config unchanged.
            if (resultinfo.status == 2) {
                // Only the SMB access message keeps the activity open and shows dialog 4. Any
                // other message is shown as a toast, and the activity closes.
                if (activity.getResources().getString(R.string.smbtransport_access).equals(resultinfo.message))
                    activity.showDialog(4);
                else {
                    Toast.makeText(activity.getApplicationContext(), resultinfo.message, Toast.LENGTH_LONG).show();
                    activity.finish();
                }
                return;
            }
            if (resultinfo.subfolders != null) {
                for (FileEntry fileentry : (ArrayList<FileEntry>) resultinfo.subfolders) {
                    // files and non-hidden directories only
                    FileEntry fileentry2=(fileentry.isFile() || (fileentry.isDirectory() && !fileentry.getName().startsWith(".")))?fileentry:null; 
                    // Entries that are neither files nor directories are dropped. The dot rule
                    // applies only to directories, so a directory ".cache" is hidden but a file
                    // ".nomedia" is listed.
                    if (fileentry2!=null)
                        activity.adapter.add(new FolderItem(activity, fileentry2)); 
                }
            }
            // Sorting runs once, after every entry has been added.
            activity.adapter.sort(nameComparator);
            activity.setTitle(resultinfo.folder.getPath());
            ((TextView) activity.findViewById(R.id.title_text)).setText(resultinfo.folder.getPath());
            // currentPath changes only after a successful listing, so it always names the folder
            // that is shown.
            activity.currentPath = resultinfo.folder;
            // If the "hide" extra is missing or false, the button panel is shown. The content
            // panel is made visible in both cases.
            if (activity.getIntent().getBooleanExtra("hide", false)==false) {
                  activity.buttonPanel.setVisibility(View.VISIBLE);
                  activity.contentPanel.setVisibility(View.VISIBLE);
            } else {
                activity.buttonPanel.setVisibility(View.GONE);
                activity.contentPanel.setVisibility(View.VISIBLE);
            }
          source.setDirectory(resultinfo.folder.getPath());
       }
    }

    @Override
    protected final void onPreExecute() {
        activity.showRefreshProgress(true);
        activity.setProgressBarIndeterminateVisibility(true);
        // Clearing here keeps the new listing from being mixed with rows from the previous folder.
        activity.adapter.clear();
        activity.buttonPanel.setVisibility(View.GONE);
        // INVISIBLE keeps the panel's layout space while loading.
        activity.contentPanel.setVisibility(View.INVISIBLE);
    }
}

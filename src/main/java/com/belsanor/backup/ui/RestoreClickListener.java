package com.belsanor.backup.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.ListView;

import com.belsanor.backup.entity.AppInfo;
import com.belsanor.backup.entity.BackupHandler;
import com.belsanor.backup.entity.EntityType;

import java.util.ArrayList;

/**
 * A handler click listener that listens for the ok button in the dialog
 * when restore action is starting.
 */
final class RestoreClickListener implements DialogInterface.OnClickListener
{
  private ConfirmDeleteClickListener dialog;
  
  RestoreClickListener(ConfirmDeleteClickListener dialog)
  {
    this.dialog = dialog;
  }
  
  /**
   * Adds the type of every checked entity to the restore action, then starts the restore screen
   * with the action and config and finishes this activity.
   */
  @Override
  public final void onClick(final DialogInterface dialog, final int which)
  {
    final ListView listView = this.dialog.activity.getListView();
    // Walks from the last position down to 0; an empty list gives -1 and skips the loop.
    int count = listView.getCount() - 1;
    // Collect all checked items
    for (int j = count; j >= 0; --j)
    {
      // Every adapter item must be a BackupHandler; the cast runs for unchecked rows too.
      BackupHandler editEntity = (BackupHandler)this.dialog.activity.adapter.getItem(j);
      if (listView.isItemChecked(j))
      {
          // If user had chosen to restore Application.data, then
          // create list of apps
          if (this.dialog.activity.allCheck && editEntity.getType() == EntityType.APPLICATIONS)
          {
            // Holds the source dir of every app in packages, added last to first.
            ArrayList<String> selectedApps = new ArrayList<String>();
            
            for (int index = this.dialog.activity.packages.size() - 1 ; index >= 0; index--)
            {
              // Add app to list
              selectedApps.add(((AppInfo)this.dialog.activity.packages.get(index)).getSourceDir());
            }
            
            this.dialog.activity.action.setSourceDirs(selectedApps);
          }
          
          // If user had chosen to restore Alarm.data, then
          // also restore audio alarms
          if (editEntity.getType().equals(EntityType.ALARMS) && this.dialog.activity.needsRefresh)
          {
              // The audio alarm type is added before the alarm type itself.
              this.dialog.activity.action.addEntity(EntityType.AUDIO_ALARM);
          }
          
          this.dialog.activity.action.addEntity(editEntity.getType());
      }
    }
    // Start restore activity
    Intent restoreIntent = new Intent(this.dialog.activity.getApplicationContext(),RestoreActivity.class);
    restoreIntent.putExtra("com.belsanor.backup.ACTION", this.dialog.activity.action);
    // The config must be Parcelable or this cast throws.
    restoreIntent.putExtra("com.belsanor.backup.CONFIG", (Parcelable)this.dialog.activity.config);
    this.dialog.activity.startActivity(restoreIntent);
    
    this.dialog.activity.finish();
  }
}

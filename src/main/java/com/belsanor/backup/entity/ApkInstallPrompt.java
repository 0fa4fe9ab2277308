/*
 * Asks the user whether to install APKs found during a restore. The constructor keeps only the
 * paths the package manager can parse. showInstallPrompt then builds a non-cancelable dialog that
 * names the first kept package. Each of its three listeners receives this prompt, so it can reach
 * apkNames and the owning handler. The dialog is built on the calling thread and shown through
 * runOnUiThread.
 */
package com.belsanor.backup.entity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;

import com.belsanor.backup.pro.R;

import java.util.ArrayList;

final class ApkInstallPrompt {
   final ArrayList apkNames;
   Dialog dialog;
   final ApplicationsEntity handler;

   public ApkInstallPrompt(ApplicationsEntity owner, ArrayList apkPaths)
   {
      apkNames = new ArrayList();
      handler = owner;
      int i = 0;
      // Unparseable archives are dropped here, so every entry in apkNames yields a real package
      // name; for [a.apk, broken.apk] only a.apk is kept.
      while (i < apkPaths.size()) {
         if (!this.readApkPackageName(((String)apkPaths.get(i))).equals("UnknownApkName")) {
            this.apkNames.add(((String)apkPaths.get(i)));
         }

         i++;
      }

   }

   private String readApkPackageName(String apkPath)
   {
      String packageName = "UnknownApkName";
      // Any exception, like a null PackageInfo, leaves the sentinel in place, so callers compare
      // against it instead of catching.
      try {
         PackageInfo packageInfo = handler.context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
         if (packageInfo == null) {
            packageName = "UnknownApkName";
         } else {
            packageName = packageInfo.packageName;
         }
      } catch(Exception e) {
      }

      return packageName;
   }

   public final void showInstallPrompt()
   {
      // An empty list shows nothing, and only index 0 is described.
      if (this.apkNames.size() != 0) {
         String message = handler.context.getString(R.string.restoreactivity_apk_name) + this.readApkPackageName((String)this.apkNames.get(0));
         AlertDialog.Builder builder = new AlertDialog.Builder(handler.context);
         builder.setTitle(R.string.restoreactivity_do_you_want_to_install_apk);
         builder.setIcon(android.R.drawable.ic_dialog_alert);
         builder.setMessage(message);
         builder.setCancelable(false);
         DialogCancelListener cancelListener = new DialogCancelListener(this);
         builder.setOnCancelListener(cancelListener);
         NextDialogClickListener declineListener = new NextDialogClickListener(this);
         builder.setNegativeButton(android.R.string.cancel, declineListener);
         InstallApkClickListener acceptListener = new InstallApkClickListener(this);
         builder.setPositiveButton(android.R.string.ok, acceptListener);
         // Skipping a finishing activity avoids attaching a dialog window to an activity that is
         // going away.
         if (!handler.activity.isFinishing()) {
            ShowDialogRunnable showTask = new ShowDialogRunnable(this, builder);
            handler.activity.runOnUiThread(showTask);
         }
      }
   }
}

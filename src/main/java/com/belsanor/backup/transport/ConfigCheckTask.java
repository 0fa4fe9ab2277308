/*
 * Checks in the background whether a saved transport config can be written to. It connects, enters
 * the configured directory, creates a directory with a random UUID name, enters it, steps back and
 * deletes it. The outcome travels as a TestResult from runInBackground to onTargetPostExecute,
 * which shows a toast on failure and passes success and the profile to the callback. The callback
 * is told when the check starts as well, and is swapped along with the target when an activity is
 * recreated.
 */
package com.belsanor.backup.transport;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.WeakTargetTask;

import java.io.IOException;
import java.util.UUID;

@Deprecated
public final class ConfigCheckTask extends WeakTargetTask {
    private ResultCallback callback;

    public ConfigCheckTask(Activity act, ResultCallback callback) {
        super(act);
        this.callback = callback;
    }

    /**
     * A recreated activity takes over the result along with the target.
     */
    @Override
    public void setTarget(Object target) {
        super.setTarget(target);
        // The new target must implement ResultCallback, or this cast throws ClassCastException.
        callback = (ResultCallback) target;
    }

    @Override
    protected final Object runInBackground(Object target, Object... params) {
        // Only the first parameter is read, and it must be an AbstractConfig.
        return checkConfig((AbstractConfig) params[0]);
    }

    @Override
    protected final void onTargetPreExecute(Object target) {
        // The callback's onCheckStarted runs before the background check starts.
        if (callback != null) {
            callback.onCheckStarted(this);
        }
    }

    @Override
    protected final void onTargetPostExecute(Object target, Object result) {
        Activity activity = (Activity) target;
        TestResult connResult = (TestResult) result;
        // Status 2 marks a failure. The toast falls back to a generic message when the exception
        // carried no text.
        if (connResult.status == 2) {
            String msg = TextUtils.isEmpty(connResult.message) ? activity.getString(R.string.failure_config_check) : connResult.message;
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
        if (callback != null) {
            Log.d("com.belsanor.backup", "onPostExecute");
            callback.onCheckFinished(connResult.status != 2, connResult.profile);
        }
    }

    private static TestResult checkConfig(AbstractConfig... profiles) {
        AbstractConfig profile = profiles[0];
        Transport transport = TransportFactory.createTransport(profile);
        // A random UUID name keeps the test directory from clashing with existing entries.
        String testDirName = UUID.randomUUID().toString();
        try {
            transport.checkAvailable();
            transport.changeDirectory(profile.getDirectory());
            transport.makeDirectory(testDirName);
            transport.changeDirectory(testDirName);
            transport.goToParent();
            transport.deleteDirectory(testDirName);
        } catch (Exception e) {
            Log.v("com.belsanor.backup", profile.describe());
            Log.e("com.belsanor.backup", e.getMessage(), e);
            // For SMB, the exception text is replaced by one fixed localized message.
            if (transport instanceof SmbTransport) {
                String msg = BackupApplication.getLocalizedString(R.string.ftptransport_path_not_allowed);
                return new TestResult(msg);
            } else {
                return new TestResult(e.getMessage());
            }
        } finally {
            try {
                if (transport != null) {
                    transport.close();
                }
            } catch (IOException e) {
                // The result above stands
            }
        }

        // Reached only when no step threw; the boolean results of the transport calls are not
        // checked.
        return new TestResult(profile);
    }
}

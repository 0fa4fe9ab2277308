/*
 * Applies host-scan messages to a progress bar and an adapter of host-name strings, holding the
 * bar's lock for each message. Code 2 advances the bar by one. Code 5 adds the host in obj unless
 * it is already listed. Code 1 fills the bar, hides it and sorts the hosts with
 * HostNameComparator. Any other code is ignored.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

final class ProgressHandler extends Handler {
    private Activity activity;
    private final ArrayAdapter adapter;
    private final ProgressBar progressBar;

    public ProgressHandler(Activity activity, ArrayAdapter adapter, ProgressBar progressBar) {
        this.activity = activity;
        this.adapter = adapter;
        this.progressBar = progressBar;
    }

    @Override
    public final void handleMessage(Message message) {
        synchronized (progressBar) {
            switch (message.what) {
            case 1:
                // Jumps to the maximum so the bar reads full however many step messages arrived.
                progressBar.setProgress(progressBar.getMax());
                progressBar.setVisibility(View.GONE);
                adapter.sort(new HostNameComparator(this));
                break;
            
            case 2:
                progressBar.setProgress(1 + progressBar.getProgress());
                break;
            
            case 5:
                // add the found host unless it is already listed
                String host = (String) message.obj;
                int i = 0;
                // This is a linear scan that returns on the first equal name, so a second code 5
                // for the same host leaves the list unchanged.
                while (i < adapter.getCount())  {
                    if (!((String)adapter.getItem(i)).equals(host))  {
                        i++;
                    } else {
                        return;
                    }
                }
                adapter.add((String)message.obj);
                break;
            }
        }
    }
}

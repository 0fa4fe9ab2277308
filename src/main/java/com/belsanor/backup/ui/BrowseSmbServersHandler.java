/*
 * Applies host-scan messages to the SMB browse screen on the handler's thread. A finish message
 * fills and hides the progress bar, and each scanned host advances it by one. Each found address
 * is added to the host list unless it is already listed. All of this runs while holding the lock
 * on the activity's progress bar.
 */
package com.belsanor.backup.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class BrowseSmbServersHandler extends Handler {

	private BrowseSmbServersActivity activity;

	BrowseSmbServersHandler(final BrowseSmbServersActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(final Message msg) {
		synchronized (activity.hostProgress) {
			switch (msg.what) {
				// scan finished
				case 1: {
					activity.hostProgress.setProgress(activity.hostProgress.getMax());
					activity.hostProgress.setVisibility(View.GONE);
					break;
				}
				// one host scanned
				case 2: {
					activity.hostProgress.setProgress(activity.hostProgress.getProgress() + 1);
					break;
				}
				// host found
				case 5: {
					final String addr = (String) msg.obj;
					// Linear scan comparing labels case-insensitively; a repeated address returns
					// early without adding anything.
					for (int i = 0; i < activity.hostAdapter.getCount(); i++) {
						SmbServerItem item = (SmbServerItem) activity.hostAdapter.getItem(i);

						if (item.getLabel().equalsIgnoreCase(addr)) {
							// Duplicate
							return;
						}
					}

					activity.hostAdapter.add(new SmbServerItem(activity, addr));
					break;
				}
			}
		}
	}
}

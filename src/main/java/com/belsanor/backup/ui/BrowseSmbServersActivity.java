/*
 * Lists hosts found on the device's local subnet that a background scan reports for the given
 * SMB-related ports. Picking a host opens the shares browser with a fresh SmbConfig for it. The
 * scan takes all 256 addresses sharing the device's first three octets, runs HostScanner on a
 * plain thread, and reports through a BrowseSmbServersHandler bound to this activity. The add
 * button opens manual SMB setup instead. Both paths finish this activity.
 */
package com.belsanor.backup.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.scan.HostScanner;
import com.belsanor.backup.util.NetUtils;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class BrowseSmbServersActivity extends ListActivity {

	/**
	 * Constructs an array of IP addresses for current subnet.
	 * 
	 * @return An array of subnet's IP addresses (i.e. in class C: 1.1.1.X).
	 */
	private static String[] calculateSubnetIpAddresses() {
		// A null address means no local address was found. The prefix then falls back to "0.0.0".
		final String ip = NetUtils.getLocalIpAddress();
		String subnetPrefix;
		if (ip == null) {
			subnetPrefix = "0.0.0";
		} else {
			// Assumes a dotted IPv4 address with at least three parts; an address a.b.c.d gives
			// the prefix a.b.c.
			final String[] parts = ip.split("\\.");
			subnetPrefix = new StringBuilder(parts[0]).append(".").append(parts[1]).append(".")
					.append(parts[2]).toString();
		}
		final List<String> addresses = new ArrayList<String>();
		// The bound is inclusive, giving 256 addresses from prefix.0 to prefix.255.
		for (int i = 0; i <= 255; i++) {
			addresses.add(new StringBuilder(subnetPrefix).append(".").append(i).toString());
		}
		return addresses.toArray(new String[addresses.size()]);
	}

	/** The ports required to be checked. */
	private final static int[] smbPorts;

	/** The address adapter. */
	BrowseItemAdapter hostAdapter;

	/** Host loading progress. */
	ProgressBar hostProgress;

	static {
		// HostScanner receives every one of these four ports along with the address list.
		smbPorts = new int[] {
				137, 138, 139, 445
		};
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// Without an intent there is nothing to set up, so the activity closes at once.
		if (intent == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_settings_smb_servers);
		Tracker.getInstance(this).trackPageView("/Config/Smb");

		hostAdapter = new BrowseItemAdapter(this, new ArrayList<SmbServerItem>());
		setListAdapter(hostAdapter);
		hostProgress = (ProgressBar) findViewById(R.id.progress_host_loading);
		UiUtils.applyProgressDrawable(getResources(), hostProgress);
		UiUtils.setupInfoPanel(this, R.string.help_configsmb_title_collapse,
				R.string.help_configsmb_title_unwrap, R.string.help_configsmb_description,
				"ConfigSmb");
		// The subnet is taken from the device's address at each start.
		final HostScanner hostScanner = new HostScanner(calculateSubnetIpAddresses(), smbPorts,
				new BrowseSmbServersHandler(this));
		// The scan runs on its own thread, off the UI thread. Results reach the list only through
		// the handler passed to HostScanner.
		new Thread(hostScanner).start();
	}

	@Override
	protected void onListItemClick(final ListView listView, final View view, final int position,
			final long id) {
		final SmbServerItem item = (SmbServerItem) hostAdapter.getItem(position);
		final SmbConfig config = new SmbConfig();
		config.setHost("smb://" + item.getLabel());
		config.setDirectory("");
		final Intent intent = new Intent(BrowseSmbServersActivity.this,
				BrowseSmbSharesActivity.class);
		// The cast selects the Parcelable overload of putExtra, and BrowseSmbSharesActivity reads
		// the config back under this key.
		intent.putExtra("com.belsanor.backup.Operation", (Parcelable) config);
		startActivity(intent);
		finish();

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/** Home button click handler. */
	public void onHomeClick(final View target) {
		UiUtils.startMainActivity(this);
	}

	/** Add button click handler. */
	public void onAddClick(final View target) {
		final Intent intent = new Intent(this, TransportConfigSmbActivity.class);
		// Under the same key this screen otherwise uses for a Parcelable config, the manual setup
		// screen gets the string "restore".
		intent.putExtra("com.belsanor.backup.Operation", "restore");
		intent.putExtra("isFirst", true);
		startActivity(intent);
		finish();
	}

}

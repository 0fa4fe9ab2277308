package com.belsanor.backup.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belsanor.backup.testing.SambaServer;
import com.belsanor.backup.util.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** The SMB host scan, pointed at this machine through the device's wifi address. */
@RunWith(RobolectricTestRunner.class)
public class HostScanTest {

	private SambaServer samba;

	@Before
	public void setUp() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(SambaServer.HOST));
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		samba = new SambaServer();
	}

	@After
	public void tearDown() throws Exception {
		samba.stop();
	}

	/** The device address with the ports the SMB screens probe: only Samba's 445 answers. */
	@Test
	public void scanFindsSamba() throws Exception {
		String device = NetUtils.getLocalIpAddress();
		assertEquals(SambaServer.HOST, device);
		final List<String> probed = new ArrayList<String>();
		final List<String> found = new ArrayList<String>();
		final List<Integer> finished = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					probed.add((String) msg.obj);
				} else if (msg.what == 5) {
					found.add((String) msg.obj);
				} else {
					finished.add(msg.what);
				}
			}
		};
		new HostScanner(new String[] { device }, new int[] { 137, 138, 139, 445 }, handler).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, probed.size());
		assertTrue(probed.contains(device));
		assertEquals(1, found.size());
		assertEquals(InetAddress.getByName(device).getHostName(), found.get(0));
		assertEquals(1, finished.size());
		assertEquals(Integer.valueOf(1), finished.get(0));
	}
}

/*
 * Checks that an uncaught exception ends up as a mail. Before each test a GreenMail SMTP server is
 * started and JavaMail's system properties are pointed at it. The test then crashes a thread and
 * waits, first for ErrorReporter to pass the exception on and then for the message to arrive. The
 * handler that ErrorReporter forwards to is replaced through reflection, so the JVM keeps running.
 * The properties are cleared after each test, so no later test sends to the stopped server.
 */
package com.belsanor.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.acra.ErrorReporter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * An uncaught exception is reported by e-mail, here to an SMTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	/**
	 * These are the same keys startServer sets, and stopServer clears exactly these, so any new
	 * setting must be added here too.
	 */
	private static final String[] SETTINGS = { "mail.smtp.host", "mail.smtp.port", "mail.smtp.ssl.enable",
			"mail.smtp.auth" };

	private GreenMail smtp;

	@Before
	public void startServer() {
		// Port 0 lets the system pick a free port, which is read back below once the server has
		// started.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		System.setProperty("mail.smtp.ssl.enable", "false");
		System.setProperty("mail.smtp.auth", "false");
	}

	@After
	public void stopServer() {
		for (String setting : SETTINGS) {
			System.clearProperty(setting);
		}
		smtp.stop();
	}

	@Test
	public void anUncaughtExceptionIsMailedWithItsReport() throws Exception {
		// Since Android 10 an ordinary application may not read the phone's ids.
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		Shadows.shadowOf(phone).setReadPhoneStatePermission(false);
		// What the platform would do after the report is sent (end the process) is left out.
		final CountDownLatch handled = new CountDownLatch(1);
		// The private field is written by name; the latch opens once the report path reaches this
		// handler.
		ReflectionHelpers.setField(ErrorReporter.getInstance(), "mDfltExceptionHandler",
				new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread t, Throwable e) {
						handled.countDown();
					}
				});

		// The thread has no handler of its own, so its exception goes to the default
		// uncaught-exception handler.
		Thread crashing = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("crash under test");
			}
		});
		crashing.start();
		assertTrue(handled.await(60, TimeUnit.SECONDS));
		// The latch alone does not show delivery, so the server is waited on for one message for
		// up to 10 seconds.
		assertTrue(smtp.waitForIncomingEmail(10000, 1));

		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("support@mail.example", mails[0].getAllRecipients()[0].toString());
		assertEquals("bugreport@mail.example", mails[0].getFrom()[0].toString());
		// The subject doubles as the failure message, so it is shown if the pattern does not
		// match; the ID may be negative.
		assertTrue(mails[0].getSubject(), mails[0].getSubject().matches("Sample App bug report\\. .* ID = -?[0-9]+"));
		String body = GreenMailUtil.getBody(mails[0]);
		assertTrue(body, body.contains("IllegalStateException: crash under test"));
	}
}

/*
 * Sends e-mail through JavaMail with SMTP authentication. The constructor builds one Session from
 * system-property overrides and their defaults. It registers itself as the Authenticator, so the
 * session gets user and password from getPasswordAuthentication. send builds a MimeMessage, plain
 * text without an attachment or a two-part multipart otherwise, and hands it to Transport.send. A
 * JsseProvider is added to the security providers once, when the class loads.
 */
package com.belsanor.backup.jsse;

import java.security.Security;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends crash reports by e-mail over SMTP. The server is the mail service of the report
 * addresses unless the system properties mail.smtp.host, mail.smtp.port, mail.smtp.ssl.enable
 * and mail.smtp.auth name another one.
 */
public final class BugReportMailer extends javax.mail.Authenticator {

    private static final String MAIL_HOST = "smtp.mail.example";
    private static final String MAIL_PORT = "465";

    static {
        // Runs once per class load. Security.addProvider appends the provider after those already
        // installed and does nothing if one with the same name is present.
        Security.addProvider(new JsseProvider());
    }

    private final String user;
    private final String password;
    private final Session session;

    public BugReportMailer(final String user, final String password) {
        this.user = user;
        this.password = password;

        final Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", MAIL_HOST));
        props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", MAIL_PORT));
        // SSL defaults to on, so the default port 465 expects TLS from the first byte rather than
        // a STARTTLS upgrade.
        props.setProperty("mail.smtp.ssl.enable", System.getProperty("mail.smtp.ssl.enable", "true"));
        props.setProperty("mail.smtp.auth", System.getProperty("mail.smtp.auth", "true"));
        // With quitwait off, the transport closes without waiting for the server's reply to QUIT.
        props.setProperty("mail.smtp.quitwait", "false");

        // Passing this as the authenticator is what makes the session call
        // getPasswordAuthentication when mail.smtp.auth is true.
        session = Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    /**
     * Sends body to the comma-separated recipients; a non-empty attachment names a file that is
     * sent along.
     */
    public synchronized void send(final String subject, final String body, final String sender,
            final String recipients, final String attachment) throws MessagingException {
        final MimeMessage message = new MimeMessage(session);
        message.setSender(new InternetAddress(sender));
        message.setFrom(new InternetAddress(sender));
        message.setSubject(subject);
        // InternetAddress.parse splits the list at commas and throws AddressException on a
        // malformed address.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        if (attachment == null || attachment.length() == 0) {
            message.setText(body);
        } else {
            final MimeBodyPart text = new MimeBodyPart();
            text.setText(body);
            final MimeBodyPart file = new MimeBodyPart();
            final FileDataSource source = new FileDataSource(attachment);
            file.setDataHandler(new DataHandler(source));
            // The attachment is named after the file's own name, without its directory.
            file.setFileName(source.getName());
            final Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(text);
            multipart.addBodyPart(file);
            message.setContent(multipart);
        }
        Transport.send(message);
    }
}

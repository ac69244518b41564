/*
 * The constructor builds one mail Session from the host, port and login, and every sendMail call
 * reuses it. sendMail builds a UTF-8 MimeMessage from the configured sender and hands it to
 * Transport, turning any failure into false.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * Sends the program's notification mails through the SMTP server of the e-mail settings. Port
 * 465 uses SSL; other ports start TLS when the server offers it.
 */
public class JavaXMailUtil {

    private final String address;
    private final String displayName;
    private final Session session;

    public JavaXMailUtil(String address, String password, String displayName, String host, int port) {
        this.address = address;
        this.displayName = displayName;
        Properties properties = new Properties();
        properties.put("mail.smtp.host", host);
        properties.put("mail.smtp.port", String.valueOf(port));
        // Authentication is requested only when a password is given; with an empty or null
        // password the server is used without a login.
        properties.put("mail.smtp.auth", String.valueOf(password != null && !password.isEmpty()));
        // Both values are in milliseconds, so connecting or reading fails after 30 seconds instead
        // of blocking the caller indefinitely.
        properties.put("mail.smtp.connectiontimeout", "30000");
        properties.put("mail.smtp.timeout", "30000");
        // Port 465 uses SSL from the first byte; any other port, such as 587 or 25, connects in
        // plain text first.
        if (port == 465) {
            properties.put("mail.smtp.ssl.enable", "true");
        } else {
            properties.put("mail.smtp.starttls.enable", "true");
        }
        // getInstance, not getDefaultInstance, so each instance keeps its own properties and
        // login.
        this.session = Session.getInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // The login comes from the constructor parameters captured by this authenticator;
                // the password is kept in no field.
                return new PasswordAuthentication(address, password);
            }
        });
    }

    /**
     * Sends a plain-text mail. Returns whether the server accepted it; a failure is logged.
     */
    public boolean sendMail(String recipient, String subject, String body) {
        try {
            MimeMessage message = new MimeMessage(session);
            // A blank display name sends the bare address. Giving a name with a charset can throw
            // UnsupportedEncodingException, which is why that exception is caught.
            message.setFrom(displayName == null || displayName.isBlank()
                    ? new InternetAddress(address)
                    : new InternetAddress(address, displayName, "UTF-8"));
            // parse accepts a comma-separated list, so one recipient string can name several
            // addresses; a malformed one throws and the method returns false.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8");
            // Each call opens a connection, sends the message and closes it again.
            Transport.send(message);
            return true;
        } catch (MessagingException | UnsupportedEncodingException e) {
            if (IPTVBoss.getMainLogger() != null) {
                // Only the subject and the exception message are logged, never the body.
                IPTVBoss.getMainLogger().write("Could not send mail \"" + subject + "\": " + e.getMessage(), LogLevel.INFO);
            }
            return false;
        }
    }
}

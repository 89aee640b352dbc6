/*
 * Collects a message's settings, body lines and attachments through chained setters that each
 * return the same object. It only touches the network in sendEmail, which builds a JavaMail
 * session and a multipart message from that state and sends it. Nothing is reset after sending, so
 * a second sendEmail call sends the same content again.
 */
package com.linkedin.batch.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * A mail built line by line and sent over SMTP to the host, on the port of the mail.smtp.port
 * system property (25 when unset), authenticating when a user is given.
 */
public class EmailMessage {

    private final String host;
    private final String user;
    private final String password;
    /**
     * Recipients keep their insertion order, and duplicates are not removed.
     */
    private final List<String> toAddresses = new ArrayList<String>();
    private final List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();
    private final StringBuilder body = new StringBuilder();
    private String fromAddress;
    /**
     * These defaults apply when the setters are never called: an empty subject and a plain-text
     * body.
     */
    private String subject = "";
    private String mimeType = "text/plain";

    public EmailMessage(String host, String user, String password) {
        this.host = host;
        this.user = user;
        this.password = password;
    }

    public EmailMessage addAllToAddress(Collection<String> addresses) {
        toAddresses.addAll(addresses);
        return this;
    }

    public EmailMessage setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
        return this;
    }

    public EmailMessage setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public EmailMessage setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public EmailMessage println(Object line) {
        // append(Object) turns null into "null", and println(3) adds "3" followed by a newline.
        body.append(line).append('\n');
        return this;
    }

    public EmailMessage addAttachment(String name, InputStream stream) throws IOException, MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        // ByteArrayDataSource reads the whole stream into memory here, and every attachment is
        // typed application/octet-stream whatever its name.
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(stream, "application/octet-stream")));
        part.setFileName(name);
        attachments.add(part);
        return this;
    }

    public void sendEmail() throws MessagingException {
        // Authentication is on only for a non-null, non-empty user, and the password is then
        // passed as given.
        boolean auth = user != null && user.length() > 0;
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        // Example: with no mail.smtp.port system property set, the session uses port 25.
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        props.put("mail.smtp.auth", Boolean.toString(auth));
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(fromAddress));
        for (String address : toAddresses)
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
        message.setSubject(subject);
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setContent(body.toString(), mimeType);
        // The text part is added first, so the attachments always follow it, in the order they
        // were added.
        multipart.addBodyPart(text);
        for (MimeBodyPart attachment : attachments)
            multipart.addBodyPart(attachment);
        message.setContent(multipart);

        Transport transport = session.getTransport("smtp");
        try {
            if (auth)
                transport.connect(host, user, password);
            else
                transport.connect();
            // getAllRecipients returns the TO addresses added above, and the transport is closed
            // in finally even when connect or send throws.
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
    }
}

/*
 * Holds the SMTP settings and recipients received with the job list. It persists them as one JSON
 * object with the keys smtp_properties and recipients in MailProperties.txt in the working
 * directory. The checkIf...Same methods compare the received values with the kept ones and replace
 * them when they differ; the file is written only by the write methods. sendMail uses the kept
 * values, while sendMailIfMailPropertiesFileExist reads the file instead. Both go through send,
 * which builds a new JavaMailSenderImpl for each mail. Mail failures are logged and never thrown
 * to the caller.
 */
package com.evberex.OrganizationUpdater.utility;

import com.evberex.OrganizationUpdater.model.JobListResponse;
import com.evberex.OrganizationUpdater.model.MailProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.stereotype.Service;

/**
 * Keeps the mail settings and recipients sent with the job list, stores them in
 * MailProperties.txt in the working directory and mails error messages with them.
 */
@Service
public class MailUtility implements LoggerSupport {

    /**
     * Resolved against user.dir each time, so the file follows the working directory.
     */
    private static final String MAIL_PROPERTIES_FILE = "MailProperties.txt";

    private FileUtility fileUtility;
    /**
     * Stays null until it is set or until checkIfMailPropertiesSame sees differing settings.
     */
    private MailProperties mailProperties;
    private List<String> recipients;

    /**
     * Returns true when the settings cannot be used, that is when they are null or the host is
     * null or blank.
     */
    public Boolean nullCheckMailProperties(MailProperties properties) {
        return Objects.isNull(properties) || Objects.isNull(properties.getHost()) || properties.getHost().trim().isEmpty();
    }

    public MailProperties getMailProperties() {
        return mailProperties;
    }

    public void setMailProperties(MailProperties mailProperties) {
        this.mailProperties = mailProperties;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }

    public void writeMailProperties() {
        // The org.json bean constructor builds the object from the getters.
        // sendMailIfMailPropertiesFileExist reads it back into MailProperties with Jackson.
        writeToMailPropertiesFile("smtp_properties", new JSONObject(mailProperties));
    }

    public void writeRecipients() {
        writeToMailPropertiesFile("recipients", new JSONArray(recipients));
    }

    /**
     * True when the received settings equal the kept ones; otherwise the received ones are kept.
     */
    public Boolean checkIfMailPropertiesSame(JobListResponse jobInfo) {
        ObjectMapper objectMapper = new ObjectMapper();
        // Comparing Jackson trees makes two separate objects with equal property values count as
        // the same, without relying on MailProperties.equals.
        if (objectMapper.valueToTree(jobInfo.getMailProperties()).equals(objectMapper.valueToTree(mailProperties))) {
            return true;
        }
        // Only memory is updated here; the file changes only after writeMailProperties.
        mailProperties = jobInfo.getMailProperties();
        return false;
    }

    /**
     * True when the received recipients equal the kept ones; otherwise the received ones are kept.
     */
    public Boolean checkIfRecipientsSame(JobListResponse jobInfo) {
        // List equality depends on order, so the same addresses in a new order count as a change.
        // Two null lists count as the same.
        if (Objects.equals(jobInfo.getRecipients(), recipients)) {
            return true;
        }
        recipients = jobInfo.getRecipients();
        return false;
    }

    public void sendMail(String subject, String message) {
        send(mailProperties, recipients, subject, message);
    }

    /**
     * Used while nothing is kept: mails the message with the settings and recipients stored in
     * MailProperties.txt, if that file exists.
     */
    public void sendMailIfMailPropertiesFileExist(String message) {
        File file = getMailPropertiesFile();
        if (Boolean.FALSE.equals(file.exists())) {
            getLogger().info(MAIL_PROPERTIES_FILE + " not found. The error could not be mailed.");
            return;
        }
        try {
            JSONObject mailFile = new JSONObject(fileUtility.getTxtFileContent(file.toPath()));
            // A missing smtp_properties or recipients key throws, and the catch below only logs
            // it, so no mail is sent.
            MailProperties properties = new ObjectMapper().readValue(mailFile.getJSONObject("smtp_properties").toString(), MailProperties.class);
            List<String> fileRecipients = new ArrayList<>();
            mailFile.getJSONArray("recipients").forEach(recipient -> fileRecipients.add(recipient.toString()));
            send(properties, fileRecipients, "Organization Updater Error Message", message);
        } catch (Exception exception) {
            getLogger().info("Mail properties could not read from " + MAIL_PROPERTIES_FILE + ".", exception);
        }
    }

    private void send(MailProperties properties, List<String> to, String subject, String message) {
        // A missing host, a null recipient list or an empty one is logged and nothing is sent.
        if (nullCheckMailProperties(properties) || Objects.isNull(to) || to.isEmpty()) {
            getLogger().info("Mail properties or recipients are missing. The mail could not be sent.");
            return;
        }
        try {
            JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
            mailSender.setHost(properties.getHost());
            // A null port or one that is not a number throws here and is only logged by the catch
            // below.
            mailSender.setPort(Integer.parseInt(properties.getPort().trim()));
            Properties javaMailProperties = new Properties();
            // Authentication and SSL are on only for the text "true" in any case; null or any
            // other value turns them off.
            javaMailProperties.put("mail.smtp.auth", String.valueOf("true".equalsIgnoreCase(properties.getUseAuthorization())));
            javaMailProperties.put("mail.smtp.ssl.enable", String.valueOf("true".equalsIgnoreCase(properties.getUseSSL())));
            mailSender.setJavaMailProperties(javaMailProperties);
            if ("true".equalsIgnoreCase(properties.getUseAuthorization())) {
                mailSender.setUsername(properties.getUser());
                mailSender.setPassword(properties.getPassword());
            }
            SimpleMailMessage mail = new SimpleMailMessage();
            mail.setFrom(properties.getFrom());
            mail.setTo(to.toArray(new String[0]));
            mail.setSubject(subject);
            mail.setText(message);
            mailSender.send(mail);
            getLogger().info("Error mail sent to " + String.join(", ", to));
        } catch (Exception exception) {
            getLogger().info("Something went wrong while sending the mail.", exception);
        }
    }

    /**
     * Sets one key of MailProperties.txt and keeps the other.
     */
    private void writeToMailPropertiesFile(String key, Object value) {
        File file = getMailPropertiesFile();
        try {
            // The current file is read first so that the other key is kept. For example, writing
            // recipients leaves an existing smtp_properties entry untouched.
            JSONObject mailFile = file.exists() ? new JSONObject(fileUtility.getTxtFileContent(file.toPath())) : new JSONObject();
            mailFile.put(key, value);
            fileUtility.writeToFile(file.getPath(), mailFile.toString());
        } catch (IOException ioException) {
            getLogger().info("Mail properties could not write to " + MAIL_PROPERTIES_FILE + " file.", ioException);
        }
    }

    private File getMailPropertiesFile() {
        return new File(System.getProperty("user.dir"), MAIL_PROPERTIES_FILE);
    }

    public MailUtility(final FileUtility fileUtility) {
        this.fileUtility = fileUtility;
    }
}

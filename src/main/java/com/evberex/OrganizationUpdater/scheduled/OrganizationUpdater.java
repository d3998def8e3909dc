/*
 * Runs once a minute under Spring scheduling: it fetches a job list from the server, reads each
 * job's sources through the matching reader, sends the resulting files to the server and reports a
 * status code for each job. The scheduled method first runs a one-time version update and syncs
 * mail alarm settings from the job list response. For each job it parses every source's JSON
 * parameters into a type-specific model and builds SendFileModal records through setSendFileInfo.
 * It then sends those records either as one batch or one by one, moving each file to a processed
 * or errors folder. Failures pass through checkAndProcess, which mails or reports them and may end
 * the process, and sendIsSuccess posts each state code with the elapsed time.
 */
package com.evberex.OrganizationUpdater.scheduled;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.evberex.OrganizationUpdater.configuration.ProjectProperties;
import com.evberex.OrganizationUpdater.dataSource.CUCM;
import com.evberex.OrganizationUpdater.dataSource.FileSource;
import com.evberex.OrganizationUpdater.dataSource.GrandStream;
import com.evberex.OrganizationUpdater.dataSource.LDAP;
import com.evberex.OrganizationUpdater.dataSource.SQL;
import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;
import com.evberex.OrganizationUpdater.model.JobListResponse;
import com.evberex.OrganizationUpdater.model.JobProperties;
import com.evberex.OrganizationUpdater.model.SendFileModal;
import com.evberex.OrganizationUpdater.model.SourceProperties;
import com.evberex.OrganizationUpdater.model.dataSource.CUCMModal;
import com.evberex.OrganizationUpdater.model.dataSource.FileModal;
import com.evberex.OrganizationUpdater.model.dataSource.GrandStreamModal;
import com.evberex.OrganizationUpdater.model.dataSource.LDAPModal;
import com.evberex.OrganizationUpdater.model.dataSource.SQLModal;
import com.evberex.OrganizationUpdater.service.ServerService;
import com.evberex.OrganizationUpdater.utility.FileUtility;
import com.evberex.OrganizationUpdater.utility.HttpUtility;
import com.evberex.OrganizationUpdater.utility.LoggerSupport;
import com.evberex.OrganizationUpdater.utility.MailUtility;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Logging comes from LoggerSupport through getLogger and getTraceLogger; state shared across runs
 * is the mail settings held by mailUtility and the static first-run flag.
 */
@Service
public class OrganizationUpdater implements LoggerSupport {

    private SQL sql;
    private LDAP ldap;
    private CUCM cucm;
    private FileSource file;
    private MailUtility mailUtility;
    private GrandStream grandStream;
    private HttpUtility httpUtility;
    private FileUtility fileUtility;
    private VersionUpdate versionUpdate;
    private ServerService serverService;
    private ProjectProperties projectProperties;
    /**
     * Static, so the version update happens once per loaded class, not per instance; it turns
     * false only after update() returns without throwing.
     */
    private static Boolean isFirstRun = true;

    /**
     * Spring's six-field cron fires at second zero of every minute; each run handles the whole job
     * list before returning.
     */
    @Scheduled(cron = "0 * * ? * *")
    public void startOrganizationUpdater() {

        getLogger().info("System is up");

        JobProperties jobProperties = new JobProperties();
        // Stays 0 until the first job starts, so a failure before that reports a duration equal to
        // the current epoch milliseconds.
        Long startTime = 0L;
        try {
            updateVersionIfFirstRun();

            JobListResponse jobInfo = serverService.getJobList();

            // Must come before any job is processed, since checkAndProcess decides whether to exit
            // from the mail settings this call loads.
            checkResultsAndLog(jobInfo);

            // One mapper is reused to parse every source's parameter JSON in this run.
            ObjectMapper objectMapper = new ObjectMapper();

            if (Boolean.FALSE.equals(jobInfo.getJobList().isEmpty())) {

                for (JobProperties job : jobInfo.getJobList()) {

                    startTime = System.currentTimeMillis();

                    // Plain counters advance for every source of a type, while processed counters
                    // advance only when a record is added; a second LDAP source that returns null
                    // leaves ldapCounter at 2 and processedLdapCounter at 1.
                    Integer fileCounter = 0;
                    Integer ldapCounter = 0;
                    Integer cucmCounter = 0;
                    Integer msSqlCounter = 0;
                    Integer mySqlCounter = 0;
                    Integer postgresCounter = 0;
                    Integer grandStreamCounter = 0;

                    Integer processedFileCounter = 0;
                    Integer processedLdapCounter = 0;
                    Integer processedCucmCounter = 0;
                    Integer processedGrandStreamCounter = 0;
                    Integer processedMsSqlCounter = 0;
                    Integer processedMySqlCounter = 0;
                    Integer processedPostgresCounter = 0;

                    List<SendFileModal> fileInfo = new ArrayList<>();

                    // Keeps the current job visible to the outer catch and to the multi-file error
                    // path.
                    jobProperties = job;

                    // Each file source overwrites this flag, so the last type-1 source decides the
                    // sending mode for the whole job; jobs with no file source use single mode.
                    boolean multiFile = false;

                    ArrayList<SourceProperties> sourceList = job.getSourceList();

                    try {
                        getLogger().info("Starting to " + job.getJobName());

                        for (SourceProperties source : sourceList) {
                            String fileName = null;
                            // Source types with no case here, such as 8, add nothing; a null type
                            // fails on unboxing.
                            switch (source.getSourceType()) {
                                case 1: {
                                    FileModal fileModal = objectMapper.readValue(source.getSourceParams(), FileModal.class);
                                    // Both slash kinds become the platform separator, so on
                                    // Windows "C:/in\\a.csv" becomes "C:\\in\\a.csv".
                                    fileModal.setPath(fileModal.getPath().replace("/", File.separator).replace("\\", File.separator));
                                    fileModal.setJobName(job.getJobName());
                                    fileModal.setJobCount(fileCounter);
                                    fileModal.setJobType(job.getJobType().toString());
                                    // The counter advances before setSendFileInfo, so the first
                                    // file source gets job count 0 on its FileModal and 1 on its
                                    // send record.
                                    fileCounter++;

                                    multiFile = (fileModal.getJobType().equals("5") || fileModal.getJobType().equals("6") ||
                                            fileModal.getJobType().equals("7") || fileModal.getJobType().equals("8")
                                            || fileModal.getJobType().equals("9")) &&
                                            (fileModal.getPath().contains("*") || fileModal.getPath().contains("?"));

                                    // In single mode the result is used as one file name; in multi
                                    // mode it is read as a map of four parallel lists, and any
                                    // other result adds no records.
                                    Object fileNameObj = file.getInformationFromFile(fileModal, source);

                                    if (!multiFile) {
                                        fileName = fileNameObj.toString();
                                        fileInfo.add(setSendFileInfo(fileName, job, fileCounter, source,
                                                processedFileCounter, fileModal.getPath(),
                                                fileModal.getNewFormatPath(),
                                                null, null));
                                        processedFileCounter++;

                                    } else {
                                        if (fileNameObj instanceof Map) {
                                            Map<String, Object> multiFileReadResult = (Map<String, Object>) fileNameObj;
                                            List<String> readFileNames = (List<String>) multiFileReadResult.get("readFileNames");
                                            List<String> readFilePaths = (List<String>) multiFileReadResult.get("readFilePaths");
                                            List<String> readFileTargetNames = (List<String>) multiFileReadResult.get("readFileTargetNames");
                                            List<String> formattedFileNames = (List<String>) multiFileReadResult.get("formattedFileNames");
                                            // The four lists are read with the same index, so each
                                            // must be at least as long as readFileNames; with
                                            // fileCounter already at 1, three matched files get
                                            // counts 1, 2, 3 and processed counts 0, 1, 2, leaving
                                            // fileCounter at 4.
                                            if (!CollectionUtils.isEmpty(readFileNames)) {
                                                for (int i = 0; i < readFileNames.size(); i++) {
                                                    Integer currentFileCounter = fileCounter;
                                                    fileCounter++;
                                                    Integer currentProcessedFileCounter = processedFileCounter;
                                                    processedFileCounter++;
                                                    fileInfo.add(setSendFileInfo(readFileNames.get(i), job, currentFileCounter, source,
                                                            currentProcessedFileCounter, fileModal.getPath(),
                                                            formattedFileNames.get(i), readFilePaths.get(i), readFileTargetNames.get(i)));
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                                case 2: {
                                    LDAPModal ldapModal = objectMapper.readValue(source.getSourceParams(), LDAPModal.class);
                                    ldapModal.setJobName(job.getJobName());
                                    ldapModal.setJobCount(ldapCounter);
                                    ldapModal.setJobType(job.getJobType().toString());
                                    ldapCounter++;
                                    // A null result means the source produced no file; its counter
                                    // has already advanced, but no record is added.
                                    fileName = ldap.getInformationFromLDAP(ldapModal, source);
                                    if (Objects.nonNull(fileName)) {
                                        fileInfo.add(setSendFileInfo(fileName, job, ldapCounter, source,
                                                processedLdapCounter, ldapModal.getHost(), null, null, null));
                                        processedLdapCounter++;
                                    }
                                }
                                break;
                                case 3: {
                                    CUCMModal cucmModal = objectMapper.readValue(source.getSourceParams(), CUCMModal.class);
                                    cucmModal.setJobName(job.getJobName());
                                    cucmModal.setJobCount(cucmCounter);
                                    cucmModal.setJobType(job.getJobType().toString());
                                    cucmCounter++;
                                    fileName = cucm.getInformationFromCUCM(cucmModal, source);

                                    if (Objects.nonNull(fileName)) {
                                        fileInfo.add(setSendFileInfo(fileName, job, cucmCounter, source, processedCucmCounter,
                                                cucmModal.getUrl(), null, null, null));
                                        processedCucmCounter++;
                                    }

                                }
                                break;
                                case 4: {
                                    GrandStreamModal grandStreamModal = objectMapper.readValue(source.getSourceParams(), GrandStreamModal.class);
                                    grandStreamModal.setJobName(job.getJobName());
                                    grandStreamModal.setJobCount(grandStreamCounter);
                                    grandStreamModal.setJobType(job.getJobType().toString());
                                    grandStreamCounter++;
                                    fileName = grandStream.getInformationFromGrandStream(grandStreamModal, source);
                                    if (Objects.nonNull(fileName)) {
                                        fileInfo.add(setSendFileInfo(fileName, job, grandStreamCounter, source, processedGrandStreamCounter,
                                                grandStreamModal.getUrl(), null, null, null));
                                        processedGrandStreamCounter++;
                                    }
                                }
                                break;
                                case 5: {
                                    // Types 5 and 6 both go through getInformationFromDatabase and
                                    // differ only in the dbType set on the model; type 7 goes
                                    // through getInformationFrom3CX.
                                    SQLModal msSqlModal = objectMapper.readValue(source.getSourceParams(), SQLModal.class);
                                    msSqlModal.setJobName(job.getJobName());
                                    msSqlModal.setJobCount(msSqlCounter);
                                    msSqlModal.setDbType("MsSQL");
                                    msSqlModal.setJobType(job.getJobType().toString());
                                    msSqlCounter++;
                                    fileName = sql.getInformationFromDatabase(msSqlModal, source);
                                    if (Objects.nonNull(fileName)) {
                                        fileInfo.add(setSendFileInfo(fileName, job, msSqlCounter, source, processedMsSqlCounter,
                                                msSqlModal.getUrl(), null, null, null));
                                        processedMsSqlCounter++;
                                    }
                                }
                                break;
                                case 6: {
                                    SQLModal mySqlModal = objectMapper.readValue(source.getSourceParams(), SQLModal.class);
                                    mySqlModal.setJobName(job.getJobName());
                                    mySqlModal.setJobCount(mySqlCounter);
                                    mySqlModal.setDbType("MySQL");
                                    mySqlModal.setJobType(job.getJobType().toString());
                                    mySqlCounter++;
                                    fileName = sql.getInformationFromDatabase(mySqlModal, source);
                                    if (Objects.nonNull(fileName)) {
                                        fileInfo.add(setSendFileInfo(fileName, job, mySqlCounter, source, processedMySqlCounter,
                                                mySqlModal.getUrl(), null, null, null));
                                        processedMySqlCounter++;
                                    }
                                }
                                break;
                                case 7: {
                                    SQLModal postgresModal = objectMapper.readValue(source.getSourceParams(), SQLModal.class);
                                    postgresModal.setJobName(job.getJobName());
                                    postgresModal.setJobCount(postgresCounter);
                                    postgresModal.setDbType("Postgres");
                                    postgresModal.setJobType(job.getJobType().toString());
                                    postgresCounter++;
                                    fileName = sql.getInformationFrom3CX(postgresModal, source);
                                    if (Objects.nonNull(fileName)) {
                                        fileInfo.add(setSendFileInfo(fileName, job, postgresCounter, source, processedPostgresCounter,
                                                postgresModal.getUrl(), null, null, null));
                                        processedPostgresCounter++;
                                    }
                                }
                            }
                        }
                    } catch (UnrecognizedPropertyException unrecognizedPropertyException) {
                        // UnrecognizedPropertyException extends JsonProcessingException, so it
                        // must be caught first; all three failures report state 0 and skip to the
                        // next job, dropping any records already built for earlier sources.
                        checkAndProcess(unrecognizedPropertyException, job.getJobId());

                        sendIsSuccess("0", job, (System.currentTimeMillis() - startTime), "");

                        logDurationAndMemoryMessage(startTime);

                        continue;

                    } catch (JsonProcessingException jsonProcessingException) {
                        checkAndProcess(jsonProcessingException, job.getJobId());

                        sendIsSuccess("0", job, (System.currentTimeMillis() - startTime), "");

                        logDurationAndMemoryMessage(startTime);

                        continue;
                    } catch (SomethingWentWrong somethingWentWrong) {
                        checkAndProcess(somethingWentWrong, job.getJobId());

                        sendIsSuccess("0", job, (System.currentTimeMillis() - startTime), "");

                        logDurationAndMemoryMessage(startTime);

                        continue;
                    }

                    getLogger().info(job.getJobName() + " job's files has created. " +
                            fileInfo.size() + " file(s) sending to the server.");

                    // Every record is sent, but hasFileAlreadySeen keeps only the last send's
                    // result; a SomethingWentWrong from a send here reaches the outer catch and
                    // skips every remaining job in this run.
                    if (!multiFile) {
                        Boolean hasFileAlreadySeen = false;
                        for (SendFileModal modal : fileInfo) {
                            hasFileAlreadySeen = httpUtility.sentFileToServer(modal);
                        }

                        StringBuilder sourceIdList = new StringBuilder();

                        job.getSourceList().forEach(source -> sourceIdList.append(source.getSourceId()).append(","));

                        // Drops the trailing comma, so sources 4 and 7 give "4,7"; this needs at
                        // least one source, since an empty list would make the length -1 and
                        // throw.
                        sourceIdList.setLength(sourceIdList.length() - 1);
                        sendIsSuccess(hasFileAlreadySeen ? "-1" : "1", job, (System.currentTimeMillis() - startTime),
                                sourceIdList.toString());
                    } else {
                        // Each record is sent and reported on its own with state 3, or -1 if
                        // already seen, under its own source id; successCount feeds the job-level
                        // state below.
                        int successCount = 0;
                        for (SendFileModal modal : fileInfo) {
                            Boolean hasFileAlreadySeen = false;
                            String sourcePath = modal.getMultiFileReadFilePath();
                            String targetPath = modal.getMultiFileReadFileTargetName();
                            try {
                                hasFileAlreadySeen = httpUtility.sentFileToServer(modal);
                                // A single-file source of the same job has no read path: it is
                                // only sent, and its file stays where it is.
                                if (Objects.nonNull(sourcePath)) {
                                    // Copy then delete moves the read file to "Processed Files"
                                    // under the working directory; Files.copy without options
                                    // throws FileAlreadyExistsException if the target name exists,
                                    // which is handled below like a failed send.
                                    Files.copy(Paths.get(sourcePath), Paths.get(System.getProperty("user.dir"), "Processed Files", targetPath));
                                    Files.delete(Paths.get(sourcePath));
                                }
                                sendIsSuccess(hasFileAlreadySeen ? "-1" : "3", job, (System.currentTimeMillis() - startTime),
                                        modal.getSourceId().toString());
                                successCount++;
                            } catch (SomethingWentWrong | IOException e) {
                                checkAndProcess(e, jobProperties.getJobId());
                                getLogger().info(modal.getSourceName());
                                String directoryPath;
                                try {
                                    // Takes the read file's directory, so "/data/in/a.csv" gives
                                    // "/data/in"; a null path throws here, and the fallback under
                                    // "Errors" is used, though that record is skipped below
                                    // anyway.
                                    directoryPath = sourcePath.substring(0, sourcePath.lastIndexOf(File.separator))
                                            .replace("FILE Source: ", "");
                                } catch (Exception exception) {
                                    getLogger().info(exception.getMessage());
                                    directoryPath = System.getProperty("user.dir") + File.separator + "Errors"
                                            + File.separator + modal.getFileName();
                                }

                                try {
                                    // This message leaves the file where it is so a later run can
                                    // pick it up again, as does a single-file source's record.
                                    if ("Waiting for another job to finish".equals(e.getMessage()) || Objects.isNull(sourcePath)) {
                                        getLogger().info(modal.getNewFormatPath());
                                        continue;
                                    }
                                    // The failed file goes to an "errors" folder beside it, for
                                    // example "/data/in/errors/" plus its target name.
                                    String errorsDirectory = checkIfErrorsFileExistIfNotCreate(directoryPath);
                                    Files.copy(Paths.get(sourcePath), Paths.get(errorsDirectory, targetPath));
                                    Files.delete(Paths.get(sourcePath));
                                } catch (IOException ex) {
                                    // Copy or delete failures here are only printed, so the file
                                    // may stay in the source folder or be left in both places.
                                    ex.printStackTrace();
                                }
                            }
                        }
                        // No records at all gives state 4; otherwise state 1 if any record
                        // succeeded and 0 if none did; both use the first source's id, so the job
                        // needs at least one source.
                        if (CollectionUtils.isEmpty(fileInfo)) {
                            sendIsSuccess("4", job, (System.currentTimeMillis() - startTime), job.getSourceList().get(0).getSourceId().toString());
                        } else {
                            sendIsSuccess(successCount > 0 ? "1" : "0", job, (System.currentTimeMillis() - startTime),
                                    job.getSourceList().get(0).getSourceId().toString());
                        }
                    }
                    // Only reached when the job's sending finishes; the failure paths above log on
                    // their own before continuing.
                    logDurationAndMemoryMessage(startTime);
                }
            }
        } catch (SomethingWentWrong somethingWentWrong) {
            // Before the first job, jobProperties is a fresh object with no id, so the error is
            // reported against job 0.
            if (Objects.isNull(jobProperties)
                    || Objects.isNull(jobProperties.getJobId())) {
                checkAndProcess(somethingWentWrong, 0);
            } else {
                checkAndProcess(somethingWentWrong, jobProperties.getJobId());
            }
            // If the report itself fails, the error is only printed and the run ends normally.
            try {
                sendIsSuccess("0", jobProperties, (System.currentTimeMillis() - startTime), "");

                logDurationAndMemoryMessage(startTime);
            } catch (SomethingWentWrong wentWrong) {
                wentWrong.printStackTrace();
            }
        }
        try {
            // Requests a full collection once per run, after every job; any exception is ignored.
            System.gc();
            getLogger().info("Garbage collector called.");
        } catch (Exception ignored) {
        }
    }


    /**
     * Sends the state code, duration in milliseconds, job name and comma-separated source ids as
     * name-value pairs to the job's status endpoint under server_url from the project properties;
     * a failed send throws SomethingWentWrong to the caller.
     */
    private void sendIsSuccess(String state, JobProperties job, Long duration, String sourceIdList) throws SomethingWentWrong {
        ResourceBundle properties = projectProperties.getProperties();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("is_success", state));
        params.add(new BasicNameValuePair("duration", duration.toString()));
        params.add(new BasicNameValuePair("job_name", job.getJobName()));
        params.add(new BasicNameValuePair("source_id", sourceIdList));
        // Before any job has started, the state is reported for job 0.
        httpUtility.sendIsSuccess(properties.getString("server_url") + "/api/auto-update/job-list/get/" +
                Objects.requireNonNullElse(job.getJobId(), 0), params);
        getLogger().info("Job status has send to the server.");
    }

    /**
     * Joins job names with ", " and cuts the final two characters, so jobs A and B log "Job names
     * : A, B"; it is called only when the list is not empty.
     */
    private void writeJobList(ArrayList<JobProperties> jobPropertiesList) {
        StringBuilder jobListString = new StringBuilder();
        jobListString.append("Job names : ");
        jobPropertiesList.stream()
                .forEach(jobProperty -> jobListString.append(jobProperty.getJobName() + ", "));
        jobListString.setLength(jobListString.length() - 2);
        getLogger().info(jobListString.toString());
    }

    /**
     * Syncs the mail alarm settings held by mailUtility with those in the server response;
     * mailPropertiesNullCheck being FALSE is taken to mean the response carries mail properties,
     * and the response's recipient list must not be null.
     */
    private void checkResultsAndLog(JobListResponse jobInfo) {
        Boolean mailPropertiesNullCheck = mailUtility.nullCheckMailProperties(jobInfo.getMailProperties());

        if (jobInfo.getJobList().isEmpty()) {
            getLogger().info("Checking the server for job list");
        }

        // Taken when nothing is loaded in memory yet and the server sent either mail properties or
        // recipients; it sets both in mailUtility and also writes a JSON copy to
        // MailProperties.txt in the working directory.
        if ((Objects.isNull(mailUtility.getMailProperties()) &&
                Objects.isNull(mailUtility.getRecipients())) &&
                (Boolean.FALSE.equals(mailPropertiesNullCheck) || Boolean.FALSE.equals(jobInfo.getRecipients().isEmpty()))) {

            getLogger().info("Checking the server - Alarm info received");

            if (Boolean.FALSE.equals(mailPropertiesNullCheck)) {
                // sets mail properties that retrieved from server
                mailUtility.setMailProperties(jobInfo.getMailProperties());

                // writes object to MailProperties file
                mailUtility.writeMailProperties();

                // writes properties to file
                try {
                    JSONObject mailFile = new JSONObject();
                    mailFile.put("smtp_properties", new JSONObject(jobInfo.getMailProperties()));
                    mailFile.put("recipients", jobInfo.getRecipients());
                    fileUtility.writeToFile(System.getProperty("user.dir") + "/MailProperties.txt",
                            mailFile.toString());
                } catch (IOException e) {
                    getLogger().info("Mail properties could not write to MailProperties file.");
                }
            } else
                getLogger().info("Mail properties are missing.");

            if (Boolean.FALSE.equals(jobInfo.getRecipients().isEmpty())) {

                mailUtility.setRecipients(jobInfo.getRecipients());
                mailUtility.writeRecipients();

            } else {
                // An empty list rather than null means the next run takes the else branch, and
                // checkAndProcess no longer exits the process.
                mailUtility.setRecipients(new ArrayList<>());
                getLogger().info("Recipient list is empty.");
            }
        } else {
            // Once settings are loaded, they are rewritten only when the mail utility reports that
            // the server's values differ.
            if (Boolean.FALSE.equals(mailPropertiesNullCheck)) {
                if (Boolean.FALSE.equals(mailUtility.checkIfMailPropertiesSame(jobInfo))) {
                    getLogger().info("Checking the server - Alarm info received");
                    // write mail properties
                    mailUtility.writeMailProperties();
                }
            }

            if (Boolean.FALSE.equals(jobInfo.getRecipients().isEmpty())) {
                if (Boolean.FALSE.equals(mailUtility.checkIfRecipientsSame(jobInfo))) {
                    // write changed recipients
                    mailUtility.writeRecipients();
                }
            }
        }

        if (Boolean.FALSE.equals(jobInfo.getJobList().isEmpty())) {
            writeJobList(jobInfo.getJobList());
        }
    }

    /**
     * Routes an error: with no mail settings loaded, it tries a mail based on the properties file
     * and stops the JVM with status 0; otherwise it logs the trace and either mails or reports to
     * the server.
     */
    private void checkAndProcess(Exception exception, Integer jobId) {
        if (Objects.isNull(mailUtility.getMailProperties()) &&
                Objects.isNull(mailUtility.getRecipients())) {
            mailUtility.sendMailIfMailPropertiesFileExist(exception.getMessage());
            getLogger().info("Error Message :: " + exception.getMessage());
            getLogger().info("System is shutting down");
            System.exit(0);
        }
        getTraceLogger().trace("", exception);

        // The exception message must be non-null for this comparison; this exact connection
        // message goes by mail instead of through the server it says cannot be reached, and every
        // other message goes to the server with the job id.
        if (exception.getMessage().equals("Something went wrong while connecting to the server. Server might be " +
                "down or address is wrong.")) {
            mailUtility.sendMail("Organization Updater Error Message", "Something went wrong while connecting to " +
                    "the server. Server might be down or address is wrong.");
        } else {
            httpUtility.sendErrorRequest("Organization Updater Error Message",
                    exception.getLocalizedMessage(), jobId);
        }
    }

    /**
     * Returns directoryPath plus "errors", so "/data/in" gives "/data/in/errors"; mkdir creates
     * only that last folder and its result is ignored, so a missing parent makes the caller's copy
     * throw.
     */
    private String checkIfErrorsFileExistIfNotCreate(String directoryPath) {
        Path errorsDirectory = Paths.get(directoryPath, "errors");
        File directoryFile = new File(errorsDirectory.toString());
        if (Boolean.FALSE.equals(directoryFile.exists())) {
            directoryFile.mkdir();
        }
        return errorsDirectory.toString();
    }

    /**
     * Formats elapsed time as hours, minutes and seconds, so 3725000 ms logs "01:02:05", with
     * hours not wrapping at 24; heap figures are divided by FileUtils.ONE_MB, 1048576 bytes.
     */
    private void logDurationAndMemoryMessage(Long startTime) {
        Duration duration = Duration.ofMillis(System.currentTimeMillis() - startTime);

        getLogger().info("Duration: " + String.format("%02d:%02d:%02d", duration.toHours(), duration.toMinutes() -
                (duration.toHours() * 60), duration.getSeconds() - (duration.toMinutes() * 60)));

        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        getLogger().info(String.format("Initial memory: %.2f MB",
                (double) memoryMXBean.getHeapMemoryUsage().getInit() / FileUtils.ONE_MB));
        getLogger().info(String.format("Used heap memory: %.2f MB",
                (double) memoryMXBean.getHeapMemoryUsage().getUsed() / FileUtils.ONE_MB));

        getLogger().info("----");
    }

    /**
     * Builds one send record from the job, the source and the file, using the counters passed in;
     * newFormatPath is always set, even to null, while the two multi-file fields are set only when
     * non-null.
     */
    private SendFileModal setSendFileInfo(String fileName, JobProperties job, Integer counter,
                                          SourceProperties source, Integer processedFileCounter,
                                          String sourceName, String newFormatSourceName,
                                          String multiFileReadFilePath, String multiFileReadFileTargetName) {
        SendFileModal modal = new SendFileModal();
        modal.setFileName(fileName);
        modal.setJobType(job.getJobType().toString());
        modal.setJobName(job.getJobName());
        modal.setJobCount(counter);
        modal.setProcessedFileCounter(processedFileCounter);
        modal.setMatchId(source.getMatchId());
        modal.setSourceId(source.getSourceId());
        modal.setSourceMode(source.getSourceMode().toString());
        modal.setSourceType(source.getSourceType().toString());
        modal.setJobId(job.getJobId());

        modal.setNewFormatPath(newFormatSourceName);

        if (Objects.nonNull(multiFileReadFilePath)) {
            modal.setMultiFileReadFilePath(multiFileReadFilePath);
        }

        if (Objects.nonNull(multiFileReadFileTargetName)) {
            modal.setMultiFileReadFileTargetName(multiFileReadFileTargetName);
        }

        // The label is picked by source type; types outside 1 to 6, including 7, leave the source
        // name unset.
        switch (source.getSourceType()) {
            // File source section
            case 1:
                modal.setSourceName("FILE Source: " + sourceName);
                break;

            // LDAP source section
            case 2:
                modal.setSourceName("LDAP Source: " + sourceName);
                break;

            // CUCM source section
            case 3:
                modal.setSourceName("CUCM Source: " + sourceName);
                break;

            // GrandStream source section
            case 4:
                modal.setSourceName("GrandStream Source: " + sourceName);
                break;
            // MS-SQL source
            case 5:
                modal.setSourceName("MsSQL Source: " + sourceName);
                break;
            // MySQL source
            case 6:
                modal.setSourceName("MySQL Source: " + sourceName);
        }
        return modal;
    }

    /**
     * If update() throws, the flag stays true, so the update is tried again on the next scheduled
     * run.
     */
    private void updateVersionIfFirstRun() throws SomethingWentWrong {
        if (Boolean.TRUE.equals(isFirstRun)) {
            versionUpdate.update();
            isFirstRun = false;
        }
    }

    /**
     * Spring supplies every collaborator through this constructor, and the fields keep these
     * references for the life of the bean.
     */
    public OrganizationUpdater(final SQL sql, final LDAP ldap, final CUCM cucm, final FileSource file,
                               final MailUtility mailUtility, final GrandStream grandStream,
                               final HttpUtility httpUtility, final FileUtility fileUtility,
                               final VersionUpdate versionUpdate, final ServerService serverService,
                               final ProjectProperties projectProperties) {
        this.sql = sql;
        this.ldap = ldap;
        this.cucm = cucm;
        this.file = file;
        this.mailUtility = mailUtility;
        this.grandStream = grandStream;
        this.httpUtility = httpUtility;
        this.fileUtility = fileUtility;
        this.versionUpdate = versionUpdate;
        this.serverService = serverService;
        this.projectProperties = projectProperties;
    }
}

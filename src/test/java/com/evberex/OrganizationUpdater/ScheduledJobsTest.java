package com.evberex.OrganizationUpdater;

import static org.assertj.core.api.Assertions.assertThat;

import com.evberex.OrganizationUpdater.scheduled.Archive;
import com.evberex.OrganizationUpdater.utility.FileUtility;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

class ScheduledJobsTest extends JobTestBase {

    @Autowired
    private ScheduledTaskHolder scheduledTaskHolder;

    @Autowired
    private FileUtility fileUtility;

    @Autowired
    private Archive archive;

    /**
     * J1: the start makes the folders, renames an old archive folder, and schedules both jobs.
     */
    @Test
    void startMakesFoldersAndSchedulesTheJobs() throws Exception {
        assertThat(work.resolve("Processed Files")).isDirectory();
        assertThat(work.resolve("Uploaded Files")).isDirectory();
        assertThat(scheduledTaskHolder.getScheduledTasks().stream()
                .map(task -> ((CronTask) task.getTask()).getExpression() + " " + task.getTask().getRunnable())
                .collect(Collectors.toList()))
                .anySatisfy(task -> assertThat(task).startsWith("0 * * ? * * ").contains("OrganizationUpdater.startOrganizationUpdater"))
                .anySatisfy(task -> assertThat(task).startsWith("0 0 0 * * * ").contains("Archive.deleteOldFiles"));

        FileUtils.deleteDirectory(work.resolve("Uploaded Files").toFile());
        write(work.resolve("archive/old.csv"), "a");
        fileUtility.createArchiveFolder();
        assertThat(work.resolve("Uploaded Files/old.csv")).exists();
        assertThat(work.resolve("archive")).doesNotExist();
    }

    /**
     * J16: the cleaner empties the uploads folder when it has not changed for archive_for days (15
     * when empty), and leaves a recently changed one alone.
     */
    @Test
    void archiveCleanerDeletesOnlyFromAFolderUnchangedForTheKeptDays() {
        File uploads = work.resolve("Uploaded Files").toFile();
        Path upload = write(work.resolve("Uploaded Files/old_upload.zip"), "zip");
        uploads.setLastModified(Instant.now().minus(16, ChronoUnit.DAYS).toEpochMilli());
        archive.deleteOldFiles();
        assertThat(upload).doesNotExist();

        write(upload, "zip");
        uploads.setLastModified(Instant.now().minus(14, ChronoUnit.DAYS).toEpochMilli());
        archive.deleteOldFiles();
        assertThat(upload).exists();
    }
}

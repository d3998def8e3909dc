/*
 * Checks what the application does at startup and on its two cron schedules: the folders it makes,
 * the cron tasks it registers, how an old archive folder is moved into Uploaded Files, and how
 * Archive.deleteOldFiles removes uploads by their age.
 */
package com.evberex.OrganizationUpdater;

import static org.assertj.core.api.Assertions.assertThat;

import com.evberex.OrganizationUpdater.scheduled.Archive;
import com.evberex.OrganizationUpdater.utility.FileUtility;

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
        // These folders already exist because the application made them at startup inside work,
        // the folder user.dir points at.
        assertThat(work.resolve("Processed Files")).isDirectory();
        assertThat(work.resolve("Uploaded Files")).isDirectory();
        // Each task is written as its cron expression followed by its runnable; the cast assumes
        // every registered task is a CronTask. "0 * * ? * *" runs at second 0 of every minute, and
        // "0 0 0 * * *" runs at midnight.
        assertThat(scheduledTaskHolder.getScheduledTasks().stream()
                .map(task -> ((CronTask) task.getTask()).getExpression() + " " + task.getTask().getRunnable())
                .collect(Collectors.toList()))
                .anySatisfy(task -> assertThat(task).startsWith("0 * * ? * * ").contains("OrganizationUpdater.startOrganizationUpdater"))
                .anySatisfy(task -> assertThat(task).startsWith("0 0 0 * * * ").contains("Archive.deleteOldFiles"));

        // Uploaded Files is deleted first, so after createArchiveFolder it can only exist by the
        // renaming of archive.
        FileUtils.deleteDirectory(work.resolve("Uploaded Files").toFile());
        write(work.resolve("archive/old.csv"), "a");
        fileUtility.createArchiveFolder();
        assertThat(work.resolve("Uploaded Files/old.csv")).exists();
        assertThat(work.resolve("archive")).doesNotExist();
    }

    /**
     * J16: the cleaner deletes the uploads older than archive_for days (15 when empty) and keeps
     * the newer ones, however recently the folder itself changed.
     */
    @Test
    void archiveCleanerDeletesOnlyUploadsOlderThanTheKeptDays() {
        // At 16 and 14 days old the two files lie on either side of the 15-day keep time that this
        // test's doc comment gives for the empty archive_for written by config.
        Path old = write(work.resolve("Uploaded Files/old_upload.zip"), "zip");
        old.toFile().setLastModified(Instant.now().minus(16, ChronoUnit.DAYS).toEpochMilli());
        Path recent = write(work.resolve("Uploaded Files/recent_upload.zip"), "zip");
        recent.toFile().setLastModified(Instant.now().minus(14, ChronoUnit.DAYS).toEpochMilli());

        archive.deleteOldFiles();

        assertThat(old).doesNotExist();
        assertThat(recent).exists();
    }
}

package com.evberex.OrganizationUpdater.scheduled;

import com.evberex.OrganizationUpdater.configuration.ProjectProperties;
import com.evberex.OrganizationUpdater.utility.LoggerSupport;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * <h1>This class is responsible for deleting outdated files.</h1>
 */
@Service
public class Archive implements LoggerSupport {

    /**
     * This object is for reading properties.
     */
    private ProjectProperties projectProperties;

    /**
     * This method will delete files which is archived by this application.
     * This is a scheduled method which working in every day at 00:00.
     * Deleted files are located in Uploaded Files folder.
     * It will delete the files which is older than the value of archive_for property of properties file, or 15 days if it is empty.
     */
    @Scheduled(cron = "0 0 0 * * *")
    public void deleteOldFiles(){

        // The job runs at 00:00:00 in server local time, since the first field of a Spring cron
        // expression is seconds.
        ResourceBundle properties = projectProperties.getProperties();
        Integer minusDays;

        // Number of days to keep archived files; defaults to 15 if archive_for is empty.
        if (!Objects.isNull(properties.getString("archive_for")) && !properties.getString("archive_for").trim().isEmpty()){
            // The value is trimmed as in the emptiness check. A value such as "ten" throws
            // NumberFormatException, and the run ends without deleting anything.
            minusDays = Integer.valueOf(properties.getString("archive_for").trim());
        } else {
            minusDays = 15;
        }

        //Determining the oldest date to keep.
        LocalDate today = LocalDate.now(); //today's date
        LocalDate maxArchiveDay = today.minusDays(minusDays); // archive days ago
        // The threshold is local midnight, minusDays before today. For example, a run on day 20
        // with the default 15 gives midnight of day 5.
        Date threshold = Date.from(maxArchiveDay.atStartOfDay(ZoneId.systemDefault()).toInstant());

        // We set archive date to filter.
        AgeFileFilter filter = new AgeFileFilter(threshold);

        // Flag of platform to adjust file pathway syntax.
        String osName = System.getProperty("os.name");

        File path;

        // This is a case-insensitive match on "win" in os.name, so every Windows edition takes the
        // backslash form.
        if (osName.toLowerCase().contains("win")){
            path = new File(System.getProperty("user.dir") + "\\Uploaded Files");
        } else {
            path = new File(System.getProperty("user.dir") + "/Uploaded Files");
        }

        // Filtering the entries of the folder, each by its own age. A missing folder has none.
        File[] oldFiles = FileFilterUtils.filter(filter, Objects.requireNonNullElse(path.listFiles(), new File[0]));

        // If entries are older than we specify age, it will delete them.
        if (oldFiles.length > 0) {
            int deletedCount = 0;
            for (File fileToDelete: oldFiles) {
                // Only plain files are removed. Subfolders and their contents stay.
                if (fileToDelete.isFile() && FileUtils.deleteQuietly(fileToDelete)){
                    deletedCount++;
                }
            }
            // The count covers the files that were really removed.
            getLogger().info("Archive cleaner has run. " + deletedCount + " file(s) has deleted.");

            // If no entry is older than we specify age, it will inform us no files were found.
            } else {
            getLogger().info("Archive cleaner has run. No files has found.");
        }

    }

    /**
     * Constructor of the Archive class.
     * @param projectProperties is a component to read properties.
     */
    public Archive(final ProjectProperties projectProperties) {
        this.projectProperties = projectProperties;
    }

}

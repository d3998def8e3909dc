package com.evberex.OrganizationUpdater.configuration;

import com.evberex.OrganizationUpdater.utility.FileUtility;

import java.io.File;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

/**
 * Reads config.properties from the working directory at each call, so a changed file is used by
 * the next run.
 */
@Component
public class ProjectProperties {

    private FileUtility fileUtility;

    public ResourceBundle getProperties() {
        return fileUtility.getResourceFile(System.getProperty("user.dir") + File.separator + "config.properties");
    }

    public ProjectProperties(final FileUtility fileUtility) {
        this.fileUtility = fileUtility;
    }
}

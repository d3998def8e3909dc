package com.evberex.OrganizationUpdater.model.dataSource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * <h1>CSV File Modal.</h1>
 */
public class FileModal implements Serializable{


    /**
     * Path of the data source.
     */
    @JsonProperty("path")
    private String path;

    /**
     *  Job name to recognize.
     */
    private String jobName;

    /**
     *  Job Count of the job in object list.
     */
    private Integer jobCount;

    /**
     *  Job Type of the object list.
     */
    private String jobType;

    /**
     *  Min. control value of company size.
     */
    @JsonProperty("controlLimit")
    private String controlLimit;

    /**
     *  Name of the data source sheet name (For just Excel data source).
     */
    private String sheetName;

    /**
     *  New file name of data source. ( For just CUCM data source excel format)
     */
    private String newFormatPath;


    // To access private variables
    public String getPath() {
        return path;
    }

    public String getJobName() {
        return jobName;
    }

    /**
     * This is a boxed Integer, so it is null until set. Unboxing it without a check throws
     * NullPointerException.
     */
    public Integer getJobCount() {
        return jobCount;
    }

    public String getJobType() {
        return jobType;
    }

    /**
     * The control limit is text, not a number. Callers parse it themselves.
     */
    public String getControlLimit() {
        return controlLimit;
    }

    /**
     * sheetName and newFormatPath have no annotations. They still bind under their bean names
     * through the public accessors.
     */
    public String getSheetName() {
        return sheetName;
    }

    public String getNewFormatPath() {
        return newFormatPath;
    }

    // To set private variables
    @JsonProperty("path")
    public void setPath(final String path) {
        this.path = path;
    }

    /**
     * The job fields bind under their bean names, since they carry no JSON annotation.
     */
    public void setJobName(final String jobName) {
        this.jobName = jobName;
    }

    public void setJobCount(final Integer jobCount) {
        this.jobCount = jobCount;
    }

    public void setJobType(final String jobType) {
        this.jobType = jobType;
    }

    @JsonProperty("controlLimit")
    public void setControlLimit(final String controlLimit) {
        this.controlLimit = controlLimit;
    }

    public void setSheetName(final String sheetName) {
        this.sheetName = sheetName;
    }

    public void setNewFormatPath(final String newFormatPath) {
        this.newFormatPath = newFormatPath;
    }


}

package com.evberex.OrganizationUpdater.model.dataSource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * <h1>CUCM Data Source Modal</h1>
 */
public class CUCMModal implements Serializable {

    /**
     * URL of CUCM Data Source.
     */
    @JsonProperty("url")
    private String url;

    /**
     * Name of the admin user.
     */
    @JsonProperty("username")
    private String userName;

    /**
     * Password of the admin user.
     */
    private String password;

    /**
     * Path of the data source.
     */
    @JsonProperty("path")
    private String path;

    /**
     * Name of the script file in data source.
     */
    @JsonProperty("script")
    private String script;

    /**
     *  Names of the columns which will be fetched from the data source.
     */
    @JsonProperty("columns")
    private String columns;

    /**
     *  Name of the unique column in the data source.
     */
    @JsonProperty("uniqueColumn")
    private String uniqueColumn;

    /**
     *  Names of the columns which will be concatenated from the data source.
     */
    @JsonProperty("columnsToConcat")
    private String columnsToConcat;

    /**
     *  Delimiter of concatenation.
     */
    @JsonProperty("concatMark")
    private String concatMark;

    /**
     *  Version number of the data source.
     */
    @JsonProperty("versionNumber")
    private String versionNumber;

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

    // To access private variables
    public String getUrl() {
        return url;
    }

    /**
     * The JSON key is "username", all lower case, not the field name "userName". The field
     * annotation renames the getter and setter to the same key.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * The password has no annotation. Jackson still binds it under "password" through this public
     * getter and setter pair, both when reading and when writing JSON.
     */
    public String getPassword() {
        return password;
    }

    public String getPath() {
        return path;
    }

    public String getScript() {
        return script;
    }

    public String getColumns() {
        return columns;
    }

    public String getUniqueColumn() {
        return uniqueColumn;
    }

    public String getColumnsToConcat() {
        return columnsToConcat;
    }

    public String getConcatMark() {
        return concatMark;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public String getJobName() {
        return jobName;
    }

    /**
     * This is a boxed Integer, so it is null when never set. Callers that unbox it must check for
     * null first.
     */
    public Integer getJobCount() {
        return jobCount;
    }

    public String getJobType() {
        return jobType;
    }

    /**
     * The control limit is kept as text, not as a number. Any parsing is left to the caller.
     */
    public String getControlLimit() {
        return controlLimit;
    }

    // To set private variables
    @JsonProperty("url")
    public void setUrl(final String url) {
        this.url = url;
    }

    @JsonProperty("username")
    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    @JsonProperty("path")
    public void setPath(final String path) {
        this.path = path;
    }

    @JsonProperty("script")
    public void setScript(final String script) {
        this.script = script;
    }

    @JsonProperty("columns")
    public void setColumns(final String columns) {
        this.columns = columns;
    }

    @JsonProperty("uniqueColumn")
    public void setUniqueColumn(final String uniqueColumn) {
        this.uniqueColumn = uniqueColumn;
    }

    @JsonProperty("columnsToConcat")
    public void setColumnsToConcat(final String columnsToConcat) {
        this.columnsToConcat = columnsToConcat;
    }

    @JsonProperty("concatMark")
    public void setConcatMark(final String concatMark) {
        this.concatMark = concatMark;
    }

    @JsonProperty("versionNumber")
    public void setVersionNumber(final String versionNumber) {
        this.versionNumber = versionNumber;
    }

    /**
     * The job fields have no JSON names. Jackson maps them by bean name ("jobName", "jobCount",
     * "jobType") through these public accessors.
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
}

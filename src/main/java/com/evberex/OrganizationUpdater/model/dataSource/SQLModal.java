package com.evberex.OrganizationUpdater.model.dataSource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * <h1>SQL Data Source Modal.</h1>
 */
public class SQLModal implements Serializable {

    /**
     * Driver of the Data Source.
     */
    @JsonProperty("driver")
    private String driver;

    /**
     * URL of the Data Source.
     */
    @JsonProperty("url")
    private String url;

    /**
     * Name of the admin user.
     */
    @JsonProperty("loginUser")
    private String user;

    /**
     * Table name of the Data Source.
     */
    @JsonProperty("table")
    private String tableName;

    /**
     * Database type of the Data Source.
     */
    private String dbType;

    /**
     * Job name to recognize.
     */
    private String jobName;

    /**
     * Job Count of the job in object list.
     */
    private Integer jobCount;

    /**
     * Job Type of the object list.
     */
    private String jobType;

    /**
     * Min. control value of company size.
     */
    @JsonProperty("controlLimit")
    private String controlLimit;

    // To access private variables
    public String getDriver() {
        return driver;
    }

    public String getUrl() {
        return url;
    }

    /**
     * This is read from the JSON key "loginUser", the same key LDAPModal uses.
     */
    public String getUser() {
        return user;
    }

    /**
     * This is read from the JSON key "table", not "tableName".
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * dbType and the job fields have no annotations. They bind under their bean names through the
     * public accessors.
     */
    public String getDbType() {
        return dbType;
    }

    public String getJobName() {
        return jobName;
    }

    /**
     * This is a boxed Integer, so it is null when unset.
     */
    public Integer getJobCount() {
        return jobCount;
    }

    public String getJobType() {
        return jobType;
    }

    public String getControlLimit() {
        return controlLimit;
    }

    // To set private variables
    @JsonProperty("driver")
    public void setDriver(final String driver) {
        this.driver = driver;
    }

    @JsonProperty("url")
    public void setUrl(final String url) {
        this.url = url;
    }

    @JsonProperty("loginUser")
    public void setUser(final String user) {
        this.user = user;
    }

    @JsonProperty("table")
    public void setTableName(final String tableName) {
        this.tableName = tableName;
    }

    public void setDbType(final String dbType) {
        this.dbType = dbType;
    }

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

package com.evberex.OrganizationUpdater.model.dataSource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * <h1>LDAP Data Source Modal.</h1>
 */
public class LDAPModal implements Serializable {

    /**
     * Host name and port of the Data Source.
     */
    @JsonProperty("host")
    private String host;

    /**
     * Name of the admin user.
     */
    @JsonProperty("loginUser")
    private String user;

    /**
     * Security status of the Data source.
     */
    @JsonProperty("ssl")
    private Boolean isSSL;

    /**
     * Base DN.
     */
    @JsonProperty("dn")
    private String baseDN;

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
    public String getHost() {
        return host;
    }

    /**
     * This is read from the JSON key "loginUser", not "user".
     */
    public String getUser() {
        return user;
    }

    /**
     * This boxed Boolean is bound from the JSON key "ssl". It is null when the key is absent, so
     * unboxing it directly in a condition throws NullPointerException.
     */
    public Boolean getIsSSL() {
        return isSSL;
    }

    /**
     * This is read from the JSON key "dn".
     */
    public String getBaseDN() {
        return baseDN;
    }

    public String getJobName() {
        return jobName;
    }

    /**
     * This is a boxed Integer, so it is null until set.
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
    @JsonProperty("host")
    public void setHost(final String host) {
        this.host = host;
    }

    @JsonProperty("loginUser")
    public void setUser(final String user) {
        this.user = user;
    }

    @JsonProperty("ssl")
    public void setIsSSL(final Boolean isSSL) {
        this.isSSL = isSSL;
    }

    @JsonProperty("dn")
    public void setBaseDN(final String baseDN) {
        this.baseDN = baseDN;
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

package com.evberex.OrganizationUpdater.model.dataSource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * <h1>GrandStream Data Source Modal.</h1>
 */
public class GrandStreamModal implements Serializable {

    /**
     * URL of the GrandStream Data Source.
     */
    @JsonProperty("url")
    private String url;

    /**
     * Name of the admin user.
     */
    @JsonProperty("user")
    private String user;

    /**
     *  Token of the user.
     */
    private String token;

    /**
     *  Challenge String of the user.
     */
    private String challengeString;

    /**
     *  Cookie of the user.
     */
    private String cookie;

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
     * The JSON key here is "user", while LDAPModal and SQLModal read the admin user from
     * "loginUser".
     */
    public String getUser() {
        return user;
    }

    /**
     * Token, challenge string and cookie have no annotations. They still bind under "token",
     * "challengeString" and "cookie" through the public accessors, so they also appear in
     * serialized output.
     */
    public String getToken() {
        return token;
    }

    public String getChallengeString() {
        return challengeString;
    }

    public String getCookie() {
        return cookie;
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
    @JsonProperty("url")
    public void setUrl(final String url) {
        this.url = url;
    }

    @JsonProperty("user")
    public void setUser(final String user) {
        this.user = user;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public void setChallengeString(final String challengeString) {
        this.challengeString = challengeString;
    }

    public void setCookie(final String cookie) {
        this.cookie = cookie;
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

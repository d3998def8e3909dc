/*
 * SMTP settings read from JSON. Each field accepts either its Smtp-prefixed key or a short alias,
 * and serialization writes the Smtp-prefixed name. Every value is held as a String, so port, the
 * SSL and authorization flags and the interval need conversion before use.
 */
package com.evberex.OrganizationUpdater.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MailProperties {

    @JsonProperty("SmtpHost")
    @JsonAlias(value = {"host"})
    private String host;

    @JsonProperty("SmtpPort")
    @JsonAlias(value = {"port"})
    private String port;

    @JsonProperty("SmtpUseSsl")
    @JsonAlias(value = {"useSSL"})
    private String useSSL;

    @JsonProperty("SmtpUseAuthorization")
    @JsonAlias(value = {"useAuthorization"})
    private String useAuthorization;

    @JsonProperty("SmtpUser")
    @JsonAlias(value = {"user"})
    private String user;

    /**
     * Holds the password as a plain String that the generated getter returns.
     */
    @JsonProperty("SmtpPass")
    @JsonAlias(value = {"password"})
    private String password;

    @JsonProperty("SmtpFrom")
    @JsonAlias(value = {"from"})
    private String from;

    /**
     * Reads SmtpSendInterval or the alias sendInternal and writes it back as SmtpSendInterval.
     */
    @JsonProperty("SmtpSendInterval")
    @JsonAlias(value = {"sendInternal"})
    private String sendInternal;


}

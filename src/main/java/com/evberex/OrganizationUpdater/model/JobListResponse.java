/*
 * Jackson-mapped top-level response holding recipient addresses, the list of jobs and the SMTP
 * settings. Lombok generates getters, setters, a builder and both constructors.
 */
package com.evberex.OrganizationUpdater.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class JobListResponse {

    @JsonProperty("recipients")
    private ArrayList<String> recipients;

    /**
     * The JSON key "jobs" binds to jobList, so renaming the field leaves the JSON format
     * unchanged.
     */
    @JsonProperty("jobs")
    private ArrayList<JobProperties> jobList;

    @JsonProperty("smtp_properties")
    private MailProperties mailProperties;

}

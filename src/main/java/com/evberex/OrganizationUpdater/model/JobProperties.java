/*
 * Jackson-mapped job entry with an id, a name, a numeric type and the job's sources. It has no
 * builder, so code creates it through constructors or setters.
 */
package com.evberex.OrganizationUpdater.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class JobProperties {

    @JsonProperty("job_id")
    private Integer jobId;

    @JsonProperty("job_name")
    private String jobName;

    @JsonProperty("sources")
    private ArrayList<SourceProperties> sourceList;

    /**
     * As a Short, job_type is limited to the range -32768 to 32767.
     */
    @JsonProperty("job_type")
    private Short jobType;

}

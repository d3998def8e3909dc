/*
 * Jackson-mapped source entry of a job. It holds numeric mode and type codes, a parameter string,
 * match data, a filter, a password and the last row count. Like JobProperties, it is built only
 * through constructors or setters.
 */
package com.evberex.OrganizationUpdater.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class SourceProperties {

    @JsonProperty("source_id")
    private Integer sourceId;

    @JsonProperty("source_mode")
    private Integer sourceMode;

    @JsonProperty("source_type")
    private Integer sourceType;

    /**
     * The singular JSON key "source_param" binds to the plural field sourceParams.
     */
    @JsonProperty("source_param")
    private String sourceParams;

    @JsonProperty("match_json")
    private String matchJson;

    @JsonProperty("match_id")
    private String matchId;

    @JsonProperty("source_filter")
    private String sourceFilter;

    @JsonProperty("source_password")
    private String sourcePassword;

    /**
     * Held as a Long, so row counts above the int range still deserialize.
     */
    @JsonProperty("last_row_count")
    private Long lastRowCount;

}

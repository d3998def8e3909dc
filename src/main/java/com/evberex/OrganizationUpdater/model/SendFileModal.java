/*
 * Plain Lombok bean with no JSON mapping that groups job data, source data and file paths for a
 * single file. Its jobType, sourceMode and sourceType are Strings, while the JSON models use
 * numbers, so copying values into it needs a conversion.
 */
package com.evberex.OrganizationUpdater.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SendFileModal{

    private String fileName;
    private Integer jobId;
    private String jobType;
    private String jobName;
    private Integer jobCount;
    private Integer processedFileCounter;

    private Integer sourceId;
    private String sourceName;
    private String matchId;
    private String sourceMode;
    private String sourceType;

    private String newFormatPath;
    private String multiFileReadFilePath;
    private String multiFileReadFileTargetName;

}

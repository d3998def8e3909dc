/*
 * Checks the upload step of a run through the scripted import answer: a normal upload and its
 * repeat, a 409 that leaves the file in place, a 504 reported as Err015, and an export answer
 * saved under Uploaded Files. Each test writes a CSV under work, sets a one-job list, optionally
 * scripts the import answer, and runs once or twice.
 */
package com.evberex.OrganizationUpdater;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evberex.OrganizationUpdater.model.SendFileModal;
import com.evberex.OrganizationUpdater.utility.FileUtility;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class UploadJobTest extends JobTestBase {

    @Autowired
    private FileUtility fileUtility;

    private JSONObject csvJob(int id, int jobType, String path) {
        // The source id is the job id times ten, so job 7 has source 70, as checked below.
        return job(id, jobType, source(id * 10, 1, new JSONObject().put("path", path).put("controlLimit", "0"), "", 0, "NAME=<Name>"));
    }

    /**
     * J14: each raw-data file is zipped and uploaded with its checksum, and the job state is put;
     * the same file again is "File already processed", state -1.
     */
    @Test
    void uploadIsReportedAndTheSameFileAgainIsAlreadyProcessed() {
        jobList(csvJob(7, 1, write(work.resolve("in/same.csv"), "Name\nAli\n").toString()));

        List<String> first = run();
        assertThat(received(first, "import job=7")).contains("rows=1");
        assertThat(received(first, "state job=7")).contains("is_success=1", "source_id=70");

        // forgetUploads runs only before each test, so inside one test the second upload of the
        // same file counts as already seen.
        List<String> second = run();
        assertThat(received(second, "import job=7")).endsWith("already processed");
        assertThat(received(second, "state job=7")).contains("is_success=-1");
    }

    /**
     * A 409 leaves a several-file source's file where it is, for the next run.
     */
    @Test
    void conflictLeavesTheFileForLater() {
        Path file = write(work.resolve("later/wait.csv"), "Name\nAli\n");
        // Job type 5 with a "*.csv" pattern is a several-file source.
        jobList(csvJob(8, 5, work.resolve("later/*.csv").toString()));
        server.answerImports(409, "{}");

        run();

        assertThat(file).exists();
        // No errors folder appears, so the file was neither moved nor marked failed.
        assertThat(work.resolve("later/errors")).doesNotExist();
    }

    /**
     * A 504 is Err015, reported, and the job's state is 0.
     */
    @Test
    void gatewayTimeoutIsErr015() {
        jobList(csvJob(9, 1, write(work.resolve("in/slow.csv"), "Name\nAli\n").toString()));
        server.answerImports(504, "{}");

        List<String> events = run();

        assertThat(received(events, "error job=9")).contains("Err015: Gateway Timeout.");
        assertThat(received(events, "state job=9")).contains("is_success=0");
    }

    /**
     * An answer with an export is saved as processed_….zip in Uploaded Files.
     */
    @Test
    void exportAnswerIsSaved() throws Exception {
        jobList(csvJob(12, 1, write(work.resolve("in/export.csv"), "Name\nAli\n").toString()));
        // The export is Base64 text; the saved file must hold the decoded bytes "PK-export".
        server.answerImports(200, new JSONObject().put("export", Base64.getEncoder().encodeToString("PK-export".getBytes())).toString());

        run();

        try (Stream<Path> files = Files.list(work.resolve("Uploaded Files"))) {
            Path saved = files.filter(path -> path.getFileName().toString().matches("processed_job12_FILE_.*\\.zip")).findFirst().orElseThrow();
            assertThat(saved).hasContent("PK-export");
        }
        // The job name contains a slash, and this call is expected to fail with Err014.
        SendFileModal modal = SendFileModal.builder().jobName("HR/IT").sourceType("1").processedFileCounter(0).build();
        assertThatThrownBy(() -> fileUtility.createExcelFromHttpResponse(modal, "UEs=")).hasMessageStartingWith("Err014");
    }
}

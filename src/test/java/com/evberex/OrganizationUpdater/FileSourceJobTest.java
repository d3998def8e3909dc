package com.evberex.OrganizationUpdater;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FileSourceJobTest extends JobTestBase {

    /**
     * J5: one CSV file with a title row above its header, a THEN/ELSE rule and a filter.
     */
    @Test
    void csvSourceIsUploadedAndReported() {
        String path = write(work.resolve("in/people.csv"), "People report\nName;Dept;Age\nAli;IT;30\nVeli;HR;40\nAyse;IT;16\n").toString();
        jobList(job(1, 1, source(11, 1, new JSONObject().put("path", path).put("controlLimit", "0.5"),
                "<Dept> = 'IT'", 2, "NAME=<Name>", "DEPT=<Dept>", "AGE=<Age>", "LEVEL=<Age>>='18' THEN 'adult' ELSE 'minor'")));

        List<String> events = run();

        assertThat(received(events, "import job=1")).contains("source_id=11", "rows=2")
                .endsWith("NAME;DEPT;AGE;LEVEL\nAli;IT;30;adult\nAyse;IT;16;minor");
        assertThat(received(events, "state job=1")).contains("is_success=1", "source_id=11");
    }
}

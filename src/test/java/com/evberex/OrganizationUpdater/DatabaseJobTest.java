/*
 * Runs database jobs against in-memory H2 databases that act as MySQL and PostgreSQL through H2's
 * compatibility modes. Each test seeds tables over plain JDBC, registers jobs, runs them, and
 * checks the CSV text, errors and leftover threads found in the received events.
 */
package com.evberex.OrganizationUpdater;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DatabaseJobTest extends JobTestBase {

    /**
     * All sources connect as sa with a control limit of "1"; a test overrides it where needed.
     */
    private static JSONObject params(String url, String table) {
        return new JSONObject().put("driver", "org.h2.Driver").put("url", url).put("loginUser", "sa")
                .put("table", table).put("controlLimit", "1");
    }

    private static void execute(String url, String sql) throws Exception {
        // H2 creates an in-memory database on its first connection with the given credentials, and
        // the seed runs in that connection.
        try (Connection connection = DriverManager.getConnection(url, "sa", "secret"); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * J12: a MySQL table source (H2 in MySQL mode) with a filter, rules and a percentage control
     * limit, whose pool is closed after the query; a control limit above the row count is Err017.
     */
    @Test
    void tableSourceIsQueriedWithItsFilterAndTooFewRowsIsErr017() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory data alive after the seeding connection closes, so
        // the job later finds the table.
        String url = "jdbc:h2:mem:hr;MODE=MySQL;DB_CLOSE_DELAY=-1";
        execute(url, "CREATE TABLE staff (name VARCHAR(50), department VARCHAR(50), phone VARCHAR(20));"
                + "INSERT INTO staff VALUES ('Ali Kaya', 'IT', '1001'), ('Ayse Demir', 'HR', '1002'), ('Mehmet Can', 'IT', '1003')");
        // Job 19's filter drops the HR row and keeps two of three rows. TAG repeats department to
        // test a column used twice in one rule. Job 20's filter leaves two IT rows, which is
        // expected to fall below its limit and give Err017.
        jobList(job(19, 1, source(191, 6, params(url, "staff").put("controlLimit", "100%"), "department <> 'HR'", 2, "NAME=<name>",
                        "TAG=<department> & '-' & <phone> & '-' & <department>", "FIRST=<name>='Ali Kaya' THEN 'yes' ELSE 'no'")),
                job(20, 1, source(201, 6, params(url, "staff"), "department = 'IT'", 3, "NAME=<name>")));

        List<String> events = run();

        assertThat(received(events, "import job=19")).endsWith("NAME;TAG;FIRST\nAli Kaya;IT-1001-IT;yes\nMehmet Can;IT-1003-IT;no");
        assertThat(received(events, "error job=20")).contains("Err017: Very few records.");
        // The absence of any thread named housekeeper shows the connection pool was closed after
        // the query.
        assertThat(Thread.getAllStackTraces().keySet()).noneMatch(thread -> thread.getName().contains("housekeeper"));
    }

    /**
     * J13: the fixed 3CX query on PostgreSQL (H2 in PostgreSQL mode).
     */
    @Test
    void threeCxQueryRunsOnPostgreSql() throws Exception {
        // DATABASE_TO_LOWER folds unquoted names to lower case as PostgreSQL does, and
        // NON_KEYWORDS=VALUE lets VALUE be used as an identifier.
        String url = "jdbc:h2:mem:threecx;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
        execute(url, "RUNSCRIPT FROM '" + project.resolve("stubs/example/postgres-seed.sql") + "'");
        jobList(job(23, 1, source(231, 7, params(url, null).put("controlLimit", "100%"), "grp.name = 'Support'", 2,
                "NAME=<adsoyad>", "EXT=<dahili>", "ORG=<organizasyon>", "ID=<sicil>")));

        // The group filter keeps two of the seeded people, in the order the query returns them.
        assertThat(received(run(), "import job=23")).endsWith("NAME;EXT;ORG;ID\nAli Kaya;100;Support;1\nMehmet Can;102;Support;3");
    }
}

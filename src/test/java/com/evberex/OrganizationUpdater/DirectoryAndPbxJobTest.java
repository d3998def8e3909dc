/*
 * Runs the directory and PBX jobs against local hosts that are started once for the class and
 * stopped after all its tests. These are an in-memory LDAP server seeded from a generated LDIF
 * file, a stub AXL server seeded from a SQL script, and a stub HTTP API that serves users from a
 * JSON file. Each test sends a job list with one succeeding job and one or two failing or empty
 * ones, runs it, and checks the import text or error message in the received events. The
 * succeeding jobs use a percentage control limit, and the others use "0".
 */
package com.evberex.OrganizationUpdater;

import static org.assertj.core.api.Assertions.assertThat;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.CucmServer;
import stubs.DirectoryServer;
import stubs.GrandStreamServer;

class DirectoryAndPbxJobTest extends JobTestBase {

    private static InMemoryDirectoryServer directory;
    private static CucmServer cucm;
    private static GrandStreamServer grandStream;

    @BeforeAll
    static void startHosts() throws Exception {
        // The outsider entry has no memberOf, so a memberOf filter must leave it out and return
        // exactly the 1000 generated users.
        StringBuilder ldif = new StringBuilder("dn: dc=example,dc=com\nobjectClass: domain\ndc: example\n\n"
                + "dn: cn=outsider,dc=example,dc=com\nobjectClass: person\ncn: outsider\nsn: o\n\n");
        for (int i = 0; i < 1000; i++) {
            ldif.append("dn: cn=user").append(i).append(",dc=example,dc=com\nobjectClass: person\ncn: user").append(i)
                    .append("\nsn: s\nmail: user").append(i).append("@example.com\nmemberOf: cn=staff,dc=example,dc=com\n\n");
        }
        // The admin DN and the password secret here are the credentials the jobs log in with; job
        // 14 swaps in a wrong password.
        directory = DirectoryServer.start("dc=example,dc=com", "cn=admin,dc=example,dc=com", "secret",
                write(work.resolve("directory.ldif"), ldif.toString()).toString());
        // Port 0 lets each stub take a free port, which the tests read back with getPort.
        cucm = new CucmServer(0, "axladmin", "secret", project.resolve("stubs/example/cucm-seed.sql"));
        grandStream = new GrandStreamServer(0, "cdrapi", "secret", project.resolve("stubs/example/grandstream-users.json"));
    }

    @AfterAll
    static void stopHosts() {
        // Passing true also closes open client connections, so no connection outlives the class.
        directory.shutDown(true);
        cucm.stop();
        grandStream.stop();
    }

    private static JSONObject withPassword(JSONObject source, String password) {
        // put replaces the existing value in the same JSONObject and returns it, which lets this
        // call wrap a source in place.
        return source.put("source_password", password);
    }

    /**
     * J9: a paged search over more entries than one page, memberOf in the filter and the rules,
     * a percentage control limit; a filter that matches nothing; a bad password is Err012.
     */
    @Test
    void ldapSourceReadsEveryPageAndABadPasswordIsErr012() {
        JSONObject params = new JSONObject().put("host", "127.0.0.1").put("loginUser", "cn=admin,dc=example,dc=com")
                .put("ssl", false).put("dn", "dc=example,dc=com").put("controlLimit", "0");
        String filter = "(memberOf=cn=staff,%s)";
        // params is copied through toMap before "100%" is set, so the "0" limit in params, which
        // jobs 14 and 25 reuse, stays unchanged.
        jobList(job(13, 1, source(131, 2, new JSONObject(params.toMap()).put("controlLimit", "100%"), filter, 1000, "NAME=<cn>",
                        "MAIL=<mail>", "GROUP=<memberOf>", "PAIR=<cn> & '/' & <cn>", "KIND=<sn>='s' THEN 'staff' ELSE 'other'")),
                job(14, 1, withPassword(source(141, 2, params, filter, 0, "NAME=<cn>"), "wrong")),
                job(25, 1, source(251, 2, params, "(cn=nobody)", 0, "NAME=<cn>")));

        List<String> events = run();

        // rows=1000 shows that every page was read, and memberOf appears as a bracketed list
        // because it is a multi-valued attribute.
        assertThat(received(events, "import job=13")).contains("rows=1000",
                "\nNAME;MAIL;GROUP;PAIR;KIND\nuser0;user0@example.com;[cn=staff,dc=example,dc=com];user0/user0;staff");
        assertThat(received(events, "error job=14")).contains("Err012", "does not match");
        // A filter that matches nothing under a "0" limit is still uploaded, with zero rows,
        // rather than reported as an error.
        assertThat(received(events, "import job=25")).contains("rows=0");
    }

    /**
     * J10: the AXL query's rows are merged on the unique column, the devices joined with the
     * mark; a match column that the query lacks is Err007.
     */
    @Test
    void cucmRowsAreMergedAndAMissingColumnIsErr007() {
        // The spaces after the commas in columns are trimmed by normalizeColumnName, so they still
        // match the lower-case match columns.
        JSONObject params = new JSONObject().put("url", "http://127.0.0.1:" + cucm.getPort() + "/axl/").put("username", "axladmin")
                .put("path", project.resolve("stubs/example").toString()).put("script", "cucm.sql")
                .put("columns", "userid, firstname, lastname, telephonenumber, device").put("uniqueColumn", "userid")
                .put("columnsToConcat", "device").put("concatMark", "|").put("versionNumber", "14.0").put("controlLimit", "0");
        jobList(job(15, 1, source(151, 3, new JSONObject(params.toMap()).put("controlLimit", "100%"), "", 2, "USER=<userid>", "NAME=<firstname> & ' ' & <lastname>", "DEVICES=<device>")),
                job(16, 1, source(161, 3, params, "", 0, "USER=<userid>", "MAIL=<email>")));

        List<String> events = run();

        // The two akaya rows are merged into one whose devices are joined with "|".
        assertThat(received(events, "import job=15")).endsWith("USER;NAME;DEVICES\nademir;Ayse Demir;SEP0002\nakaya;Ali Kaya;CSFAKAYA|SEP0001");
        // Job 16 maps email, which is not in the configured columns, so Err007 names it.
        assertThat(received(events, "error job=16")).contains("Err007", "'email' column(s) are missing");
    }

    /**
     * J11: challenge, md5 login and listUser with a filter, a rule and a percentage control
     * limit; a wrong password is Err012.
     */
    @Test
    void grandStreamUsersAreFilteredAndAWrongPasswordIsErr012() {
        JSONObject params = new JSONObject().put("url", "http://127.0.0.1:" + grandStream.getPort() + "/api")
                .put("user", "cdrapi").put("controlLimit", "0");
        // The same copy through toMap keeps job 18's "0" limit apart from job 17's "100%". Only
        // Sales users pass the filter, and only 1001 gets LEAD yes.
        jobList(job(17, 1, source(171, 4, new JSONObject(params.toMap()).put("controlLimit", "100%"), "<department> = 'Sales'", 3, "USER=<user_name>",
                        "NAME=<first_name> & ' ' & <last_name>", "DEPT=<department>", "LEAD=<user_name>='1001' THEN 'yes' ELSE 'no'")),
                job(18, 1, withPassword(source(181, 4, params, "", 0, "USER=<user_name>"), "wrong")));

        List<String> events = run();

        assertThat(received(events, "import job=17")).endsWith("USER;NAME;DEPT;LEAD\n1001;Ali Kaya;Sales;yes\n1003;Mehmet Can;Sales;no");
        // The text Wrong account or password! is expected to be passed on from the stub's answer
        // into the Err012 message.
        assertThat(received(events, "error job=18")).contains("Err012", "Wrong account or password!");
    }
}

/*
 * Sets up one shared environment for every job test: a temporary working folder that becomes the
 * user.dir property, a ScriptedServer that serves jobs.json from that folder and records each
 * request as an event string, and a GreenMail SMTP server on a free port. The static block runs
 * once per JVM, so all subclasses share the folder, the server and the mail box, and a
 * config.properties exists before any test starts. Before each test, reset cancels the schedules,
 * clears the server's answer, uploads and events, empties the mail box, and writes back the
 * default config and an empty job list. A test then builds a job list with job and source, calls
 * run, and picks events out with received.
 */
package com.evberex.OrganizationUpdater;

import com.evberex.OrganizationUpdater.scheduled.OrganizationUpdater;
import com.evberex.OrganizationUpdater.utility.EncryptionUtility;
import com.evberex.OrganizationUpdater.utility.MailUtility;
import com.sun.net.httpserver.HttpExchange;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import stubs.OrganizationServer;

/**
 * Runs the program as Spring joins it, in a working directory of its own, against
 * stubs.OrganizationServer and a GreenMail SMTP server. The schedules are cancelled, so each test
 * starts the runs it needs itself.
 */
@SpringBootTest
public abstract class JobTestBase {

    /**
     * Static and set once, so anything one test writes here is still there for the next test
     * unless reset rewrites it.
     */
    protected static Path work;
    protected static Path project;
    protected static ScriptedServer server;
    protected static GreenMail mail;
    protected static int mailPort;

    @Autowired
    protected OrganizationUpdater organizationUpdater;

    @Autowired
    protected MailUtility mailUtility;

    @SpyBean
    protected EncryptionUtility encryptionUtility;

    @Autowired
    private ScheduledTaskHolder scheduledTaskHolder;

    static {
        try {
            // Read before user.dir is overwritten two lines below, so project keeps the folder the
            // tests were started from.
            project = Path.of(System.getProperty("user.dir")).toAbsolutePath();
            work = Files.createTempDirectory("organization-updater");
            // Code that reads user.dir from here on sees the temporary folder.
            System.setProperty("user.dir", work.toString());
            // The stub hands out the job list from work/jobs.json and puts what it receives under
            // work/received.
            server = new ScriptedServer(work.resolve("jobs.json"), work.resolve("received"));
            // The socket is closed again when freePort returns, so the port is only known to be
            // free at the moment it is checked.
            mailPort = freePort();
            mail = new GreenMail(new ServerSetup(mailPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            mail.start();
            // The client name "client" matches the name given to the stub in ScriptedServer, so
            // this default login is accepted.
            config(serverUrl(), "client", "secret");
        } catch (IOException exception) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new UncheckedIOException(exception);
        }
    }

    @BeforeEach
    void reset() throws Exception {
        // Cancelling every scheduled task means a job runs only when a test calls run, so events
        // are not mixed with a timed run.
        scheduledTaskHolder.getScheduledTasks().forEach(ScheduledTask::cancel);
        // A null status makes handle pass import requests on to the stub's own handling.
        server.answerImports(null, null);
        // Without this, content uploaded by an earlier test would count as already seen.
        server.forgetUploads();
        server.events.clear();
        mail.purgeEmailFromAllMailboxes();
        // Tests may point the config at another server or login, so the default is written back
        // every time.
        config(serverUrl(), "client", "secret");
        // With no arguments the list holds the mail settings and recipient but an empty jobs
        // array.
        jobList();
    }

    protected static String serverUrl() {
        // The stub was created with port 0, so its bound port is read here rather than fixed.
        return "http://127.0.0.1:" + server.getPort();
    }

    protected static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    protected static void config(String serverUrl, String clientName, String clientPassword) {
        // The timeout is fixed at 30s and archive_for is left empty on every call.
        write(work.resolve("config.properties"), "server_url=" + serverUrl + "\nclient_name=" + clientName
                + "\nclient_password=" + clientPassword + "\ntimeout=30s\narchive_for=\n");
    }

    /**
     * Writes the job list that the server hands out, with the mail settings and one recipient.
     */
    protected static void jobList(JSONObject... jobs) {
        // The port and both flags go in as strings, not as a number and booleans.
        JSONObject smtp = new JSONObject().put("host", "127.0.0.1").put("port", String.valueOf(mailPort))
                .put("useSSL", "false").put("useAuthorization", "false").put("from", "updater@example.com");
        write(work.resolve("jobs.json"), new JSONObject().put("recipients", new JSONArray().put("ops@example.com"))
                .put("smtp_properties", smtp).put("jobs", new JSONArray(jobs)).toString());
    }

    protected static JSONObject job(int id, int type, JSONObject... sources) {
        // With no sources given, "sources" is an empty array.
        return new JSONObject().put("job_id", id).put("job_name", "job" + id).put("job_type", type)
                .put("sources", new JSONArray(sources));
    }

    /**
     * A source whose match JSON maps each "KEY=rule" pair, in order.
     */
    protected static JSONObject source(int id, int type, JSONObject params, String filter, long lastRowCount, String... columns) {
        // Each column is split at its first '='; "NAME=<Name>" becomes {"NAME":"<Name>"}, and a
        // column with no '=' throws StringIndexOutOfBoundsException because indexOf returns -1.
        JSONArray dbColumn = new JSONArray();
        for (String column : columns) {
            dbColumn.put(new JSONObject().put(column.substring(0, column.indexOf('=')), column.substring(column.indexOf('=') + 1)));
        }
        // source_param and match_json are stored as JSON text inside strings, not as nested
        // objects; mode 3, password "secret" and match id "m" plus the id are the same for every
        // source.
        return new JSONObject().put("source_id", id).put("source_mode", 3).put("source_type", type)
                .put("source_param", params.toString()).put("match_json", new JSONObject().put("db_column", dbColumn).toString())
                .put("match_id", "m" + id).put("source_filter", filter).put("source_password", "secret")
                .put("last_row_count", lastRowCount);
    }

    /**
     * One scheduled run; returns what the server received.
     */
    protected List<String> run() {
        // Clearing first limits the result to this run, and the copy keeps later requests out of
        // the returned list.
        server.events.clear();
        organizationUpdater.startOrganizationUpdater();
        return new ArrayList<>(server.events);
    }

    protected static String received(List<String> events, String prefix) {
        // Only the first matching event is returned; when none matches, the AssertionError lists
        // all events to show what did arrive.
        return events.stream().filter(event -> event.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("no '" + prefix + "' in " + events));
    }

    /**
     * Runs the given code with System.exit turned into a SecurityException, and returns it.
     */
    protected static SecurityException exitOf(Runnable runnable) {
        // The previous manager is restored in finally whether exit was caught or the
        // AssertionError below is thrown.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission lets the code under test run as usual; only
            // checkExit is turned into an exception.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            runnable.run();
            // Reached only when the code returns normally; this AssertionError is not a
            // SecurityException, so the catch below lets it through.
            throw new AssertionError("System.exit was not called");
        } catch (SecurityException exit) {
            return exit;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    protected static Path write(Path path, String content) {
        try {
            // Parent folders are created first so paths such as archive/old.csv can be written in
            // one call; an existing file is overwritten.
            Files.createDirectories(path.getParent());
            return Files.writeString(path, content);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * The organization stand-in, whose upload answer a test may set.
     */
    protected static class ScriptedServer extends OrganizationServer {
        /**
         * Volatile because the test thread sets these while the HTTP server's threads read them in
         * handle.
         */
        private volatile Integer importStatus;
        private volatile String importBody;

        ScriptedServer(Path jobList, Path folder) throws IOException {
            super(0, jobList, "client", folder);
        }

        void answerImports(Integer status, String body) {
            importStatus = status;
            importBody = body;
        }

        /**
         * Each test starts with no upload seen, so the same content may come again.
         */
        void forgetUploads() {
            // seenChecksums is inherited from the stub.
            seenChecksums.clear();
        }

        @Override
        protected void handle(HttpExchange exchange) throws IOException {
            // Only when a status has been set and the path ends in /import/control is the answer
            // scripted; every other request goes to the stub.
            if (importStatus != null && exchange.getRequestURI().getPath().endsWith("/import/control")) {
                // The request body is read in full before the answer is sent.
                exchange.getRequestBody().readAllBytes();
                events.add("import answered " + importStatus);
                answer(exchange, "application/json", importStatus, importBody);
            } else {
                super.handle(exchange);
            }
        }
    }
}

/*
 * Checks how the application talks to the organization server: the version report, the job-list
 * request with its login headers and encrypted password, and what happens on a refused login or an
 * untrusted certificate. It also checks how mail settings are kept in MailProperties.txt and used
 * when the server fails, and that one failing job is reported without stopping the jobs after it.
 * Each test changes config.properties and jobs.json in the shared work folder through the helpers
 * in JobTestBase.
 */
package com.evberex.OrganizationUpdater;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.verify;

import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;
import com.evberex.OrganizationUpdater.model.JobListResponse;
import com.evberex.OrganizationUpdater.scheduled.VersionUpdate;
import com.evberex.OrganizationUpdater.service.ServerService;
import com.icegreen.greenmail.util.GreenMailUtil;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.iv.RandomIvGenerator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ServerJobTest extends JobTestBase {

    @Autowired
    private VersionUpdate versionUpdate;

    @Autowired
    private ServerService serverService;

    /**
     * J2: the version is reported; a refused login is Err001.
     */
    @Test
    void versionIsReportedAndARefusedLoginIsErr001() throws Exception {
        versionUpdate.update();
        // server_name carries the client_name from config.properties.
        assertThat(server.events).contains("version v1.7.31 server_name=client");

        // The stub accepts only the name "client", so "intruder" is refused.
        config(serverUrl(), "intruder", "secret");
        assertThatThrownBy(() -> versionUpdate.update()).isInstanceOf(SomethingWentWrong.class).hasMessageStartingWith("Err001");
    }

    /**
     * J3: the job list request carries the headers, with an ENC(...) password decrypted; a refused
     * login is Err001; a server whose certificate no trust store holds gets no request.
     */
    @Test
    void jobListIsFetchedWithTheDecryptedPasswordAndARefusedLoginIsErr001() throws Exception {
        // The password is stored as ENC(...) made with key "test-key" and this algorithm; the
        // random IV generator is set because the AES-based algorithm needs an IV.
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword("test-key");
        encryptor.setAlgorithm("PBEWITHHMACSHA512ANDAES_256");
        encryptor.setIvGenerator(new RandomIvGenerator());
        config(serverUrl(), "client", "ENC(" + encryptor.encrypt("s3cret") + ")");
        jobList(job(5, 1));

        JobListResponse jobs = serverService.getJobList();

        assertThat(jobs.getJobList()).extracting("jobName").containsExactly("job5");
        // The spy shows that RSA encryption was given the plain "s3cret", so the ENC(...) value
        // was decrypted first.
        verify(encryptionUtility).doRSAEncryption("s3cret");
        // The client id must be one or more groups of three letters and digits, and the password
        // at least 300 non-space characters.
        assertThat(received(server.events, "job-list")).matches("job-list client_id=([A-Za-z]{3}\\d+)+ password=\\S{300,}");

        config(serverUrl(), "intruder", "secret");
        assertThatThrownBy(() -> serverService.getJobList()).hasMessageStartingWith("Err001");

        // Counts the requests that reach the handler; a count of 0 shows the TLS handshake failed
        // before any request was sent.
        AtomicInteger requests = new AtomicInteger();
        HttpsServer untrusted = httpsServerWithItsOwnCertificate(exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
        });
        try {
            config("https://127.0.0.1:" + untrusted.getAddress().getPort(), "client", "secret");
            assertThatThrownBy(() -> serverService.getJobList()).hasMessageContaining("Something went wrong while sending");
            assertThat(requests).hasValue(0);
        } finally {
            untrusted.stop(0);
        }
    }

    /**
     * An HTTPS server whose self-signed certificate no trust store holds.
     */
    private static HttpsServer httpsServerWithItsOwnCertificate(HttpHandler handler) throws Exception {
        Path keystore = work.resolve("own-certificate.p12");
        // An old keystore from an earlier call is removed so keytool does not stop on an alias
        // that already exists.
        Files.deleteIfExists(keystore);
        // waitFor blocks until keytool finishes, so the keystore is complete before it is loaded;
        // keytool's exit code is not checked.
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", keystore.toString(),
                "-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1").inheritIO().start().waitFor();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(keystore.toFile(), "secret".toCharArray()), "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and null randomness take the JDK defaults; only the key managers are
        // set.
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * J4: the mail settings and recipients are kept in MailProperties.txt, changed ones are
     * rewritten, a lost server is mailed, and with nothing kept the error is mailed from the file
     * before the shutdown.
     */
    @Test
    void mailSettingsAreKeptAndErrorsAreMailed() throws Exception {
        // The first run writes the smtp settings and recipients from the job list into
        // MailProperties.txt.
        run();
        JSONObject kept = new JSONObject(Files.readString(work.resolve("MailProperties.txt")));
        assertThat(kept.getJSONObject("smtp_properties").getString("host")).isEqualTo("127.0.0.1");
        assertThat(kept.getJSONArray("recipients").toList()).containsExactly("ops@example.com");

        JSONObject list = new JSONObject(Files.readString(work.resolve("jobs.json")));
        // The sender and the recipient list are changed so the next run must rewrite the file.
        list.getJSONObject("smtp_properties").put("from", "alerts@example.com");
        write(work.resolve("jobs.json"), list.put("recipients", new JSONArray(List.of("ops@example.com", "boss@example.com"))).toString());
        run();
        kept = new JSONObject(Files.readString(work.resolve("MailProperties.txt")));
        assertThat(kept.getJSONArray("recipients").toList()).containsExactly("ops@example.com", "boss@example.com");
        assertThat(kept.getJSONObject("smtp_properties").getString("from")).isEqualTo("alerts@example.com");

        // The port is free and nothing listens on it, so the connection fails and the error is
        // mailed.
        config("http://127.0.0.1:" + freePort(), "client", "secret");
        run();
        // Waits up to 5 seconds for two messages before the first one's body is read.
        assertThat(mail.waitForIncomingEmail(5000, 2)).isTrue();
        assertThat(GreenMailUtil.getBody(mail.getReceivedMessages()[0])).contains("Something went wrong while connecting to the server");

        mail.purgeEmailFromAllMailboxes();
        // With the in-memory settings cleared, only MailProperties.txt can supply the mail
        // settings when the refused login ends the run with exit 0.
        mailUtility.setMailProperties(null);
        mailUtility.setRecipients(null);
        config(serverUrl(), "intruder", "secret");
        assertThat(exitOf(this::run)).hasMessage("exit 0");
        assertThat(mail.waitForIncomingEmail(5000, 2)).isTrue();
        MimeMessage fromFile = mail.getReceivedMessages()[0];
        assertThat(fromFile.getSubject()).isEqualTo("Organization Updater Error Message");
        assertThat(GreenMailUtil.getBody(fromFile)).contains("Err001");
        // mailUtility is a shared bean, so its recipients are put back for later tests.
        mailUtility.setRecipients(List.of("ops@example.com"));
    }

    /**
     * J15: a failing source is reported with its job id and state 0, and the next job still runs.
     */
    @Test
    void aFailingJobIsReportedAndTheNextJobRuns() {
        // Job 21 points at a file that does not exist and job 22 at a real one, so one run shows
        // the failure, Err003, and the following job finishing with state 1.
        String good = write(work.resolve("in/good.csv"), "Name\nAli\n").toString();
        jobList(job(21, 1, source(31, 1, new JSONObject().put("path", work.resolve("in/missing.csv").toString()).put("controlLimit", "0"), "", 0, "NAME=<Name>")),
                job(22, 1, source(32, 1, new JSONObject().put("path", good).put("controlLimit", "0"), "", 0, "NAME=<Name>")));

        List<String> events = run();

        assertThat(received(events, "error job=21")).contains("subject=Organization Updater Error Message", "errormessage=Err003");
        assertThat(received(events, "state job=21")).contains("is_success=0");
        assertThat(received(events, "state job=22")).contains("is_success=1");
    }
}

/*
 * Answers the organization-server API on the JDK HTTP server and records each call as a text
 * event. A request whose username header differs from the client name gets 401. The version,
 * job-state and error endpoints read URL-encoded forms and answer {}, and the job-list GET returns
 * the job-list file as it stands. For import/control, a repeated file_checksum gets 400; otherwise
 * the ZIP is saved with its extension set to .zip, and the non-empty lines of the first CSV inside
 * are counted as rows, less one header. Other paths give 404 and exceptions 500.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Stand-in for the organization server: the endpoints that OrganizationUpdater calls, on the
 * JDK's HTTP server. It prints what it receives and keeps the same lines in {@link #events}.
 * Arguments: port, job-list file, client name, folder for the received ZIP files.
 */
public class OrganizationServer extends StubHttpServer {

    private static final String JSON = "application/json";

    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    protected final Set<String> seenChecksums = Collections.synchronizedSet(new HashSet<>());
    private final Path jobList;
    private final String clientName;
    private final Path folder;

    public OrganizationServer(int port, Path jobList, String clientName, Path folder) throws IOException {
        this.jobList = jobList;
        this.clientName = clientName;
        this.folder = folder;
        Files.createDirectories(folder);
        start(port);
    }

    public static void main(String[] args) throws IOException {
        new OrganizationServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], Paths.get(args[3]));
        System.out.println("Organization server stand-in listening on port " + args[0]);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (!clientName.equals(exchange.getRequestHeaders().getFirst("username"))) {
                answer(exchange, JSON, 401, "{\"message\":\"Unauthorized\"}");
            } else if (path.equals("/api/auto-update/version")) {
                Map<String, String> form = parseForm(body);
                event("version " + form.get("version") + " server_name=" + form.get("server_name"));
                answer(exchange, JSON, 200, "{}");
            } else if (path.equals("/api/auto-update/job-list/get") && exchange.getRequestMethod().equals("GET")) {
                event("job-list client_id=" + exchange.getRequestHeaders().getFirst("client_id")
                        + " password=" + exchange.getRequestHeaders().getFirst("password"));
                answer(exchange, JSON, 200, Files.readString(jobList));
            } else if (path.startsWith("/api/auto-update/job-list/get/")) {
                Map<String, String> form = parseForm(body);
                event("state job=" + path.substring(path.lastIndexOf('/') + 1) + " job_name=" + form.get("job_name")
                        + " is_success=" + form.get("is_success") + " source_id=" + form.get("source_id")
                        + " duration=" + form.get("duration"));
                answer(exchange, JSON, 200, "{}");
            } else if (path.equals("/api/auto-update/report-error/get")) {
                Map<String, String> form = parseForm(body);
                event("error job=" + form.get("job_id") + " subject=" + form.get("subject") + " errormessage=" + form.get("errormessage"));
                answer(exchange, JSON, 200, "{}");
            } else if (path.equals("/api/auto-update/import/control")) {
                importControl(exchange, body);
            } else {
                answer(exchange, JSON, 404, "{\"message\":\"Not found\"}");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            answer(exchange, JSON, 500, "{\"message\":\"" + exception.getMessage() + "\"}");
        }
    }

    private void importControl(HttpExchange exchange, byte[] body) throws Exception {
        String fileName = exchange.getRequestHeaders().getFirst("file_name");
        String checksum = exchange.getRequestHeaders().getFirst("file_checksum");
        Map<String, String> fields = new HashMap<>();
        byte[] zip = null;
        MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, exchange.getRequestHeaders().getFirst("Content-Type")));
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
            byte[] content = part.getInputStream().readAllBytes();
            if (name.equals("file")) {
                zip = content;
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
        if (!seenChecksums.add(checksum)) {
            event("import job=" + fields.get("job_id") + " file_name=" + fileName + " already processed");
            answer(exchange, JSON, 400, "{\"message\":\"File already processed\"}");
            return;
        }
        Files.write(folder.resolve(fileName.replaceAll("\\.[^.]*$", "") + ".zip"), zip);
        List<String> lines = new ArrayList<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = zipInputStream.getNextEntry()) != null; ) {
                if (entry.getName().endsWith(".csv")) {
                    lines = new BufferedReader(new InputStreamReader(zipInputStream, StandardCharsets.UTF_8)).lines()
                            .filter(line -> !line.isEmpty()).collect(Collectors.toList());
                    break;
                }
            }
        }
        int rows = Math.max(0, lines.size() - 1);
        event("import job=" + fields.get("job_id") + " source_id=" + fields.get("source_id") + " file_name=" + fileName
                + " rows=" + rows + "\n" + String.join("\n", lines.subList(0, Math.min(lines.size(), 4))));
        answer(exchange, JSON, 200, "{\"save\":{\"data\":{\"message\":\"" + rows + " rows received\"}}}");
    }

    private void event(String line) {
        System.out.println(line);
        events.add(line);
    }

    private static Map<String, String> parseForm(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

}

/*
 * Answers SOAP requests over the JDK HTTP server: the first sql element of each request runs on an
 * in-memory H2 database seeded from a script, and every result row returns as a row element with
 * one lowercase element per column; a wrong Basic login gets 401 and any error a SOAP fault with
 * status 500.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Stand-in for the AXL SOAP endpoint of a Cisco Unified CM: executeSQLQuery runs on an in-memory
 * H2 database made from a seed SQL file. Arguments: port, user, password, seed SQL file.
 */
public class CucmServer extends StubHttpServer {

    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
            + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

    private final Connection connection;
    private final String authorization;

    public CucmServer(int port, String user, String password, Path seed) throws IOException, SQLException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        connection = DriverManager.getConnection("jdbc:h2:mem:cucm" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        try (Statement statement = connection.createStatement()) {
            statement.execute("RUNSCRIPT FROM '" + seed.toAbsolutePath().toString().replace("'", "''") + "'");
        }
        start(port);
    }

    public static void main(String[] args) throws Exception {
        new CucmServer(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
        System.out.println("CUCM AXL stand-in listening on port " + args[0]);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, "text/xml", 401, "Unauthorized");
            return;
        }
        try {
            String sql = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))
                    .getElementsByTagName("sql").item(0).getTextContent();
            StringBuilder rows = new StringBuilder();
            try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
                while (resultSet.next()) {
                    rows.append("<row>");
                    for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                        String column = resultSet.getMetaData().getColumnLabel(i).toLowerCase();
                        String value = resultSet.getString(i);
                        rows.append('<').append(column).append('>').append(value == null ? "" : StringEscapeUtils.escapeXml(value))
                                .append("</").append(column).append('>');
                    }
                    rows.append("</row>");
                }
            }
            answer(exchange, "text/xml", 200, String.format(ENVELOPE, "<ns:executeSQLQueryResponse xmlns:ns=\"http://www.cisco.com/AXL/API/\">"
                    + "<return>" + rows + "</return></ns:executeSQLQueryResponse>"));
        } catch (Exception exception) {
            answer(exchange, "text/xml", 500, String.format(ENVELOPE, "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
                    + StringEscapeUtils.escapeXml(String.valueOf(exception.getMessage())) + "</faultstring></soapenv:Fault>"));
        }
    }

}

/*
 * Turns an AXL executeSQLQuery call into a raw-data file for one Auto-Update source.
 * getInformationFromCUCM reads the SQL script from the job's folder and checks that every database
 * column named in the source's match JSON is among the job's configured columns. It then sends the
 * escaped query in a SOAP envelope through HttpUtility and turns each returned row element into a
 * map keyed by lower-cased element names. mergeRows folds rows that share the unique column, the
 * row count is checked against the last run's count, and SQL.getFileContent formats the rows
 * before FileUtility writes them. Failures are raised as SomethingWentWrong with an ErrNNN message
 * naming the source URL and the job.
 */
package com.evberex.OrganizationUpdater.dataSource;

import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;
import com.evberex.OrganizationUpdater.model.SourceProperties;
import com.evberex.OrganizationUpdater.model.dataSource.CUCMModal;
import com.evberex.OrganizationUpdater.utility.ColumnCheckUtility;
import com.evberex.OrganizationUpdater.utility.FileUtility;
import com.evberex.OrganizationUpdater.utility.HttpUtility;
import com.evberex.OrganizationUpdater.utility.LoggerSupport;
import com.evberex.OrganizationUpdater.utility.RegexUtility;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads rows from a Cisco Unified CM through the AXL executeSQLQuery request for an Auto-Update
 * job and saves them as a raw data file.
 */
@Service
public class CUCM implements LoggerSupport {

    /**
     * Supplies getFileContent, so rows from this source are formatted into file content the same
     * way as rows from SQL sources.
     */
    private SQL sql;
    private FileUtility fileUtility;
    private HttpUtility httpUtility;
    private RegexUtility regexUtility;
    private ColumnCheckUtility columnCheckUtility;

    /**
     * Returns the written file name, or null when no file is written.
     */
    public String getInformationFromCUCM(CUCMModal cucmModal, SourceProperties source) throws SomethingWentWrong {
        getLogger().info("Connecting to CUCM " + cucmModal.getUrl());
        // The password is copied onto the caller's modal object before any request, because
        // sendSoapRequest gets only the modal and reads the credentials from it.
        cucmModal.setPassword(source.getSourcePassword());

        String query;
        try {
            // Both IOException and runtime failures, such as a path that Paths.get rejects, end as
            // Err003, so a bad folder and a missing script give the same message.
            query = fileUtility.getTxtFileContent(Paths.get(cucmModal.getPath(), cucmModal.getScript()));
        } catch (IOException | RuntimeException exception) {
            String message = "Err003: Source not found.\n\nCould not read the '" + cucmModal.getScript() + "' script in "
                    + cucmModal.getPath() + " for " + cucmModal.getUrl() + " CUCM specified in the Auto-Update job named '"
                    + cucmModal.getJobName() + "'.\n" + exception.getLocalizedMessage();
            getLogger().info(message);
            throw new SomethingWentWrong(message);
        }

        // Column names are compared as applyRegexRulesForSQL reads them from a row.
        List<String> queryColumns = Arrays.stream(cucmModal.getColumns().split(","))
                .map(this::normalizeColumnName).collect(Collectors.toList());
        // Each match column is normalized the same way as the configured ones. For example,
        // columns "userid, firstname" become [userid, firstname], so a match column "email" is
        // reported as 'email' in Err007. Only the configured list is checked here, not the columns
        // the script really returns.
        List<String> mismatchColumnList = columnCheckUtility.getDbColumnNames(source.getMatchJson()).stream()
                .filter(column -> !queryColumns.contains(normalizeColumnName(column))).collect(Collectors.toList());
        if (!mismatchColumnList.isEmpty()) {
            String message = String.format(
                    "Err007: Source and server parameter mismatch.\n\n'%s' column(s) are missing in the %s CUCM specified in the"
                            + " Auto-Update job named '%s'. Please check column match values.",
                    String.join(", ", mismatchColumnList), cucmModal.getUrl(), cucmModal.getJobName());
            getLogger().error(message);
            throw new SomethingWentWrong(message);
        }

        // The query is trimmed and XML-escaped so that characters such as < and & in the SQL
        // cannot break the envelope. The version number goes into the namespace, so "14.0" gives
        // .../AXL/API/14.0.
        String requestBody = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:ns=\"http://www.cisco.com/AXL/API/" + cucmModal.getVersionNumber() + "\"><soapenv:Header/>"
                + "<soapenv:Body><ns:executeSQLQuery><sql>" + StringEscapeUtils.escapeXml(query.trim())
                + "</sql></ns:executeSQLQuery></soapenv:Body></soapenv:Envelope>";

        // Merging runs before the control-limit check, so the count compared below is the number
        // of merged rows.
        List<Map<String, Object>> rows = mergeRows(cucmModal, sendQuery(cucmModal, requestBody));

        Float controlLimit = ColumnCheckUtility.getControlLimitFactor(cucmModal.getControlLimit());
        // With a last row count of 10 and a factor of 0.5, the limit is 5, so 4 rows throw Err017
        // and 5 rows pass. A last count of 0 never throws.
        if (source.getLastRowCount().longValue() * controlLimit > rows.size()) {
            String message = "Err017: Very few records.\n\nThere are very few records in " + cucmModal.getUrl()
                    + " CUCM specified in the Auto-Update job named '" + cucmModal.getJobName() + "'. The source may be corrupted."
                    + " Please check the source or lower the control limit for this source.";
            getLogger().info(message);
            throw new SomethingWentWrong(message);
        }

        String fileContent = sql.getFileContent(source, rows, regexUtility.getHeaders(source.getMatchJson()));
        // Empty content means no row was left to write. The method then returns null and no
        // raw-data file is created.
        if (Boolean.FALSE.equals(fileContent.isEmpty())) {
            return fileUtility.writeRawdataFile("", cucmModal.getJobCount(), cucmModal.getJobName(),
                    source.getSourceType().toString(), fileContent);
        }
        getLogger().info("No data found with the given filter.");
        return null;
    }

    /**
     * Returns the answer's rows, each a map of its elements' lower-case names to their text.
     */
    private List<Map<String, Object>> sendQuery(CUCMModal cucmModal, String requestBody) throws SomethingWentWrong {
        // A null response is treated as no connection and reported as Err003, before any status
        // code is read.
        CloseableHttpResponse response = httpUtility.sendSoapRequest(requestBody, cucmModal, "executeSQLQuery");
        if (Objects.isNull(response)) {
            String message = "Err003: Source not found.\n\nCould not connect to " + cucmModal.getUrl()
                    + " CUCM specified in the Auto-Update job named '" + cucmModal.getJobName() + "'.";
            getLogger().info(message);
            throw new SomethingWentWrong(message);
        }
        // Try-with-resources on the existing variable closes the response on every path below,
        // including the thrown errors.
        try (response) {
            int statusCode = response.getStatusLine().getStatusCode();
            // A 401 status is handled before the body is parsed, so the credentials message is
            // given whatever the body holds.
            if (statusCode == 401) {
                String message = "Err012: Source exception.\n\nCUCM login credentials for " + cucmModal.getUrl()
                        + " specified in the Auto-Update job named '" + cucmModal.getJobName() + "' does not match.";
                getLogger().info(message);
                throw new SomethingWentWrong(message);
            }
            // The body is decoded as UTF-8. A body that is not XML makes parse throw, which the
            // generic catch turns into Err012 "Could not read the answer".
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                    new InputSource(new StringReader(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8))));
            if (statusCode != 200) {
                NodeList fault = document.getElementsByTagName("faultstring");
                String message = "Err012: Source exception.\n\nCould not get the query results from " + cucmModal.getUrl()
                        + " CUCM specified in the Auto-Update job named '" + cucmModal.getJobName() + "'.\n"
                        + (fault.getLength() > 0 ? fault.item(0).getTextContent() : "Status code: " + statusCode);
                getLogger().info(message);
                throw new SomethingWentWrong(message);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            // getElementsByTagName matches row elements at any depth and returns them in document
            // order, so the order of the answer is kept.
            NodeList rowNodes = document.getElementsByTagName("row");
            for (int i = 0; i < rowNodes.getLength(); i++) {
                Map<String, Object> row = new LinkedHashMap<>();
                // Only element children become columns; whitespace text nodes between them are
                // skipped. Names are lower-cased to match normalizeColumnName, and a repeated
                // child name overwrites the earlier value.
                for (Node column = rowNodes.item(i).getFirstChild(); column != null; column = column.getNextSibling()) {
                    if (column.getNodeType() == Node.ELEMENT_NODE) {
                        row.put(column.getNodeName().toLowerCase(), column.getTextContent());
                    }
                }
                rows.add(row);
            }
            return rows;
        } catch (SomethingWentWrong somethingWentWrong) {
            throw somethingWentWrong;
        } catch (Exception exception) {
            String message = "Err012: Source exception.\n\nCould not read the answer of " + cucmModal.getUrl()
                    + " CUCM specified in the Auto-Update job named '" + cucmModal.getJobName() + "'.\n" + exception.getLocalizedMessage();
            getLogger().info(message);
            throw new SomethingWentWrong(message);
        }
    }

    /**
     * Rows with the same unique column value are merged into the first one: the columns to concat
     * are joined with the concat mark.
     */
    private List<Map<String, Object>> mergeRows(CUCMModal cucmModal, List<Map<String, Object>> rows) {
        // A null or blank unique column leaves the rows exactly as received.
        if (Objects.isNull(cucmModal.getUniqueColumn()) || cucmModal.getUniqueColumn().isBlank()) {
            return rows;
        }
        String uniqueColumn = normalizeColumnName(cucmModal.getUniqueColumn());
        // With no columns to concat, duplicates are simply dropped and only the first row for each
        // unique value is kept.
        List<String> columnsToConcat = Objects.isNull(cucmModal.getColumnsToConcat()) ? List.of()
                : Arrays.stream(cucmModal.getColumnsToConcat().split(",")).map(this::normalizeColumnName).collect(Collectors.toList());
        String concatMark = Objects.isNull(cucmModal.getConcatMark()) ? "" : cucmModal.getConcatMark();
        // A LinkedHashMap keeps each unique value at the position of its first row, so the output
        // order follows first occurrences.
        Map<Object, Map<String, Object>> mergedRows = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            // putIfAbsent returns the row already stored for this value, or null for a new value.
            // For example, rows (akaya, A) and (akaya, B) with mark "|" leave one row whose device
            // is "A|B".
            Map<String, Object> first = mergedRows.putIfAbsent(row.get(uniqueColumn), row);
            if (Objects.nonNull(first)) {
                // The first row is changed in place, so the merged values end up in the row map
                // that sendQuery built.
                columnsToConcat.forEach(column -> first.put(column, first.get(column) + concatMark + row.get(column)));
            }
        }
        return new ArrayList<>(mergedRows.values());
    }

    /**
     * Only spaces become underscores, so " Phone Number " becomes "phone_number". Tabs and other
     * whitespace inside a name are kept.
     */
    private String normalizeColumnName(String column) {
        return column.trim().replaceAll(" ", "_").toLowerCase();
    }

    public CUCM(final SQL sql, final FileUtility fileUtility, final HttpUtility httpUtility,
                final RegexUtility regexUtility, final ColumnCheckUtility columnCheckUtility) {
        this.sql = sql;
        this.fileUtility = fileUtility;
        this.httpUtility = httpUtility;
        this.regexUtility = regexUtility;
        this.columnCheckUtility = columnCheckUtility;
    }
}

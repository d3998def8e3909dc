/*
 * Pulls directory entries from an LDAP server for an update job and turns them into a
 * semicolon-separated raw data file. getInformationFromLDAP opens a bound connection through
 * getConnection, hands it to getResults and closes it afterwards. getResults checks the job's
 * column-match JSON and pages through the search, having getFileContent build one line per entry.
 * It then compares the first entry's attribute names with the configured columns, enforces the
 * record-count limit and writes the file through FileUtility. Each column value comes from a small
 * rule language evaluated by applyRegexRulesForLDAP, optionally guarded by a "condition THEN value
 * ELSE value" form that checkAttributeConditionsForLDAP tests.
 */
package com.evberex.OrganizationUpdater.dataSource;

import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;
import com.evberex.OrganizationUpdater.model.SourceProperties;
import com.evberex.OrganizationUpdater.model.dataSource.LDAPModal;
import com.evberex.OrganizationUpdater.utility.ColumnCheckUtility;
import com.evberex.OrganizationUpdater.utility.FileUtility;
import com.evberex.OrganizationUpdater.utility.LoggerSupport;
import com.evberex.OrganizationUpdater.utility.RegexUtility;
import com.evberex.OrganizationUpdater.utility.StringFormatAndMatcher;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.util.LDAPTestUtils;
import com.unboundid.util.ssl.SSLUtil;

import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Spring-managed bean whose fields hold only the four collaborators set in the constructor; each
 * run keeps its rows, counts and paging cookie in local variables.
 */
@Service
public class LDAP implements LoggerSupport {

    /**
     * Collaborators used below: FileUtility writes the finished text, RegexUtility reads headers
     * and splits rules out of the match JSON, ColumnCheckUtility supplies and compares column
     * names and the control limit, StringFormatAndMatcher tidies whitespace and applies regexes.
     */
    private FileUtility fileUtility;
    private RegexUtility regexUtility;
    private ColumnCheckUtility columnCheckUtility;
    private StringFormatAndMatcher stringFormatAndMatcher;

    /**
     * Returns the name of the written raw data file, or null when the search left nothing to
     * write. The connection is closed in finally, so it is released even when getResults throws.
     */
    public String getInformationFromLDAP(LDAPModal ldapModal, SourceProperties source) throws SomethingWentWrong {
        getLogger().info("Checking column names for " + ldapModal.getJobName() + " " + ldapModal.getHost() + " LDAP");
        String fileName = null;
        getLogger().info("Connecting to LDAP " + ldapModal.getHost());
        LDAPConnection ldapConnection = getConnection(ldapModal,source);
        if (ldapConnection != null) {
            try {
                fileName = getResults(ldapConnection, ldapModal,source);
            } finally {
                ldapConnection.close();
            }
        }
        return fileName;
    }


    /**
     * Opens and binds in one step with the job's user and the source password; plain connections
     * use LDAPURL's default port 389 and SSL ones the default 636. Socket-factory problems become
     * Err010 and bind or connect problems Err012, both as SomethingWentWrong.
     */
    public LDAPConnection getConnection(LDAPModal ldapModal, SourceProperties source) throws SomethingWentWrong {
        try {
            if (!ldapModal.getIsSSL())
                return new LDAPConnection(ldapModal.getHost(), LDAPURL.DEFAULT_LDAP_PORT, ldapModal.getUser(), source.getSourcePassword());

            // Server certificates are validated against the JVM default trust store.
            SSLUtil sslUtil = new SSLUtil();
            try {
                return new LDAPConnection(sslUtil.createSSLSocketFactory(), ldapModal.getHost(), LDAPURL.DEFAULT_LDAPS_PORT, ldapModal.getUser(), source.getSourcePassword());
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                getLogger().info("Err010: SSL Certification Error.\n\nCould not connect to " + ldapModal.getHost() + " LDAP with SSL specified in the Auto-Update job named '" + ldapModal.getJobName() + "'.");
                // Thrown inside the outer try, but since it is not an LDAPException it passes the
                // outer catch unchanged.
                throw new SomethingWentWrong("Err010: SSL Certification Error.\n\nCould not connect to " + ldapModal.getHost() + " LDAP with SSL specified in the Auto-Update job named '" + ldapModal.getJobName() + "'.");
            }
        } catch (LDAPException e) {
            e.printStackTrace();
            // Invalid credentials get their own message.
            if (e.getResultCode().intValue() == ResultCode.INVALID_CREDENTIALS_INT_VALUE) {
                getLogger().info("Err012: Source exception.\n\nLDAP login credentials for " + ldapModal.getHost() + " specified in the Auto-Update job named '" + ldapModal.getJobName() + "' does not match.");
                throw new SomethingWentWrong("Err012: Source exception.\n\nLDAP login credentials for " + ldapModal.getHost() + " specified in the Auto-Update job named '" + ldapModal.getJobName() + "' does not match.");
            } else {
                // Any other result code is reported with the code appended, so the cause stays
                // visible in the job's message.
                getLogger().info("Err012: Source exception.\n\nCould not connect to " + ldapModal.getHost() + " specified in the Auto-Update job named '" + ldapModal.getJobName() + "'.\nLdap error code: " + String.valueOf(e.getResultCode()));
                throw new SomethingWentWrong("Err012: Source exception.\n\nCould not connect to " + ldapModal.getHost() + " specified in the Auto-Update job named '" + ldapModal.getJobName() + "'.\nLdap error code: " + String.valueOf(e.getResultCode()));
            }
        }
    }

    public String getResults(LDAPConnection connection, LDAPModal ldapModal, SourceProperties source) throws SomethingWentWrong {
        // The source filter is a format string whose placeholder receives the base DN:
        // "(memberOf=cn=staff,%s)" with base DN "ou=people" becomes
        // "(memberOf=cn=staff,ou=people)". A null filter, or one that is literally two double
        // quotes, counts as no filter.
        String ldapFilter = String.format((!Objects.isNull(source.getSourceFilter()) && !source.getSourceFilter().trim().equals("\"\"")) ? source.getSourceFilter() : "", ldapModal.getBaseDN());
        String fileName = null;
        Long dataCount = 0L;
        try {
            // No filter means every entry that has a cn attribute.
            if (ldapFilter.equals("")) {
                ldapFilter = "cn=*";
            }

            // Subtree search under the base DN; the empty attribute list is replaced on every page
            // by the configured column names.
            SearchRequest searchRequest = new SearchRequest(ldapModal.getBaseDN(), SearchScope.SUB, ldapFilter, new String[]{});
            JSONObject columnMatch = new JSONObject(source.getMatchJson());
            JSONArray db_column = columnMatch.getJSONArray("db_column");
            // Rejects static columns. Each db_column entry first has its first /!...!/ regex block
            // cut out, so brackets inside a regex are allowed: "<mail>/![a-z]+!/" is reduced to
            // "<mail>/" and passes, while "[Dept]" throws.
            for (int i = 0; i < db_column.length(); i++) {
                String str = db_column.get(i).toString();
                if (str.contains("/!")) {
                    str = str.replace(str.substring(str.indexOf("/!"), str.indexOf("!/") + 1), "");
                }

                if (str.contains("[")) {
                    getLogger().info("Err012: Source exception.\n\nLDAP column match credentials for " + ldapModal.getHost() + " specified in the Auto-Update job named '" + ldapModal.getJobName() + "' contains static column ([]) regex.");
                    throw new SomethingWentWrong("Err012: Source exception.\n\nLDAP column match credentials for " + ldapModal.getHost() + " specified in the Auto-Update job named '" + ldapModal.getJobName() + "' contains static column ([]) regex.");
                }
            }
            // Attribute names the search requests, and later the list that the first entry's
            // fields are checked against.
            List<String> dbColumnNames = columnCheckUtility.getDbColumnNames(source.getMatchJson());
            getLogger().info("Extracting data from LDAP " + ldapModal.getHost());
            StringBuilder fileContent = new StringBuilder();
            ASN1OctetString cookie = null;
            SearchResult searchResult;
            SearchResultEntry firstEntry = null;
            // Header row: the match JSON's column keys joined by ';'. Cutting the trailing ';'
            // assumes at least one column.
            Map<String, String> columnsAndRegexes = regexUtility.getHeaders(source.getMatchJson());
            columnsAndRegexes.keySet().forEach(key -> fileContent.append(key).append(";"));
            fileContent.setLength(fileContent.length() - 1);
            fileContent.append("\n");
            // Paged search of 999 entries per page. The first request carries a null cookie, and
            // each later one carries the cookie the server returned; the loop ends when the server
            // reports no more results. Rows and the entry count accumulate across pages.
            while (true) {
                searchRequest.setControls(new SimplePagedResultsControl(999, cookie));
                searchRequest.setAttributes(dbColumnNames);

                searchResult = connection.search(searchRequest);
                // Kept only for the attribute-name check after the loop, taken from the first page
                // that returned any entry.
                if (Objects.isNull(firstEntry) && !searchResult.getSearchEntries().isEmpty()) {
                    firstEntry = searchResult.getSearchEntries().get(0);
                }
                dataCount += searchResult.getSearchEntries().size();
                fileContent.append(getFileContent(searchResult.getSearchEntries(),source));

                // LDAPTestUtils throws an AssertionError if the server answered without a
                // paged-results control, which would leave no cookie to continue with; that error
                // is not caught here.
                LDAPTestUtils.assertHasControl(searchResult, SimplePagedResultsControl.PAGED_RESULTS_OID);
                SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);

                if (responseControl.moreResultsToReturn())
                    cookie = responseControl.getCookie();
                else
                    break;
            }
            // The field names come from the first entry found on any page. With no entries there
            // is nothing to compare.
            if (Objects.nonNull(firstEntry)) {
                // Names exactly as the server returned them for the first entry; an attribute that
                // this entry lacks is absent here even if later entries have it.
                Collection<Attribute> attributeCollection = firstEntry.getAttributes().stream().collect(Collectors.toList());
                List<String> ldapFields = new ArrayList<>();
                attributeCollection.stream().forEach(atr -> ldapFields.add(atr.getName()));
                columnCheckUtility.compareDbAndSourceColumnLists(dbColumnNames, source.getMatchJson(), ldapFields, ldapModal.getHost() + " LDAP ", new HashMap<>());
            }

            // The limit is a factor, or a percentage when written with '%'. With a last row count
            // of 1000 and a limit of 0.8 or 80%, fewer than 800 entries fails the run.
            Float controlLimit = ColumnCheckUtility.getControlLimitFactor(ldapModal.getControlLimit());
            // dataCount counts every entry from every page, before any column rule is applied.
            if (source.getLastRowCount() * controlLimit > dataCount) {
                getLogger().info("Err017: Very few records.\n\nThere are very few records in " + ldapModal.getHost() + " specified in the Auto-Update job named '" + ldapModal.getJobName() + "'. The source may be corrupted. Please check the source or lower the control limit for this source.");
                throw new SomethingWentWrong("Err017: Very few records.\n\nThere are very few records in " + ldapModal.getHost() + " specified in the Auto-Update job named '" + ldapModal.getJobName() + "'. The source may be corrupted. Please check the source or lower the control limit for this source.");
            }

            // Blank content only logs, so the method returns null and callers must handle a null
            // file name.
            if (!fileContent.toString().trim().isEmpty()) {
                fileName = fileUtility.writeRawdataFile("", ldapModal.getJobCount(), ldapModal.getJobName(), source.getSourceType().toString(), fileContent.toString());
            } else {
                getLogger().info("No data found with the given filter.");
            }
            return fileName;
        } catch (LDAPException e) {
            e.printStackTrace();
            getLogger().info("Err012: Source exception.\n\nCould not get the search results in " + ldapModal.getHost() + " specified in the Auto-Update job named '" + ldapModal.getJobName() + "'.\nLdap error code : " + String.valueOf(e.getResultCode()));
            throw new SomethingWentWrong("Err012: Source exception.\n\nCould not get the search results in " + ldapModal.getHost() + " specified in the Auto-Update job named '" + ldapModal.getJobName() + "'.\nLdap error code : " + String.valueOf(e.getResultCode()));
        }

    }

    /**
     * Builds one ';'-separated line per entry with one field per column key, in keySet order. The
     * header row iterates a separate map from its own getHeaders call, so the columns line up only
     * if getHeaders yields keys in the same order every time. It is called once per page.
     */
    private String getFileContent(List<SearchResultEntry> searchResultEntries, SourceProperties source) throws SomethingWentWrong {
        StringBuilder fileContent = new StringBuilder();
        Map<String, String> columnsAndRegexRules = regexUtility.getHeaders(source.getMatchJson());
        for (SearchResultEntry searchResultEntry : searchResultEntries) {
            Iterator<String> iterator = columnsAndRegexRules.keySet().iterator();
            while (iterator.hasNext()) {
                String regexRules = columnsAndRegexRules.get(iterator.next());
                String returnValue = "";
                // For example "<title>='Manager' THEN 'M' ELSE <title>" gives the condition
                // "<title>='Manager'", result1 "'M'" and result2 "<title>". An entry titled
                // Manager yields M, and any other yields its title. Without ELSE, an unmet
                // condition leaves the field empty.
                if (regexRules.contains(" THEN ")) {
                    String condition = regexRules.substring(0, regexRules.indexOf(" THEN "));
                    String result1 = "", result2 = null;

                    if (regexRules.contains(" ELSE ")) {
                        result1 = regexRules.substring(regexRules.indexOf(" THEN ") + " THEN ".length(), regexRules.indexOf(" ELSE "));
                        result2 = regexRules.substring(regexRules.indexOf(" ELSE ") + " ELSE ".length());
                    } else {
                        result1 = regexRules.substring(regexRules.indexOf(" THEN ") + " THEN ".length());
                    }

                    if (checkAttributeConditionsForLDAP(condition, searchResultEntry)) {
                        returnValue = applyRegexRulesForLDAP(result1, searchResultEntry);
                    } else if(Objects.nonNull(result2)) {
                        returnValue = applyRegexRulesForLDAP(result2,searchResultEntry);
                    }
                } else {
                    returnValue = applyRegexRulesForLDAP(regexRules, searchResultEntry);
                }
                fileContent.append(returnValue).append(";");
            }
            // Drops the ';' after the last field before ending the line.
            fileContent.setLength(fileContent.length() - 1);
            fileContent.append("\n");
        }
        return fileContent.toString();
    }

    /**
     * Operators are tested in the order !=, >=, <=, = so that "!=" and ">=" are not taken for "=".
     * Attribute tokens are left out when looking for ">=", so "<cn>='x'" is an equality. A
     * condition with none of them is false.
     */
    private Boolean checkAttributeConditionsForLDAP(String condition, SearchResultEntry searchResultEntry) throws SomethingWentWrong {
        // Both sides are rules, so quoted literals and attribute tokens compare by their evaluated
        // text; unlike the '=' branch, the sides are not trimmed first.
        if (condition.contains("!=")) {
            String[] values = condition.split("!=");
            return !applyRegexRulesForLDAP(values[0], searchResultEntry).equals(applyRegexRulesForLDAP(values[1], searchResultEntry));
        } else if (RegexUtility.hasGreaterOrEqual(condition)) {
            // For example "<uidNumber>>='1000'" splits into "<uidNumber>" and "'1000'", so an
            // entry with uidNumber 1500 gives 1500 >= 1000, which is true. A side that does not
            // parse as an integer, including the empty value of a missing attribute, makes the
            // condition false with a warning.
            try {
                String[] values = condition.split(">=");
                return Integer.parseInt(applyRegexRulesForLDAP(values[0], searchResultEntry).trim()) >= Integer.parseInt(applyRegexRulesForLDAP(values[1], searchResultEntry).trim());
            } catch (Exception e) {
                e.printStackTrace();
                getLogger().warn("Filter condition " + condition + " or column value could not parse to Integer. <= and >= conditions must be used with numeric values.");
                return false;
            }
        } else if (condition.contains("<=")) {
            // Same numeric rule as the >= branch, with the comparison reversed.
            try {
                String[] values = condition.split("<=");
                return Integer.parseInt(applyRegexRulesForLDAP(values[0], searchResultEntry).trim()) <= Integer.parseInt(applyRegexRulesForLDAP(values[1], searchResultEntry).trim());
            } catch (Exception e) {
                e.printStackTrace();
                getLogger().warn("Filter condition " + condition + " or column value could not parse to Integer. <= and >= conditions must be used with numeric values.");
                return false;
            }
        } else if (condition.contains("=")) {
            // Both sides are trimmed, then compared as exact strings, so case matters.
            String[] values = condition.split("=");
            return applyRegexRulesForLDAP(values[0].trim(), searchResultEntry).equals(applyRegexRulesForLDAP(values[1].trim(), searchResultEntry));
        }
        return false;
    }

    /**
     * Evaluates one column rule against one entry. The rule is consumed from the front: each pass
     * takes the leading rule (the map's first key, whose value is the text after it), appends its
     * value and strips it. Tokens are <attr> for an attribute, 'text' for a literal, and &<attr>
     * or &'text' to concatenate. A /!regex!/ placed right after an attribute is applied to that
     * attribute's value.
     */
    private String applyRegexRulesForLDAP(String regexRules, SearchResultEntry searchResultEntry) throws SomethingWentWrong {
        StringBuilder returnValue = new StringBuilder();
        // Whitespace around '&' is removed, so "<givenName> & <sn>" is read as "<givenName>&<sn>".
        regexRules = regexRules.replaceAll("\\s*&\\s*", "&");

        String attribute, firstRule;
        while (regexRules.length() > 0) {
            Map<String, String> optionAndTheRest = regexUtility.findFirstRuleAndReturnTheRest(regexRules);
            if (optionAndTheRest.keySet().iterator().hasNext()) {
                firstRule = optionAndTheRest.keySet().iterator().next();
            } else
                firstRule = "";

            if (firstRule.startsWith("<")) {
                // memberOf values are each wrapped in brackets, so groups A and B become "[A][B]";
                // other attributes are joined with commas. A missing attribute makes getAttribute
                // return null, and the caught NullPointerException turns it into an empty value.
                if (firstRule.substring(firstRule.indexOf("<") + 1, firstRule.indexOf(">")).equals("memberOf")) {
                    try {
                        String[] attributes = searchResultEntry.getAttribute(firstRule.substring(firstRule.indexOf("<") + 1, firstRule.indexOf(">"))).getValues();
                        StringBuilder memberOf = new StringBuilder();
                        for (String atr : attributes) {
                            memberOf.append("[").append(atr).append("]");
                        }
                        attribute = stringFormatAndMatcher.removeUnnecessaryWhiteSpaces(memberOf.toString());
                    } catch (NullPointerException e) {
                        attribute = "";
                    }

                } else {
                    try {
                        String[] attributes = searchResultEntry.getAttribute(firstRule.substring(firstRule.indexOf("<") + 1, firstRule.indexOf(">"))).getValues();
                        StringBuilder atrs = new StringBuilder();
                        for (String atr : attributes) {
                            atrs.append(atr).append(",");
                        }
                        // Cuts the comma after the last value.
                        atrs.setLength(atrs.length() - 1);
                        attribute = stringFormatAndMatcher.removeUnnecessaryWhiteSpaces(atrs.toString());
                    } catch (NullPointerException e) {
                        attribute = "";
                    }
                }
                if (optionAndTheRest.get(firstRule).startsWith("/!")) {
                    // The regex is the text between /! and !/, so a rest of "/![0-9]+!/" yields
                    // "[0-9]+". The end index is taken from the unmodified rest, which is two
                    // characters longer at the front, so the cut keeps the closing "!/" and the
                    // last replace removes it.
                    String regex = optionAndTheRest.get(firstRule).replace("/!", "").substring(0, optionAndTheRest.get(firstRule).indexOf("!/")).replace("!/", "");
                    // Apply the regex to the attribute value, then drop the regex from the remaining rules.
                    returnValue.append(stringFormatAndMatcher.regexMatcher(regex, attribute));
                    regexRules = regexRules.replaceFirst(Pattern.quote("/!" + regex + "!/"), "");
                } else if (firstRule.startsWith("<") && optionAndTheRest.get(firstRule).startsWith("<")) {
                    returnValue.append(attribute);
                    returnValue.append(",");
                } else {
                    returnValue.append(attribute);
                }
            } else if (firstRule.startsWith("'")) {
                // A quoted literal is copied with every single quote removed.
                returnValue.append(firstRule.replaceAll("'", ""));
            } else if (firstRule.startsWith("&")) {
                // '&' joins the next piece directly, with no comma. Here an attribute is always
                // comma-joined, so "&<memberOf>" is not bracketed as a bare memberOf token is.
                if (firstRule.replace("&", "").startsWith("<")) {
                    try {
                        String[] attributes = searchResultEntry.getAttribute(firstRule.substring(firstRule.indexOf("<") + 1, firstRule.indexOf(">"))).getValues();
                        StringBuilder atrs = new StringBuilder();
                        for (String atr : attributes) {
                            atrs.append(atr).append(",");
                        }
                        atrs.setLength(atrs.length() - 1);
                        attribute = stringFormatAndMatcher.removeUnnecessaryWhiteSpaces(atrs.toString());
                    } catch (NullPointerException e) {
                        attribute = "";
                    }
                    if (optionAndTheRest.get(firstRule).startsWith("/!")) {
                        String regex = optionAndTheRest.get(firstRule).replace("/!", "").substring(0, optionAndTheRest.get(firstRule).indexOf("!/")).replace("!/", "");
                        // Apply the regex to the attribute value, then drop the regex from the remaining rules.
                        returnValue.append(stringFormatAndMatcher.regexMatcher(regex, attribute));
                        regexRules = regexRules.replaceFirst(Pattern.quote("/!" + regex + "!/"), "");
                    } else {
                        returnValue.append(attribute);
                    }
                } else if (firstRule.replace("&", "").startsWith("'")) {
                    returnValue.append(firstRule.replace("&", "").replaceAll("'", ""));
                }
            } else {
                // Text that starts with none of <, ' or & cannot be parsed and stops the whole run
                // with Err023.
                getLogger().error("Err023: " + MessageFormat.format("Parsing error near {0}.", regexRules).concat(" Please control Column Match expressions."));
                throw new SomethingWentWrong("Err023: " + MessageFormat.format("Parsing error near {0}.", regexRules).concat(" Please control Column Match expressions."));
            }

            // The consumed rule is the prefix of the remaining rules, so only its first occurrence
            // is removed and a repeated one is read again later. An empty first rule reaches the
            // error branch above and throws, so the loop never spins on it.
            regexRules = regexRules.replaceFirst(Pattern.quote(firstRule), "");
        }
        // Only one comma is trimmed at each end. This also removes a comma that a literal or
        // attribute value itself places at either end.
        if (returnValue.toString().startsWith(","))
            returnValue.deleteCharAt(0);
        if (returnValue.toString().endsWith(","))
            returnValue.deleteCharAt(returnValue.length() - 1);
        return returnValue.toString();
    }

    /**
     * Constructor injection: Spring passes the four collaborators when it creates the bean.
     */
    public LDAP(final FileUtility fileUtility, RegexUtility regexUtility, ColumnCheckUtility columnCheckUtility, final StringFormatAndMatcher stringFormatAndMatcher) {
        this.fileUtility = fileUtility;
        this.regexUtility = regexUtility;
        this.columnCheckUtility = columnCheckUtility;
        this.stringFormatAndMatcher = stringFormatAndMatcher;
    }

}

/*
 * Pulls the user list from a GrandStream device's JSON API and turns it into a semicolon-separated
 * raw data file. The public entry point runs a fixed sequence on the shared GrandStreamModal. A
 * challenge request stores the challenge string, and its MD5 with the source password becomes the
 * login token. The login returns a cookie, which the listUser request then sends. Each returned
 * user becomes one row, built cell by cell from the column-match rules; the two public helpers
 * evaluate those rules and their conditions. A failure at any step surfaces as SomethingWentWrong
 * carrying an Err-coded message.
 */
package com.evberex.OrganizationUpdater.dataSource;

import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;
import com.evberex.OrganizationUpdater.model.SourceProperties;
import com.evberex.OrganizationUpdater.model.dataSource.GrandStreamModal;
import com.evberex.OrganizationUpdater.utility.ColumnCheckUtility;
import com.evberex.OrganizationUpdater.utility.FileUtility;
import com.evberex.OrganizationUpdater.utility.HashUtility;
import com.evberex.OrganizationUpdater.utility.HttpUtility;
import com.evberex.OrganizationUpdater.utility.LoggerSupport;
import com.evberex.OrganizationUpdater.utility.RegexUtility;
import com.evberex.OrganizationUpdater.utility.StringFormatAndMatcher;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton that holds no per-job state of its own: everything that changes between calls
 * travels in the GrandStreamModal and SourceProperties arguments.
 */
@Service
@AllArgsConstructor
public class GrandStream implements LoggerSupport {
    private FileUtility fileUtility;
    private HashUtility hashUtility;
    private HttpUtility httpUtility;
    private RegexUtility regexUtility;
    private ColumnCheckUtility columnCheckUtility;
    private StringFormatAndMatcher stringFormatAndMatcher;

    /**
     * Runs challenge, token, login and user listing in that order, because each step reads what
     * the previous one stored on the modal; the result is whatever writeRawdataFile returns for
     * the written content.
     */
    public String getInformationFromGrandStream(GrandStreamModal grandStreamModal, SourceProperties source) throws SomethingWentWrong {
        getLogger().info("Connecting to  GrandStream " + grandStreamModal.getUrl());

        getChallengeString(grandStreamModal);

        // The token is the MD5 of the challenge followed directly by the password, so challenge
        // "abc" with password "pw" hashes the text "abcpw".
        grandStreamModal.setToken(hashUtility.hashTheGivenContentMD5(grandStreamModal.getChallengeString() + source.getSourcePassword()));

        // The cookie stored here is what getUserList puts into its listUser request.
        grandStreamModal.setCookie(authenticate(grandStreamModal));

        getLogger().info("Getting user info from GrandStream");

        // The last row count from the previous run feeds the control-limit check inside
        // getUserList.
        String gStreamFileContent = getUserList(grandStreamModal, source, source.getLastRowCount());

        return fileUtility.writeRawdataFile("", grandStreamModal.getJobCount(), grandStreamModal.getJobName(), source.getSourceType().toString(), gStreamFileContent);
    }

    /**
     * Posts {"request":{"action":"challenge","user":...,"version":"1.0"}} and stores
     * response.challenge on the modal for the token step.
     */
    private void getChallengeString(GrandStreamModal grandStreamModal) throws SomethingWentWrong {
        JSONObject postBody = new JSONObject();
        JSONObject request = new JSONObject();
        request.put("action", "challenge");
        request.put("user", grandStreamModal.getUser());
        request.put("version", "1.0");
        postBody.put("request", request);

        // Try-with-resources closes the HTTP response on every path, including the throws below.
        try (CloseableHttpResponse httpResponse = httpUtility.sendGrandStreamRequest(grandStreamModal.getUrl(), postBody.toString())) {
            JSONObject responseEntity = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8));
            // A status of 0 means success; any other value is turned into text by
            // getGrandStreamErrorMessages, which gives an empty string for codes it does not list.
            if ((Integer) responseEntity.get("status") != 0) {
                getLogger().info("Err012: Source exception.\n\nCould not get the challenge string for " + grandStreamModal.getUrl() + " GrandStream specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "'.\n" + getGrandStreamErrorMessages((Integer) responseEntity.get("status")));
                throw new SomethingWentWrong("Err012: Source exception.\n\nCould not get the challenge string for " + grandStreamModal.getUrl() + " GrandStream specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "'.\n" + getGrandStreamErrorMessages((Integer) responseEntity.get("status")));
            }
            JSONObject response = new JSONObject(responseEntity.get("response").toString());
            grandStreamModal.setChallengeString(response.get("challenge").toString());
        } catch (Exception exception) {
            exception.printStackTrace();
            getLogger().info("Err012: Source exception.\n\nCould not get the challenge string for " + grandStreamModal.getUrl() + " GrandStream specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "'.\n" + exception.getLocalizedMessage());
            throw new SomethingWentWrong("Err012: Source exception.\n\nCould not get the challenge string for " + grandStreamModal.getUrl() + " GrandStream specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "'.\n" + exception.getLocalizedMessage());
        }
    }

    /**
     * Validates the column-match configuration, requests only the needed fields, and renders one
     * ';'-separated line per user after a header line.
     */
    private String getUserList(GrandStreamModal grandStreamModal, SourceProperties source, Long lastRowCount) throws SomethingWentWrong {
        StringBuilder fileContent = new StringBuilder();
        JSONObject postBody = new JSONObject();
        JSONObject request = new JSONObject();
        request.put("action", "listUser");
        request.put("cookie", grandStreamModal.getCookie());

        JSONObject columnMatch = new JSONObject(source.getMatchJson());
        JSONArray dbColumn = columnMatch.getJSONArray("db_column");
        // Static columns in brackets are not supported for this source. The regex between /! and
        // !/ is cut out first, so brackets inside a regex do not count.
        for (int i = 0; i < dbColumn.length(); i++) {
            String value = dbColumn.get(i).toString();
            if (value.contains("/!")) {
                // For "<Email>/![a-z]+!/" the span "/![a-z]+!" is removed, leaving "<Email>/",
                // which has no '[' and passes; a value such as "[Email]" fails.
                value = value.replace(value.substring(value.indexOf("/!"), value.indexOf("!/") + 1), "");
            }
            if (value.contains("[")) {
                getLogger().info("Err012: Source exception.\n\nGrandStream column match credentials for " + grandStreamModal.getUrl() + " specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "' contains static column ([]) regex.");
                throw new SomethingWentWrong("Err012: Source exception.\n\nGrandStream column match credentials for " + grandStreamModal.getUrl() + " specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "' contains static column ([]) regex.");
            }
        }

        List<String> columns = columnCheckUtility.getDbColumnNames(source.getMatchJson());
        StringBuilder columnStringBuilder = new StringBuilder();
        List<String> mismatchColumnList = new ArrayList<>();

        // Each column is checked in normalized form (spaces to underscores, lower case) against
        // the fixed GrandStream field list, but the original name is reported and collected.
        columns.stream().forEach(column -> {
            if (Boolean.FALSE.equals(checkGrandStreamColumns(column.replaceAll(" ", "_").toLowerCase()))) {
                mismatchColumnList.add(column);
            }
            columnStringBuilder.append(column).append(",");
        });

        // All unknown columns are reported together in one Err007 instead of stopping at the
        // first.
        if(!mismatchColumnList.isEmpty()) {
            String mismatchColumns = String.join(", ", mismatchColumnList);
            String message = String.format("Err007: Source and server parameter mismatch.\n\n'%s' column(s) are missing in the %s specified in the Auto-Update job named '%s'. Please check column match values.",
                    mismatchColumns, grandStreamModal.getUrl(), grandStreamModal.getJobName());

            getLogger().error(message);
            throw new SomethingWentWrong(message);
        }

        // Drops the trailing comma; this needs at least one db column, since an empty builder
        // would be set to length -1.
        columnStringBuilder.setLength(columnStringBuilder.length() - 1);
        // The options field gets the normalized list, so "First Name" and "Email" are sent as
        // "first_name,email".
        request.put("options", columnStringBuilder.toString().replaceAll(" ", "_").toLowerCase());
        postBody.put("request", request);

        try (CloseableHttpResponse httpResponse = httpUtility.sendGrandStreamRequest(grandStreamModal.getUrl(), postBody.toString())) {
            // Header keys become the first line of the file, and each key's value is the rule
            // string that produces that column's cells.
            Map<String, String> headers = regexUtility.getHeaders(source.getMatchJson());
            headers.keySet().forEach(header -> fileContent.append(header).append(";"));
            fileContent.setLength(fileContent.length() - 1);
            fileContent.append("\n");

            String ifCondition = null;
            String conditionColumn = null;
            // A filter is used only when it is non-blank and names a column in angle brackets;
            // otherwise every user is kept.
            if (Objects.nonNull(source.getSourceFilter()) && Boolean.FALSE.equals("".equals(source.getSourceFilter().trim())) && source.getSourceFilter().trim().contains("<") && source.getSourceFilter().trim().contains(">")) {
                ifCondition = source.getSourceFilter().trim();
                // For "<Department> = 'Sales'" the condition column is "department", read from
                // each user before rendering.
                conditionColumn = ifCondition.substring(ifCondition.indexOf("<") + 1, ifCondition.indexOf(">")).replaceAll(" ", "_").toLowerCase();
            }

            JSONObject responseEntity = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8));

            if ((Integer) responseEntity.get("status") != 0) {
                getLogger().info("Err012: Source exception.\n\nCould not get the user list for " + grandStreamModal.getUrl() + " GrandStream specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "'.\n" + getGrandStreamErrorMessages((Integer) responseEntity.get("status")));
                throw new SomethingWentWrong("Err012: Source exception.\n\nCould not get the user list for " + grandStreamModal.getUrl() + " GrandStream specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "'.\n" + getGrandStreamErrorMessages((Integer) responseEntity.get("status")));
            }

            JSONObject response = new JSONObject(responseEntity.get("response").toString());

            // The user_id entry holds an array of user objects, one per row written below.
            JSONArray userList = response.getJSONArray("user_id");

            // The limit is a factor, or a percentage when written with '%'. With "0.8" or "80%" and
            // a last count of 100, fewer than 80 users fails with Err017. The count is checked on
            // the full list, before the filter applies.
            Float controlLimit = ColumnCheckUtility.getControlLimitFactor(grandStreamModal.getControlLimit());
            if (lastRowCount * controlLimit > userList.length()) {
                getLogger().info("Err017: Very few records.\n\nThere are very few records in " + grandStreamModal.getUrl() + " specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "'. The source may be corrupted. Please check the source or lower the control limit for this source.");
                throw new SomethingWentWrong("Err017: Very few records.\n\nThere are very few records in " + grandStreamModal.getUrl() + " specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "'. The source may be corrupted. Please check the source or lower the control limit for this source.");
            }

            for (int i = 0; i < userList.length(); i++) {
                JSONObject user = userList.getJSONObject(i);

                // org.json's get throws when a user lacks the filter column, and the catch below
                // turns that into Err012 for the whole list.
                if (Objects.nonNull(ifCondition) && Boolean.FALSE.equals(regexUtility.checkFilterConditions(ifCondition, user.get(conditionColumn).toString()))) {
                    continue;
                }

                String elementInfo;
                // The loop's update step appends each computed cell plus ';', so cells come out in
                // the same order as the header line.
                for (Iterator<String> it = headers.keySet().iterator(); it.hasNext(); fileContent.append(elementInfo).append(";")) {
                    String regexRules = headers.get(it.next());

                    String trueCondition;
                    String falseCondition = null;
                    // A rule of the form "cond THEN a ELSE b" chooses between two rule strings per
                    // user; the offset 6 is the length of " THEN " and of " ELSE ".
                    if (regexRules.contains(" THEN ")) {
                        String condition = regexRules.substring(0, regexRules.indexOf(" THEN "));
                        if (regexRules.contains(" ELSE ")) {
                            trueCondition = regexRules.substring(regexRules.indexOf(" THEN ") + 6, regexRules.indexOf(" ELSE "));
                            falseCondition = regexRules.substring(regexRules.indexOf(" ELSE ") + 6);
                        } else {
                            trueCondition = regexRules.substring(regexRules.indexOf(" THEN ") + 6);
                        }
                        if (checkAttributeConditionsForGStream(condition, user)) {
                            elementInfo = applyRegexRulesForGStream(trueCondition, user);
                        } else if (Objects.nonNull(falseCondition)) {
                            elementInfo = applyRegexRulesForGStream(falseCondition, user);
                        } else {
                            // A false condition with no ELSE part leaves an empty cell, but the
                            // separator is still written.
                            elementInfo = "";
                        }
                    } else {
                        elementInfo = applyRegexRulesForGStream(regexRules, user);
                    }
                }

                // Replaces the last ';' of the row with the line break.
                fileContent.setLength(fileContent.length() - 1);
                fileContent.append("\n");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            getLogger().info("Err012: Source exception.\n\nCould not get the user list for " + grandStreamModal.getUrl() + " GrandStream specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "'.\n" + exception.getLocalizedMessage());
            throw new SomethingWentWrong("Err012: Source exception.\n\nCould not get the user list for " + grandStreamModal.getUrl() + " GrandStream specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "'.\n" + exception.getLocalizedMessage());
        }

        // JSON nulls are already empty values, so ordinary text such as "nullable" stays whole.
        return fileContent.toString();
    }

    /**
     * Sends the login action with the MD5 token, the device URL and the user, and returns
     * response.cookie for the listUser call.
     */
    private String authenticate(GrandStreamModal grandStreamModal) throws SomethingWentWrong {
        JSONObject postBody = new JSONObject();
        JSONObject request = new JSONObject();
        request.put("action", "login");
        request.put("token", grandStreamModal.getToken());
        request.put("url", grandStreamModal.getUrl());
        request.put("user", grandStreamModal.getUser());
        postBody.put("request", request);

        try (CloseableHttpResponse httpResponse = httpUtility.sendGrandStreamRequest(grandStreamModal.getUrl(), postBody.toString())) {
            // Same status handling as the challenge step: a nonzero status becomes Err012 with the
            // mapped message, and the catch wraps it again.
            JSONObject responseEntity = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
            if ((Integer) responseEntity.get("status") != 0) {
                getLogger().info("Err012: Source exception.\n\nCould not login to " + grandStreamModal.getUrl() + " GrandStream specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "'.\n" + getGrandStreamErrorMessages((Integer) responseEntity.get("status")));
                throw new SomethingWentWrong("Err012: Source exception.\n\nCould not login to " + grandStreamModal.getUrl() + " GrandStream specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "'.\n" + getGrandStreamErrorMessages((Integer) responseEntity.get("status")));
            }
            JSONObject response = new JSONObject(responseEntity.get("response").toString());
            return response.get("cookie").toString();
        } catch (Exception exception) {
            exception.printStackTrace();
            getLogger().info("Err012: Source exception.\n\nCould not login to " + grandStreamModal.getUrl() + " GrandStream specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "'.\n" + exception.getLocalizedMessage());
            throw new SomethingWentWrong("Err012: Source exception.\n\nCould not login to " + grandStreamModal.getUrl() + " GrandStream specified in the Auto-Update job named '" + grandStreamModal.getJobName() + "'.\n" + exception.getLocalizedMessage());
        }
    }

    /**
     * Evaluates a THEN condition or filter for one user. Both sides are rendered with
     * applyRegexRulesForGStream, so they use the same rule syntax as column values.
     */
    public Boolean checkAttributeConditionsForGStream(String condition, JSONObject user) throws SomethingWentWrong {
        // "!=" is checked first because it also contains "=", which would otherwise split it as an
        // equality.
        if (condition.contains("!=")) {
            String[] splitCondition = condition.split("!=");
            return !applyRegexRulesForGStream(splitCondition[0], user).equals(applyRegexRulesForGStream(splitCondition[1], user));
        }
        // Placeholders are left out when looking for ">=", so the '>' that closes <age>=18 is not
        // read as part of it and the condition reaches the "=" check.
        if (RegexUtility.hasGreaterOrEqual(condition)) {
            try {
                String[] splitCondition = condition.split(">=");
                return Integer.parseInt(applyRegexRulesForGStream(splitCondition[0], user).trim()) >= Integer.parseInt(applyRegexRulesForGStream(splitCondition[1], user).trim());
            } catch (Exception exception) {
                exception.printStackTrace();
                getLogger().warn("Filter condition " + condition + " or column value could not parse to Integer. <= and >= conditions must be used with numeric values.");
                return false;
            }
        }
        // "<=" compares the rendered sides as integers just like ">=", for example 3 <= 5 is true.
        if (condition.contains("<=")) {
            try {
                String[] splitCondition = condition.split("<=");
                return Integer.parseInt(applyRegexRulesForGStream(splitCondition[0], user).trim()) <= Integer.parseInt(applyRegexRulesForGStream(splitCondition[1], user).trim());
            } catch (Exception exception) {
                exception.printStackTrace();
                getLogger().warn("Filter condition " + condition + " or column value could not parse to Integer. <= and >= conditions must be used with numeric values.");
                return false;
            }
        }
        // Only the first two parts of the split are compared, after trimming each side before
        // rendering.
        if (condition.contains("=")) {
            String[] splitCondition = condition.split("=");
            return applyRegexRulesForGStream(splitCondition[0].trim(), user).equals(applyRegexRulesForGStream(splitCondition[1].trim(), user));
        }

        // A condition with no recognized operator is false, so a THEN rule falls to its ELSE part
        // or gives an empty cell.
        return false;
    }

    /**
     * Renders a rule string against one user by repeatedly taking the first segment: <attribute>
     * with an optional /!regex!/, a quoted literal, or either of these prefixed with '&'.
     */
    public String applyRegexRulesForGStream(String regexRules, JSONObject user) throws SomethingWentWrong {
        StringBuilder attributeInfo = new StringBuilder();
        // Spaces around '&' are removed so "<a> & <b>" is parsed as "<a>&<b>".
        regexRules = regexRules.replaceAll("\\s*&\\s*", "&");

        // Each pass removes the segment it consumed, so the loop shrinks the string; if no segment
        // is found the key is empty and the Err023 branch throws, which ends the loop.
        while (regexRules.length() > 0) {
            String key;
            Map<String, String> rule = regexUtility.findFirstRuleAndReturnTheRest(regexRules);
            if (rule.keySet().iterator().hasNext()) {
                key = rule.keySet().iterator().next();
            } else {
                key = "";
            }
            if (key.startsWith("<")) {
                String userInfo;

                try {
                    // Attribute names are normalized like column names, so <First Name> reads
                    // first_name. A missing or JSON null attribute gives an empty value.
                    userInfo = stringFormatAndMatcher.removeUnnecessaryWhiteSpaces(user.optString(key.substring(key.indexOf("<") + 1, key.indexOf(">")).replaceAll(" ", "_").toLowerCase()));
                } catch (NullPointerException nullPointerException) {
                    userInfo = "";
                }

                // A value starting with /! is a regex applied to this attribute, and the
                // attribute's output is only what regexMatcher returns.
                if (rule.get(key).startsWith("/!")) {
                    // For the rest "/![0-9]+!/" the "/!" is removed and the text is cut at the
                    // original "!/" index; that index already covers the two removed characters,
                    // so it yields "[0-9]+".
                    String regex = rule.get(key).replace("/!", "").substring(0, rule.get(key).indexOf("!/")).replace("!/", "");
                    attributeInfo.append(stringFormatAndMatcher.regexMatcher(regex, userInfo));
                    // The regex block is removed here and the key at the end of the pass, so the
                    // next pass starts after both.
                    regexRules = regexRules.replaceFirst(Pattern.quote("/!" + regex + "!/"), "");
                } else if (key.startsWith("<") && rule.get(key).startsWith("<")) {
                    attributeInfo.append(userInfo);
                    attributeInfo.append(",");
                } else {
                    attributeInfo.append(userInfo);
                }
            } else if (key.startsWith("'")) {
                // Quoted literals are copied without their quotes, so 'Sales' adds Sales.
                attributeInfo.append(key.replaceAll("'", ""));
            } else if (key.startsWith("&")) {
                if (key.replace("&", "").startsWith("<")) {
                    String userInfo;
                    try {
                        userInfo = stringFormatAndMatcher.removeUnnecessaryWhiteSpaces(user.optString(key.substring(key.indexOf("<") + 1, key.indexOf(">")).replaceAll(" ", "_").toLowerCase()));
                    } catch (NullPointerException nullPointerException) {
                        userInfo = "";
                    }
                    if (rule.get(key).startsWith("/!")) {
                        String regex = rule.get(key).replace("/!", "").substring(0, rule.get(key).indexOf("!/")).replace("!/", "");
                        attributeInfo.append(stringFormatAndMatcher.regexMatcher(regex, userInfo));
                        regexRules = regexRules.replaceFirst(Pattern.quote("/!" + regex + "!/"), "");
                    } else {
                        attributeInfo.append(userInfo);
                    }
                } else if (key.replace("&", "").startsWith("'")) {
                    attributeInfo.append(key.replace("&", "").replaceAll("'", ""));
                }
            } else {
                getLogger().error(("Err023: " + MessageFormat.format("Parsing error near {0}.", regexRules)).concat(" Please control Column Match expressions."));
                throw new SomethingWentWrong(("Err023: " + MessageFormat.format("Parsing error near {0}.", regexRules)).concat(" Please control Column Match expressions."));
            }

            // The key is the prefix of the remaining rules, so only its first occurrence is removed
            // and an identical segment repeated later is emitted again.
            regexRules = regexRules.replaceFirst(Pattern.quote(key), "");
        }
        // One leading comma is removed, which happens when the first of two adjacent attributes is
        // empty: ",Doe" becomes "Doe".
        if (attributeInfo.toString().startsWith(",")) {
            attributeInfo.deleteCharAt(0);
        }

        // One trailing comma is removed for the same reason when the last adjacent attribute is
        // empty.
        if (attributeInfo.toString().endsWith(",")) {
            attributeInfo.deleteCharAt(attributeInfo.length() - 1);
        }

        return attributeInfo.toString();
    }

    /**
     * Fixed list of the user fields accepted for this source; the caller passes names already
     * normalized to lower case with underscores.
     */
    private Boolean checkGrandStreamColumns(String column) {
        List<String> columnList = List.of("user_id", "user_name", "privilege", "department", "first_name", "last_name", "email", "language", "fax", "family_number", "phone_number", "cookie", "login_time", "email_to_user", "ip");
        return columnList.contains(column);
    }

    /**
     * Maps a nonzero API status to readable text for the Err012 messages; -45 and -46 share one
     * message, and any code not listed gives an empty string.
     */
    private String getGrandStreamErrorMessages(Integer status) {
        switch (status) {
            case -1:
                return "Invalid parameters";
            case -5:
                return "Need authentication";
            case -6:
                return "Cookie error";
            case -7:
                return "Connection closed";
            case -8:
                return "System timeout";
            case -9:
                return "Abnormal system error!";
            case -15:
                return "Invalid value";
            case -16:
                return "No such item.Please refresh the page and try again";
            case -24:
                return "Failed to operate data";
            case -25:
                return "Failed to update data";
            case -26:
                return "Failed to get data";
            case -37:
                return "Wrong account or password!";
            case -43:
                return "Some data in this page has been modified or deleted.Please refresh the page and try again";
            case -44:
                return "This item has been added";
            case -45:
            case -46:
                return "Operating too frequently or other users are doing the same operation.Please retry after 15 seconds.";
            case -47:
                return "No permission";
            case -50:
                return "Command contains sensitive characters";
            case -51:
                return "Another task is running now";
            case -57:
                return "Operating too frequently, or other users are doing the same operation.Please retry after 60 seconds";
            case -68:
                return "Login Restriction";
            case -69:
                return "There is currently a conference going on.Changes cannot be applied at this time";
            case -70:
                return "Login Forbidden";
            case -71:
                return "The username doesn't exist";
            case -90:
                return "The conference is busy, cannot be edited or deleted";
            case -98:
                return "There are currently digital calls.Failed to apply configuration";
        }

        return "";
    }
}

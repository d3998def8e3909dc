/*
 * Reads rows for one source from a SQL database, checks them, and turns them into a
 * semicolon-separated text file written through FileUtility. There are two entry points. One runs
 * a fixed join over users, dn, dngrp and grp. The other selects the match-JSON columns from the
 * configured table. Both run their query through connectAndGetResultsFromGivenDataSource, which
 * closes the pool afterwards, and both reject results that fall below a share of the last row
 * count. getFileContent then writes a header line and one line per row, evaluating each header's
 * rule through checkAttributeConditionsForSQL and applyRegexRulesForSQL.
 */
package com.evberex.OrganizationUpdater.dataSource;

import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;
import com.evberex.OrganizationUpdater.model.SourceProperties;
import com.evberex.OrganizationUpdater.model.dataSource.SQLModal;
import com.evberex.OrganizationUpdater.utility.ColumnCheckUtility;
import com.evberex.OrganizationUpdater.utility.DataSourceUtility;
import com.evberex.OrganizationUpdater.utility.FileUtility;
import com.evberex.OrganizationUpdater.utility.LoggerSupport;
import com.evberex.OrganizationUpdater.utility.RegexUtility;
import com.evberex.OrganizationUpdater.utility.StringFormatAndMatcher;
import com.zaxxer.hikari.HikariDataSource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * A Spring bean with no per-call state in its fields; each call builds its own data source from
 * the SQLModal and the source password.
 */
@Service
public class SQL implements LoggerSupport {

  /**
   * Collaborators set only by the constructor below and never reassigned.
   */
  private FileUtility fileUtility;
  private RegexUtility regexUtility;
  private DataSourceUtility dataSourceUtility;
  private ColumnCheckUtility columnCheckUtility;
  private StringFormatAndMatcher stringFormatAndMatcher;

  /**
   * The source filter follows WHERE with no check, so it must hold a whole SQL condition; the
   * result is the written file name, or null when getFileContent returns an empty string.
   */
  public String getInformationFrom3CX(SQLModal sqlModal, SourceProperties source)
      throws SomethingWentWrong {
    getLogger().info("Connecting to 3CX Database.");
    // This pool is closed explicitly on the column-mismatch path and in
    // connectAndGetResultsFromGivenDataSource's finally block otherwise.
    DataSource dataSource = dataSourceUtility.dataSource(sqlModal, source.getSourcePassword());

    String fileName = null;

    String fixedQuery =
        "SELECT concat(users.firstname,' ',users.lastname) AS AdSoyad, dn.value AS Dahili, grp.name AS Organizasyon, "
            + "users.fkidextension AS Sicil "
            + "from Users "
            + "INNER JOIN dn  ON dn.iddn=users.fkidextension "
            + "INNER JOIN dngrp ON dngrp.fkiddn=users.fkidextension "
            + "INNER JOIN grp ON grp.fkiddn=dngrp.fkidgrp "
            + "WHERE "
            + source.getSourceFilter();

    // Keys are output header names and values are the rule expressions evaluated per row in
    // getFileContent.
    Map<String, String> headers = regexUtility.getHeaders(source.getMatchJson());

    // Lowercase is enough because JdbcTemplate.queryForList returns case-insensitive row maps, so
    // "adsoyad" finds the AdSoyad alias.
    List<String> queryColumns = List.of("adsoyad", "organizasyon", "dahili", "sicil");
    List<String> mismatchColumnList = new ArrayList<>();
    // Only rules that reference a column are checked, by substring: "<dahili>" and even
    // "<sicil_no>" pass, while "<email>" is collected as a mismatch.
    headers.values().stream()
        .filter(header -> header.contains("<"))
        .forEach(
            header -> {
              if (queryColumns.stream().noneMatch(header::contains)) {
                mismatchColumnList.add(header);
              }
            });
    // Every mismatched rule is reported in one message, joined by ", ", before any query is sent.
    if (mismatchColumnList != null && !mismatchColumnList.isEmpty()) {
      String columns = String.join(", ", mismatchColumnList);
      String message = String.format(
          "Err007: Source and server parameter mismatch.\n\n'%s' column(s) are missing in the %s DB specified in the"
              + " Auto-Update job named '%s'. Please check column match values.", columns, sqlModal.getUrl(),
          sqlModal.getJobName());
      getLogger().error(message);
      ((HikariDataSource) dataSource).close();
      throw new SomethingWentWrong(message);
    }

    List<Map<String, Object>> result;
    // Connection failures surface here as Err003; SQL grammar errors are already turned into
    // Err007 inside the helper.
    try {
      result = connectAndGetResultsFromGivenDataSource(fixedQuery, dataSource);
    } catch (CannotGetJdbcConnectionException cannotGetJdbcConnectionException) {
      cannotGetJdbcConnectionException.printStackTrace();
      getLogger()
          .info(
              "Err003: Source not found.\n\nCould not connect to "
                  + sqlModal.getUrl()
                  + " DB "
                  + sqlModal.getDbType()
                  + " specified in the Auto-Update job named '"
                  + sqlModal.getJobName()
                  + ".\n"
                  + cannotGetJdbcConnectionException.getLocalizedMessage());
      throw new SomethingWentWrong(
          "Err003: Source not found.\n\nCould not connect to "
              + sqlModal.getUrl()
              + " DB "
              + sqlModal.getDbType()
              + " specified in the Auto-Update job named '"
              + sqlModal.getJobName()
              + ".\n"
              + cannotGetJdbcConnectionException.getLocalizedMessage());
    }

    // The row count is compared in float arithmetic: last count 1000 with factor 0.8 gives 800, so
    // 799 rows throw Err017 and 800 pass; a last count of 0 never trips it.
    Float controlLimit = ColumnCheckUtility.getControlLimitFactor(sqlModal.getControlLimit());
    if (source.getLastRowCount().longValue() * controlLimit > result.size()) {
      getLogger()
          .info(
              "Err017: Very few records.\n\nThere are very few records in "
                  + sqlModal.getUrl()
                  + " DB "
                  + sqlModal.getDbType()
                  + " specified in the Auto-Update job named '"
                  + sqlModal.getJobName()
                  + "'. The source may be corrupted."
                  + " Please check the source or lower the control limit for this source.");
      throw new SomethingWentWrong(
          "Err017: Very few records.\n\nThere are very few records in "
              + sqlModal.getUrl()
              + " DB "
              + sqlModal.getDbType()
              + " specified in the Auto-Update job named '"
              + sqlModal.getJobName()
              + "'. The source may be corrupted."
              + " Please check the source or lower the control limit for this source.");
    }

    // Boolean.FALSE.equals(isEmpty()) acts as a plain negation here.
    String fileContent = getFileContent(source, result, headers);
    if (Boolean.FALSE.equals(fileContent.isEmpty())) {
      // The job count, job name and source type label the raw data file; FileUtility's returned
      // name becomes the method result.
      fileName =
          fileUtility.writeRawdataFile(
              "",
              sqlModal.getJobCount(),
              sqlModal.getJobName(),
              source.getSourceType().toString(),
              fileContent);
    } else {
      getLogger().info("No data found with the given filter.");
    }
    return fileName;
  }

  /**
   * Builds its own SELECT from the match JSON instead of a fixed join, then follows the same
   * connect, row-count and file-writing steps as the fixed-query method.
   */
  public String getInformationFromDatabase(SQLModal sqlModal, SourceProperties source)
      throws SomethingWentWrong {
    // These names go straight into the select list, trimmed, so each must be a valid column
    // expression for the target table.
    List<String> columnNames = columnCheckUtility.getDbColumnNames(source.getMatchJson());
    String fileName = null;
    getLogger().info("Connecting to Database database");
    DataSource dataSource = dataSourceUtility.dataSource(sqlModal, source.getSourcePassword());
    Map<String, String> headers = regexUtility.getHeaders(source.getMatchJson());
    /**
     * Forming the query string for execution
     */
    StringBuilder query = new StringBuilder();
    query.append("SELECT ");
    for (String columnName : columnNames) {
      query.append(columnName.trim()).append(",");
    }
    // Drops the trailing comma: columns "first_name " and "dept", table "staff" and filter "active
    // = 1" give "SELECT first_name,dept FROM staff WHERE active = 1".
    query.setLength(query.length() - 1);
    query.append(" FROM ").append(sqlModal.getTableName());
    // Unlike the fixed query, WHERE is added only for a non-null, non-empty filter; a
    // whitespace-only filter still adds it.
    if (Objects.nonNull(source.getSourceFilter()) && source.getSourceFilter().length() > 0) {
      query.append(" WHERE ").append(source.getSourceFilter());
    }

    List<Map<String, Object>> result;
    try {
      result = connectAndGetResultsFromGivenDataSource(query.toString(), dataSource);
    } catch (CannotGetJdbcConnectionException cannotGetJdbcConnectionException) {
      cannotGetJdbcConnectionException.printStackTrace();
      getLogger()
          .info(
              "Err003: Source not found.\n\nCould not connect to "
                  + sqlModal.getUrl()
                  + " "
                  + sqlModal.getDbType()
                  + " specified in the Auto-Update job named '"
                  + sqlModal.getJobName()
                  + ".\n"
                  + cannotGetJdbcConnectionException.getLocalizedMessage());
      throw new SomethingWentWrong(
          "Err003: Source not found.\n\nCould not connect to "
              + sqlModal.getUrl()
              + " "
              + sqlModal.getDbType()
              + " specified in the Auto-Update job named '"
              + sqlModal.getJobName()
              + ".\n"
              + cannotGetJdbcConnectionException.getLocalizedMessage());
    }

    // Same threshold rule as the fixed-query method: last row count times the control-limit factor
    // must not exceed the rows returned.
    Float controlLimit = ColumnCheckUtility.getControlLimitFactor(sqlModal.getControlLimit());
    if (source.getLastRowCount().longValue() * controlLimit > result.size()) {
      getLogger()
          .info(
              "Err017: Very few records.\n\nThere are very few records in "
                  + sqlModal.getUrl()
                  + " "
                  + sqlModal.getDbType()
                  + " specified in the Auto-Update job named '"
                  + sqlModal.getJobName()
                  + "'. The source may be corrupted."
                  + " Please check the source or lower the control limit for this source.");
      throw new SomethingWentWrong(
          "Err017: Very few records.\n\nThere are very few records in "
              + sqlModal.getUrl()
              + " "
              + sqlModal.getDbType()
              + " specified in the Auto-Update job named '"
              + sqlModal.getJobName()
              + "'. The source may be corrupted."
              + " Please check the source or lower the control limit for this source.");
    }
    // Rows are filtered and formatted in memory; a rule can drop a row or blank a field even
    // though the query returned it.
    String fileContent = getFileContent(source, result, headers);
    if (Boolean.FALSE.equals(fileContent.isEmpty())) {
      fileName =
          fileUtility.writeRawdataFile(
              "",
              sqlModal.getJobCount(),
              sqlModal.getJobName(),
              source.getSourceType().toString(),
              fileContent);
    } else {
      getLogger().info("No data found with the given filter.");
    }
    return fileName;
  }

  /**
   * A new JdbcTemplate per call returns each row as a map from column label to value; connection
   * errors propagate to the caller, while grammar errors become Err007.
   */
  private List<Map<String, Object>> connectAndGetResultsFromGivenDataSource(
      String query, DataSource dataSource) throws SomethingWentWrong, CannotGetJdbcConnectionException {
    try {
      JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
      return jdbcTemplate.queryForList(query);
    } catch (BadSqlGrammarException badSqlGrammarException) {
      badSqlGrammarException.printStackTrace();
      // Keeps the database text from the phrase onward: "...; Invalid column name 'x'." yields
      // "Invalid column name 'x'.".
      if (badSqlGrammarException.getMessage().contains("Invalid column name")) {
        String message =
            badSqlGrammarException
                .getMessage()
                .substring(badSqlGrammarException.getMessage().indexOf("Invalid column name"));
        getLogger().info("Err007: Source and server parameter mismatch.\n\n" + message);
        throw new SomethingWentWrong("Err007: Source and server parameter mismatch.\n\n" + message);
      } else {
        // Any other grammar error gets Err007 with no detail, so the database text appears only in
        // the printed stack trace.
        getLogger().info("Err007: Source and server parameter mismatch.\n\n");
        throw new SomethingWentWrong("Err007: Source and server parameter mismatch.\n\n");
      }
    } finally {
      // Each source builds its own pool, so it is closed once its query has run.
      ((HikariDataSource) dataSource).close();
    }
  }

  /**
   * Builds the header line from the header keys and then one line per kept row, with fields in the
   * same key order as the header line.
   */
  public String getFileContent(
      SourceProperties source, List<Map<String, Object>> result, Map<String, String> headers)
      throws SomethingWentWrong {
    StringBuilder fileContent = new StringBuilder();
    headers.keySet().forEach(header -> fileContent.append(header).append(";"));
    // Removes the separator left after the last header before the newline.
    fileContent.setLength(fileContent.length() - 1);
    fileContent.append("\n");
    String ifCondition = null;
    String conditionColumn = null;
    // A filter with "<" before a later ">" is also applied in memory; "<Dept Name> = 'Sales'"
    // names the column "dept_name" after spaces become underscores and letters are lowercased.
    if (Objects.nonNull(source.getSourceFilter())
        && Boolean.FALSE.equals("".equals(source.getSourceFilter().trim()))
        && source.getSourceFilter().trim().contains("<")
        && source.getSourceFilter().trim().indexOf(">") > source.getSourceFilter().trim().indexOf("<")) {
      ifCondition = source.getSourceFilter().trim();
      conditionColumn =
          ifCondition
              .substring(ifCondition.indexOf("<") + 1, ifCondition.indexOf(">"))
              .replaceAll(" ", "_")
              .toLowerCase();
    }
    for (Map<String, Object> row : result) {
      // A NULL value reads as empty. A "<...>" that names no column of the row, such as SQL's
      // "<>" in a filter the query has already applied, filters nothing here.
      if (Objects.nonNull(ifCondition)
          && row.containsKey(conditionColumn)
          && Boolean.FALSE.equals(
          regexUtility.checkFilterConditions(ifCondition, Objects.toString(row.get(conditionColumn), "")))) {
        continue;
      }
      String elementInfo;
      // A rule of the form "cond THEN a ELSE b" picks a branch per row; the 6 skipped is the
      // length of " THEN " and " ELSE ".
      for (Iterator<String> it = headers.keySet().iterator(); it.hasNext(); ) {
        String regexRules = headers.get(it.next());
        String falseCondition = null;
        if (regexRules.contains(" THEN ")) {
          // For "<dahili>='100' THEN 'Main' ELSE <dahili>", the condition is "<dahili>='100'", the
          // true branch "'Main'" and the false branch "<dahili>".
          String condition = regexRules.substring(0, regexRules.indexOf(" THEN "));
          String trueCondition;
          if (regexRules.contains(" ELSE ")) {
            trueCondition =
                regexRules.substring(regexRules.indexOf(" THEN ") + 6, regexRules.indexOf(" ELSE "));
            falseCondition = regexRules.substring(regexRules.indexOf(" ELSE ") + 6);
          } else {
            trueCondition = regexRules.substring(regexRules.indexOf(" THEN ") + 6);
          }
          if (checkAttributeConditionsForSQL(condition, row)) {
            elementInfo = applyRegexRulesForSQL(trueCondition, row);
          } else if (Objects.nonNull(falseCondition)) {
            elementInfo = applyRegexRulesForSQL(falseCondition, row);
          } else {
            // A false condition with no ELSE leaves the field empty but keeps its separator, so
            // columns stay aligned with the header.
            elementInfo = "";
          }
        } else {
          elementInfo = applyRegexRulesForSQL(regexRules, row);
        }
        fileContent.append(elementInfo).append(";");
      }
      // Strips the last field's ";" before ending the row.
      fileContent.setLength(fileContent.length() - 1);
      fileContent.append("\n");
    }
    // The trim removes the final newline, so the content has no line break after its last row.
    return fileContent.toString().trim();
  }

  /**
   * Each side of the operator is itself a rule, either a column reference or a quoted literal,
   * evaluated against the same row.
   */
  public Boolean checkAttributeConditionsForSQL(String condition, Map<String, Object> column)
      throws SomethingWentWrong {
    // Operators are tested in this order because "!=", ">=" and "<=" all contain "="; testing "="
    // first would split them at the wrong place. Here the sides are evaluated untrimmed, unlike
    // the "=" branch.
    if (condition.contains("!=")) {
      String[] splitCondition = condition.split("!=");
      return !applyRegexRulesForSQL(splitCondition[0], column)
          .equals(applyRegexRulesForSQL(splitCondition[1], column));
    } else if (RegexUtility.hasGreaterOrEqual(condition)) {
      try {
        String[] splitCondition = condition.split(">=");
        return Integer.parseInt(applyRegexRulesForSQL(splitCondition[0], column).trim())
            >= Integer.parseInt(applyRegexRulesForSQL(splitCondition[1], column).trim());
      } catch (Exception exception) {
        exception.printStackTrace();
        getLogger()
            .warn(
                "Filter condition "
                    + condition
                    + " or column value could not parse to Integer. <= and >= conditions"
                    + " must be used with numeric values.");
        return false;
      }
    } else if (condition.contains("<=")) {
      try {
        String[] splitCondition = condition.split("<=");
        return Integer.parseInt(applyRegexRulesForSQL(splitCondition[0], column).trim())
            <= Integer.parseInt(applyRegexRulesForSQL(splitCondition[1], column).trim());
      } catch (Exception exception) {
        exception.printStackTrace();
        getLogger()
            .warn(
                "Filter condition "
                    + condition
                    + " or column value could not parse to Integer. <= and >= conditions"
                    + " must be used with numeric values.");
        return false;
      }
    } else if (condition.contains("=")) {
      // Both sides are trimmed first, so "<dahili> = '100'" compares the column text with "100"
      // exactly, case included.
      String[] splitCondition = condition.split("=");
      return applyRegexRulesForSQL(splitCondition[0].trim(), column)
          .equals(applyRegexRulesForSQL(splitCondition[1].trim(), column));
    } else {
      // A condition with no recognised operator is always false.
      return false;
    }
  }

  /**
   * Consumes the rule string from the front, one rule per pass, appending each result; the loop
   * ends when the string is empty.
   */
  public String applyRegexRulesForSQL(String regexRules, Map<String, Object> columnsMap)
      throws SomethingWentWrong {
    StringBuilder columnInfo = new StringBuilder();
    // Spaces around "&" are removed so "<a> & 'x'" is read as "<a>&'x'".
    regexRules = regexRules.replaceAll("\\s*&\\s*", "&");
    while (regexRules.length() > 0) {
      // The map's single key is the leading rule; its value is the text that follows it, which is
      // checked for a "/!...!/" regex or another column.
      Map<String, String> rule = regexUtility.findFirstRuleAndReturnTheRest(regexRules);
      String key;
      if (rule.keySet().iterator().hasNext()) {
        key = rule.keySet().iterator().next();
      } else {
        key = "";
      }
      // A column reference looks up the row value; a missing column or a NULL value raises
      // NullPointerException and becomes an empty string.
      if (key.startsWith("<")) {
        /* This section is responsible for accessing the column value in the row by key <sample_column_name> */
        String column;
        try {
          column =
              stringFormatAndMatcher
                  .removeUnnecessaryWhiteSpaces(
                      columnsMap
                          .get(
                              key
                                  .substring(key.indexOf("<") + 1, key.indexOf(">"))
                                  .replaceAll(" ", "_")
                                  .toLowerCase())
                          .toString());
        } catch (NullPointerException nullPointerException) {
          column = "";
        }
        // Extracts the regex from the text after the key: "/!\d+!/rest" becomes "\d+!/rest" after
        // removing "/!", and cutting at the original "!/" index 5 and removing "!/" leaves "\d+".
        // The block is then removed from the rules so the next pass does not see it.
        if (rule.get(key).startsWith("/!")) {
          String regex =
              rule.get(key)
                  .replace("/!", "")
                  .substring(0, rule.get(key).indexOf("!/"))
                  .replace("!/", "");
          columnInfo.append(stringFormatAndMatcher.regexMatcher(regex, column));
          regexRules = regexRules.replaceFirst(Pattern.quote("/!" + regex + "!/"), "");
        } else if (key.startsWith("<") && rule.get(key).startsWith("<")) {
          columnInfo.append(column);
          columnInfo.append(",");
        } else {
          columnInfo.append(column);
        }

      } else if (key.startsWith("'")) {
        /* This section is responsible for adding everything between ''
         * in the match column list as it is and adding the file output
         */
        columnInfo.append(key.replaceAll("'", ""));
      } else if (key.startsWith("&")) {
        // An "&" rule joins a column value or literal directly to the previous output with no
        // separator, and uses the same regex extraction as a plain column.
        if (key.replace("&", "").startsWith("<")) {
          String column;
          try {
            column =
                stringFormatAndMatcher
                    .removeUnnecessaryWhiteSpaces(
                        columnsMap
                            .get(
                                key
                                    .substring(key.indexOf("<") + 1, key.indexOf(">"))
                                    .replaceAll(" ", "_")
                                    .toLowerCase())
                            .toString());
          } catch (NullPointerException nullPointerException) {
            column = "";
          }
          if (rule.get(key).startsWith("/!")) {
            String regex =
                rule.get(key)
                    .replace("/!", "")
                    .substring(0, rule.get(key).indexOf("!/"))
                    .replace("!/", "");
            columnInfo.append(stringFormatAndMatcher.regexMatcher(regex, column));
            regexRules = regexRules.replaceFirst(Pattern.quote("/!" + regex + "!/"), "");
          } else {
            columnInfo.append(column);
          }
        } else {
          // An "&" followed by neither "<" nor "'" appends nothing, but its key is still consumed
          // below.
          if (key.replace("&", "").startsWith("'")) {
            columnInfo.append(key.replace("&", "").replaceAll("'", ""));
          }
        }
      } else {
        // Any other leading text, including an empty key, stops the whole file with Err023 and
        // quotes the unconsumed rules.
        String message =
            "Err023: "
                .concat(MessageFormat.format("Parsing error near {0}.", regexRules))
                .concat(" Please control Column Match expressions.");
        getLogger().error(message);
        throw new SomethingWentWrong(message);
      }
      // Drop the processed rule, the prefix, so the loop moves on to the next one
      regexRules = regexRules.replaceFirst(Pattern.quote(key), "");
    }
    // One leading and one trailing comma are stripped; with column a empty, "<a><b>" gives ",Lee"
    // and then "Lee".
    if (columnInfo.toString().startsWith(",")) {
      columnInfo.deleteCharAt(0);
    }
    if (columnInfo.toString().endsWith(",")) {
      columnInfo.deleteCharAt(columnInfo.length() - 1);
    }
    return columnInfo.toString();
  }

  /**
   * Spring injects the five collaborators through this single constructor.
   */
  public SQL(
      final FileUtility fileUtility,
      final RegexUtility regexUtility,
      final DataSourceUtility dataSourceUtility,
      final ColumnCheckUtility columnCheckUtility,
      final StringFormatAndMatcher stringFormatAndMatcher) {
    this.fileUtility = fileUtility;
    this.regexUtility = regexUtility;
    this.dataSourceUtility = dataSourceUtility;
    this.columnCheckUtility = columnCheckUtility;
    this.stringFormatAndMatcher = stringFormatAndMatcher;
  }
}

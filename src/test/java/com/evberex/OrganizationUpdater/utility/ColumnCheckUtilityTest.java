/*
 * Checks ColumnCheckUtility on its own: reading the columns that a match JSON's rules refer to,
 * and reporting with Err007 any such column the source lacks, unless the source label names LDAP.
 */
package com.evberex.OrganizationUpdater.utility;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ColumnCheckUtilityTest {

    private final ColumnCheckUtility columnCheckUtility = new ColumnCheckUtility();

    @Test
    void columnNamesAreReadFromEveryForm() {
        // One rule of each form: a plain column, two columns joined by &, a bracketed rule with no
        // column, and a condition whose >= follows the column's closing >.
        String matchJson = "{\"db_column\":[{\"NAME\":\"<First Name>\"},{\"FULL\":\"<First> & ' ' & <Last>\"},"
                + "{\"TITLE\":\"[E5]\"},{\"ADULT\":\"<Age>>='18' THEN 'yes'\"}]}";

        // Names come back in the order they appear, and the bracketed rule contributes its entry's
        // key TITLE in place of a column.
        assertThat(columnCheckUtility.getDbColumnNames(matchJson)).containsExactly("First Name", "First", "Last", "TITLE", "Age");
    }

    @Test
    void missingColumnsAreErr007ButOnlyLoggedForLdap() {
        String matchJson = "{\"db_column\":[{\"NAME\":\"<Name>\"},{\"MAIL\":\"<E-Mail>\"}]}";
        List<String> dbColumns = List.of("Name", "E-Mail");
        Map<String, String> regexes = Map.of("TITLE", "E5");

        // Source columns match after trimming and ignoring case, so " NAME " covers Name and only
        // E-Mail is reported; the label goes into the message and the rule's key follows the
        // arrow.
        assertThatThrownBy(() -> columnCheckUtility.compareDbAndSourceColumnLists(dbColumns, matchJson, List.of(" NAME "), "in.xlsx file ", regexes))
                .hasMessageStartingWith("Err007").hasMessageContaining("missing in the in.xlsx file").hasMessageEndingWith("1) E-Mail => MAIL");
        assertThatThrownBy(() -> columnCheckUtility.compareDbAndSourceColumnLists(dbColumns, matchJson, List.of("Name"), "in.csv file ", Map.of()))
                .hasMessageStartingWith("Err007").hasMessageEndingWith("1) E-Mail => MAIL");
        // When db_column holds bare strings there is no key, so the rule text itself follows the
        // arrow.
        assertThatThrownBy(() -> columnCheckUtility.compareDbAndSourceColumnLists(dbColumns, "{\"db_column\":[\"<Name>\",\"<E-Mail>\"]}", List.of("Name"), "in.xlsx file ", regexes))
                .hasMessageStartingWith("Err007").hasMessageEndingWith("1) E-Mail => <E-Mail>");
        // The same missing column under a label containing LDAP raises nothing.
        assertThatCode(() -> columnCheckUtility.compareDbAndSourceColumnLists(dbColumns, matchJson, List.of("Name"), "host LDAP ", regexes))
                .doesNotThrowAnyException();
        assertThatCode(() -> columnCheckUtility.compareDbAndSourceColumnLists(dbColumns, matchJson, List.of("Name", "e-mail"), "in.xlsx file ", regexes))
                .doesNotThrowAnyException();
    }
}

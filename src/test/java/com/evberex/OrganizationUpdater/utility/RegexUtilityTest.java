/*
 * Exercises RegexUtility's rule language: splitting off the first rule, filter conditions against
 * one value, arithmetic, concatenation and conditions over an Excel row, and the CSV variants that
 * find columns through a header-to-index map.
 */
package com.evberex.OrganizationUpdater.utility;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class RegexUtilityTest {

    /**
     * Built with a real StringFormatAndMatcher, so these results depend on both classes.
     */
    private final RegexUtility regexUtility = new RegexUtility(new StringFormatAndMatcher());

    @Test
    void firstRuleIsSplitFromTheRest() {
        // The first rule may be a column, a parenthesised group, a quoted literal, an operator
        // with its operand, or a bracketed reference; it becomes the single key, with the
        // unchanged rest as its value.
        assertThat(regexUtility.findFirstRuleAndReturnTheRest("<A>&<B>")).isEqualTo(Map.of("<A>", "&<B>"));
        assertThat(regexUtility.findFirstRuleAndReturnTheRest("(<A>+'1')&<B>")).isEqualTo(Map.of("(<A>+'1')", "&<B>"));
        assertThat(regexUtility.findFirstRuleAndReturnTheRest("'x'&<B>")).isEqualTo(Map.of("'x'", "&<B>"));
        assertThat(regexUtility.findFirstRuleAndReturnTheRest("&'-'<B>")).isEqualTo(Map.of("&'-'", "<B>"));
        assertThat(regexUtility.findFirstRuleAndReturnTheRest("[E5]&<B>")).isEqualTo(Map.of("[E5]", "&<B>"));
        // A leading operator stays attached to the group that follows it.
        assertThat(regexUtility.findFirstRuleAndReturnTheRest("*(<A>+'1')/'2'")).isEqualTo(Map.of("*(<A>+'1')", "/'2'"));
        // When the first rule is the whole input, the rest is empty.
        assertThat(regexUtility.findFirstRuleAndReturnTheRest("/'2'")).isEqualTo(Map.of("/'2'", ""));
        // Text that starts with none of these forms gives an empty map.
        assertThat(regexUtility.findFirstRuleAndReturnTheRest("plain")).isEmpty();
    }

    @Test
    void filterConditionsCompareTheValueAfterTheOperator() {
        // Matching ignores case and * stands for any run of characters, so ab* matches ABC.
        assertThat(regexUtility.checkFilterConditions("<Name> = 'ab*'", "ABC")).isTrue();
        // ? stands for exactly one character, so a?c cannot match the four letters of abbc.
        assertThat(regexUtility.checkFilterConditions("<Name> = 'a?c'", "abbc")).isFalse();
        assertThat(regexUtility.checkFilterConditions("<Dept> = 'IT'", "it")).isTrue();
        // Spaces around the operator are optional.
        assertThat(regexUtility.checkFilterConditions("<Dept>='IT'", "it")).isTrue();
        assertThat(regexUtility.checkFilterConditions("<Dept> != 'IT'", "it")).isFalse();
        assertThat(regexUtility.checkFilterConditions("<Dept> != 'I*'", "HR")).isTrue();
        assertThat(regexUtility.checkFilterConditions("<Age> >= '10'", "12")).isTrue();
        // >= compares numbers, not text: 9 is below 10 although "9" sorts after "10".
        assertThat(regexUtility.checkFilterConditions("<Age> >= '10'", "9")).isFalse();
        assertThat(regexUtility.checkFilterConditions("<Age> <= '10'", "7")).isTrue();
        // A value that is not a number makes the comparison false instead of failing.
        assertThat(regexUtility.checkFilterConditions("<Age> <= '10'", "ten")).isFalse();
        // An operator the code does not know gives false.
        assertThat(regexUtility.checkFilterConditions("<Age> ~ '10'", "10")).isFalse();
    }

    @Test
    void arithmeticChainsLeftToRightAndMarksWhatCannotBeComputed() throws Exception {
        // A single row where A is 4, Zero is 0 and Status is B; the header Empty has no cell at
        // all.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            Row row = sheet.createRow(0);
            row.createCell(0).setCellValue(4);
            row.createCell(1).setCellValue(0);
            row.createCell(2).setCellValue("B");
            List<String> headers = List.of("A", "Zero", "Status", "Empty");

            // Operations run strictly left to right with no precedence: (4 + 2) * 3 = 18, not 4 +
            // 6 = 10.
            assertThat(regexUtility.applyRegexRules("<A> + '2' * '3'", headers, sheet, row, false)).isEqualTo("18");
            // A parenthesised group is computed first: 4 * (4 + 1) = 20.
            assertThat(regexUtility.applyRegexRules("<A>*(<A>+'1')", headers, sheet, row, false)).isEqualTo("20");
            // Dividing by zero yields the Undefined-Number marker as the whole result, so the
            // trailing &'x' is not appended.
            assertThat(regexUtility.applyRegexRules("<A>/<Zero>&'x'", headers, sheet, row, false)).isEqualTo("Undefined-Number");
            // Zero divided by zero gives 0 rather than the marker.
            assertThat(regexUtility.applyRegexRules("<Zero>/<Zero>", headers, sheet, row, false)).isEqualTo("0");
            // A literal, a text cell (next line) or a missing cell (the line after) in arithmetic
            // all yield Non-Numeric.
            assertThat(regexUtility.applyRegexRules("'x'+'1'", headers, sheet, row, false)).isEqualTo("Non-Numeric");
            assertThat(regexUtility.applyRegexRules("<A>+<Status>", headers, sheet, row, false)).isEqualTo("Non-Numeric");
            assertThat(regexUtility.applyRegexRules("<A>+<Empty>", headers, sheet, row, false)).isEqualTo("Non-Numeric");
            assertThat(regexUtility.applyRegexRules("(<A>+'1')*'2'", headers, sheet, row, false)).isEqualTo("10");
            // Nested groups work inside out: 4 + 1 = 5, times 2 is 10, times 4 is 40.
            assertThat(regexUtility.applyRegexRules("<A>*((<A>+'1')*'2')", headers, sheet, row, false)).isEqualTo("40");
            // & concatenates, and [A1] reads a cell by its address; the numeric 4 appears as 4,
            // without a decimal part.
            assertThat(regexUtility.applyRegexRules("<Status>&'-'&[A1]", headers, sheet, row, false)).isEqualTo("B-4");

            // IN needs a parenthesised list of quoted values, which is why the unbracketed 'B' two
            // lines below fails.
            assertThat(regexUtility.checkColumnConditions("<Status> IN ('A','B')", headers, sheet, row, false)).isTrue();
            assertThat(regexUtility.checkColumnConditions("<Status> IN ('A','C')", headers, sheet, row, false)).isFalse();
            assertThat(regexUtility.checkColumnConditions("<Status> IN 'B'", headers, sheet, row, false)).isFalse();
            // The left side may be arithmetic: 4 * 3 = 12, which is at least 12.
            assertThat(regexUtility.checkColumnConditions("<A>*'3'>='12'", headers, sheet, row, false)).isTrue();
            assertThat(regexUtility.checkColumnConditions("<A>!='4'", headers, sheet, row, false)).isFalse();
            assertThat(regexUtility.checkColumnConditions("<Status>='B'", headers, sheet, row, false)).isTrue();
        }
    }

    @Test
    void csvColumnsAreFoundByTheirOwnHeaderAndTokensMayRepeat() throws Exception {
        // Fields by index: 0 x, 1 Veli, 2 Ali, 3 Can, 4 "A1 B2".
        CSVRecord line = CSVFormat.newFormat(';').parse(new StringReader("x;Veli;Ali;Can;A1 B2")).getRecords().get(0);
        Map<String, Integer> headers = new LinkedHashMap<>();
        // Each header maps to its own position, so the map mirrors the field order.
        List.of("", "First Name", "Name", "Last", "Code").forEach(header -> headers.put(header, headers.size()));

        // <Name> reads index 2 (Ali), not the First Name column, and a column used twice gives its
        // value each time.
        assertThat(regexUtility.applyRegexRulesForCSV("<Name> & '-' & <Last> & '-' & <Name>", line, headers)).isEqualTo("Ali-Can-Ali");
        // /!...!/ applies the pattern between the ! marks to the column value and keeps the first
        // group: the first match in "A1 B2" is A1, giving A, and twice gives AA.
        assertThat(regexUtility.applyRegexRulesForCSV("<Code>/!([A-Z])\\d!/&<Code>/!([A-Z])\\d!/", line, headers)).isEqualTo("AA");
        assertThat(regexUtility.checkColumnConditionsForCSV("<Name>='Ali'", line, headers)).isTrue();
    }
}

/*
 * Tests FileSource rules directly, with no Spring context: how the header row is found in CSV and
 * Excel data, how a zip path is split, that zip entries outside their folder are not extracted,
 * and that two headers matching one rule are refused. Each test builds a FileModal and
 * SourceProperties by hand and calls FileSource on files in a temporary folder.
 */
package com.evberex.OrganizationUpdater.dataSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;

import com.evberex.OrganizationUpdater.model.SourceProperties;
import com.evberex.OrganizationUpdater.model.dataSource.FileModal;
import com.evberex.OrganizationUpdater.utility.ColumnCheckUtility;
import com.evberex.OrganizationUpdater.utility.FileUtility;
import com.evberex.OrganizationUpdater.utility.RegexUtility;
import com.evberex.OrganizationUpdater.utility.StringFormatAndMatcher;

import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSourceRulesTest {

    private final StringFormatAndMatcher stringFormatAndMatcher = new StringFormatAndMatcher();
    /**
     * FileUtility is a mock, so any call that FileSource makes on it does nothing here.
     */
    private final FileSource fileSource = new FileSource(mock(FileUtility.class), new RegexUtility(stringFormatAndMatcher),
            new ColumnCheckUtility(), stringFormatAndMatcher);

    @TempDir
    Path folder;

    private static FileModal modal(String path, String jobType) {
        FileModal fileModal = new FileModal();
        fileModal.setPath(path);
        fileModal.setJobType(jobType);
        fileModal.setJobName("rules");
        fileModal.setJobCount(0);
        // The job type is a string, "1" for a single file or "5" for a zip pattern in the tests
        // below.
        fileModal.setControlLimit("0");
        return fileModal;
    }

    private static SourceProperties source() {
        SourceProperties source = new SourceProperties();
        source.setSourceType(1);
        source.setSourceMode(3);
        source.setLastRowCount(0L);
        // One rule maps the column NAME to a header named Name.
        source.setMatchJson("{\"db_column\":[{\"NAME\":\"<Name>\"}]}");
        return source;
    }

    @Test
    void headerRowIsTheFirstWidestOfTheFirstTenRows() throws Exception {
        // The "Title" row has one field and "A;B;C" has three, so the widest row is index 1 and
        // the data row after it, also three wide, does not replace it.
        assertThat(fileSource.getHeaderIndexForCsv(CSVFormat.newFormat(';').parse(new StringReader("Title\nA;B;C\n1;2;3\n")).getRecords()))
                .isEqualTo(1);
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("Title");
            // Row 1 gets cells 2 and 0, which makes it wider than the single-cell "Title" row, so
            // 1 is expected.
            sheet.createRow(1).createCell(2).setCellValue("C");
            sheet.getRow(1).createCell(0).setCellValue("A");
            sheet.createRow(2).createCell(0).setCellValue("1");
            assertThat(fileSource.getHeaderIndexForExcel(sheet)).isEqualTo(1);
        }
    }

    @Test
    void zipPathIsSplitIntoFolderArchiveAndPattern() throws Exception {
        // The path is cut at the segment ending in .zip: the folder before it, the archive name
        // (which may hold a wildcard), and the pattern inside.
        assertThat(fileSource.parseZipPath("/data/in/pack*.zip/sub/*.csv"))
                .isEqualTo(Map.of("directoryPath", "/data/in", "zipFileName", "pack*.zip", "searchPattern", "sub/*.csv"));
        // "pack.zip.bak" does not end in .zip, so no archive segment is found and Err027 is
        // expected.
        assertThatThrownBy(() -> fileSource.parseZipPath("/data/in/pack.zip.bak/*.csv")).hasMessageStartingWith("Err027");
    }

    @Test
    void zipEntriesPointingOutsideTheFolderAreSkipped() throws Exception {
        Path in = Files.createDirectories(folder.resolve("in"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(in.resolve("pack.zip").toFile()))) {
            // "../evil.csv" would resolve to folder/evil.csv, outside in, beside the normal
            // ok.csv.
            for (String name : new String[]{"../evil.csv", "ok.csv"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("Name\nAli\n".getBytes());
            }
        }

        fileSource.getInformationFromFile(modal(in.resolve("pack.zip/*.csv").toString(), "5"), source());

        assertThat(in.resolve("ok.csv")).exists();
        assertThat(folder.resolve("evil.csv")).doesNotExist();
        // After extraction the zip itself is gone, and only ok.csv was written inside in.
        assertThat(in.resolve("pack.zip")).doesNotExist();
    }

    @Test
    void duplicateMatchedHeadersAreErr012() throws Exception {
        // "Name" appears twice in the header, so both columns match the single NAME rule and
        // Err012 is expected.
        Path csv = Files.writeString(folder.resolve("twice.csv"), "Name;Dept;Name\nAli;IT;Veli\n");

        assertThatThrownBy(() -> fileSource.getInformationFromFile(modal(csv.toString(), "1"), source()))
                .hasMessageStartingWith("Err012").hasMessageContaining("duplicate columns");
    }
}

/*
 * Covers jobs whose sources are files. These are a CSV file, Excel workbooks that are read or
 * converted, several files matched by wildcards and inside ZIP archives, and an Excel rebuild for
 * job type 8. Each test writes its input under the work folder, registers a job list, runs it, and
 * asserts on the received upload text and on where the files end up. The helpers fill POI sheets
 * from plain values, save them, list folder contents and open the ZIP that the server received for
 * an upload. The multi-file test runs three times in a row, so each run depends on the state the
 * previous one left behind.
 */
package com.evberex.OrganizationUpdater;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FileSourceJobTest extends JobTestBase {

    /**
     * J5: one CSV file with a title row above its header, a THEN/ELSE rule, a composite rule and a
     * filter on columns that no rule maps alone, and a percentage control limit; a raw-data file
     * that can't be written is reported.
     */
    @Test
    void csvSourceIsUploadedAndReported() {
        // The first line is a title, so the reader must find the header on the second line.
        String path = write(work.resolve("in/people.csv"), "People report\nName;Dept;Age\nAli;IT;30\nVeli;HR;40\nAyse;IT;16\n").toString();
        // The IT filter keeps Ali (30, adult) and Ayse (16, minor) and drops Veli. Job 24 differs
        // only by the slash in its name and by its control limit, and it is expected to end in
        // Err014, the case of a raw-data file that cannot be written.
        jobList(job(1, 1, source(11, 1, new JSONObject().put("path", path).put("controlLimit", "50%"),
                "<Dept> = 'IT'", 2, "NAME=<Name>", "UNIT=<Dept> & '-' & <Age>", "LEVEL=<Age>>='18' THEN 'adult' ELSE 'minor'")),
                job(24, 1, source(241, 1, new JSONObject().put("path", path).put("controlLimit", "0"), "", 0, "NAME=<Name>")).put("job_name", "HR/IT"));

        List<String> events = run();

        assertThat(received(events, "import job=1")).contains("source_id=11", "rows=2")
                .endsWith("NAME;UNIT;LEVEL\nAli;IT-30;adult\nAyse;IT-16;minor");
        // The state event reports the job's success for source 11.
        assertThat(received(events, "state job=1")).contains("is_success=1", "source_id=11");
        assertThat(received(events, "error job=24")).contains("Err014");
    }

    /**
     * J6: an .xlsx sheet picked by name, with its header below a title, a fixed cell and
     * arithmetic; an .xls and an HTML table saved as .xls are converted to .xlsx and uploaded
     * beside the raw data; an empty row below a header loses no data row.
     */
    @Test
    void excelSourcesAreReadAndConverted() throws Exception {
        // A Cover sheet comes before Data, so the ":Data" suffix on the path is what selects the
        // sheet.
        Path xlsx = work.resolve("in/staff.xlsx");
        try (Workbook workbook = new XSSFWorkbook()) {
            workbook.createSheet("Cover").createRow(0).createCell(0).setCellValue("not this one");
            Sheet data = workbook.createSheet("Data");
            data.createRow(0).createCell(0).setCellValue("Staff report");
            // The header is at row index 1 below the title. Qty and Price are written as numeric
            // cells by rows.
            rows(data, 1, new Object[]{"Name", "Qty", "Price"}, new Object[]{"Ali", 3, 2.5}, new Object[]{"Veli", 4, 10});
            save(workbook, xlsx);
        }
        Path xls = work.resolve("in/old.xls");
        try (Workbook workbook = new HSSFWorkbook()) {
            rows(workbook.createSheet("Sheet1"), 0, new Object[]{"Name", "Dept"}, new Object[]{"Ayse", "HR"});
            save(workbook, xls);
        }
        // An HTML page with nested tables saved under an .xls name, which the job must read as a
        // table.
        Path html = write(work.resolve("in/page.xls"), "<html><body><table><tr><td><table><tr><th>Name</th><th>Dept</th></tr></table></td></tr>"
                + "<tr><td><table><tr><td>Can</td><td>IT</td></tr></table></td></tr></table></body></html>");
        Path gap = work.resolve("in/gap.xlsx");
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Sheet1");
            rows(sheet, 0, new Object[]{"Name", "Dept"});
            // Row index 1 is left empty between the header and Deniz, to check that a blank row
            // does not end the data.
            rows(sheet, 2, new Object[]{"Deniz", "IT"});
            save(workbook, gap);
        }
        // Each source copies this object through toMap, so adding path to one copy does not change
        // the others.
        JSONObject limit = new JSONObject().put("controlLimit", "0");
        jobList(job(2, 1, source(21, 1, new JSONObject().put("controlLimit", "100%").put("path", xlsx + ":Data"), "", 2,
                        "NAME=<Name>", "TOTAL=<Qty>*<Price>+'1'", "TITLE=[A1]")),
                job(3, 1, source(31, 1, new JSONObject(limit.toMap()).put("path", xls.toString()), "", 0, "NAME=<Name>", "DEPT=<Dept>"),
                        source(32, 1, new JSONObject(limit.toMap()).put("path", html.toString()), "", 0, "NAME=<Name>", "DEPT=<Dept>"),
                        source(33, 1, new JSONObject(limit.toMap()).put("path", gap.toString()), "", 0, "NAME=<Name>", "DEPT=<Dept>")));

        List<String> events = run();

        // TOTAL gives 3*2.5+1 = 8.5 and 4*10+1 = 41, shown without a decimal part, and TITLE
        // repeats cell A1 on every row.
        assertThat(received(events, "import job=2")).endsWith("NAME;TOTAL;TITLE\nAli;8.5;Staff report\nVeli;41;Staff report");
        assertThat(received(events, "import job=3 source_id=31")).endsWith("NAME;DEPT\nAyse;HR");
        assertThat(received(events, "import job=3 source_id=32")).endsWith("NAME;DEPT\nCan;IT");
        assertThat(received(events, "import job=3 source_id=33")).endsWith("NAME;DEPT\nDeniz;IT");
        // The upload for the .xls holds two entries, one of them the converted old_Formatted.xlsx
        // beside the raw data.
        assertThat(zipEntries(received(events, "import job=3 source_id=31"))).hasSize(2).anySatisfy(name -> assertThat(name).isEqualTo("old_Formatted.xlsx"));
        // The converted copy must not be left in the input folder.
        assertThat(work.resolve("in/old_Formatted.xlsx")).doesNotExist();
    }

    /**
     * J7: a job type 5 with a wildcard and ZIP archives, entries in their folders too, sends each
     * file on its own with state 3 and moves it to Processed Files; an archive that can't be read
     * is kept in Errors; a file whose upload fails goes to errors beside its folder; a plain file
     * source before them is sent and left in place.
     */
    @Test
    void severalFilesAreSentOneByOneAndMoved() throws Exception {
        Path folder = work.resolve("multi");
        write(folder.resolve("a.csv"), "Name\nAli\n");
        write(folder.resolve("b.csv"), "Name\nVeli\n");
        // pack.zip holds c.csv at its root and e.csv in the sub folder, so entries inside folders
        // are matched too.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.resolve("pack.zip").toFile()))) {
            zip.putNextEntry(new ZipEntry("c.csv"));
            zip.write("Name\nCan\n".getBytes());
            zip.putNextEntry(new ZipEntry("sub/e.csv"));
            zip.write("Name\nEce\n".getBytes());
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(whole)) {
            zip.putNextEntry(new ZipEntry("x.csv"));
            zip.write("Name\nAli\n".getBytes());
        }
        // Only the first 40 bytes of a valid archive are kept, so broken.zip cannot be read.
        Files.write(folder.resolve("broken.zip"), Arrays.copyOf(whole.toByteArray(), 40));
        // Two patterns separated by ';' match the loose CSV files and the CSV entries inside the
        // ZIP archives.
        JSONObject params = new JSONObject().put("path", folder.resolve("*.csv") + ";" + folder.resolve("*.zip/*.csv")).put("controlLimit", "0");
        jobList(job(4, 5, source(41, 1, params, "", 0, "NAME=<Name>")));

        List<String> events = run();

        // a, b, c and e give four uploads and four state events with is_success=3, and the final
        // state event reports 1.
        assertThat(events.stream().filter(event -> event.startsWith("import job=4"))).hasSize(4);
        assertThat(events.stream().filter(event -> event.startsWith("state job=4") && event.contains("is_success=3 source_id=41"))).hasSize(4);
        assertThat(events.get(events.size() - 1)).contains("is_success=1");
        // Each processed file keeps its letter, followed by an underscore, some text and a number
        // in brackets.
        assertThat(list(work.resolve("Processed Files"))).filteredOn(name -> name.matches("[abce]_.* \\(\\d\\)\\.csv")).hasSize(4);
        // Only regular files are listed, so an empty result shows that every input, broken.zip
        // included, was moved away.
        assertThat(list(folder)).isEmpty();
        assertThat(work.resolve("Errors/broken.zip")).exists();

        write(folder.resolve("d.csv"), "Name\nDeniz\n");
        // The server answers imports with status 500, so d.csv fails with Err008 and is moved to
        // the errors folder inside the watched folder.
        server.answerImports(500, "{\"message\":\"boom\"}");
        events = run();
        assertThat(received(events, "error job=4")).contains("Err008");
        assertThat(list(folder.resolve("errors"))).singleElement().asString().startsWith("d_");

        Path single = write(work.resolve("in/single.csv"), "Name\nFeyza\n");
        write(folder.resolve("f.csv"), "Name\nFatma\n");
        server.answerImports(null, null);
        // Source 261 names a plain file and source 262 a wildcard, so the plain file is expected
        // to be uploaded and left in place.
        jobList(job(26, 5, source(261, 1, new JSONObject().put("path", single.toString()).put("controlLimit", "0"), "", 0, "NAME=<Name>"),
                source(262, 1, new JSONObject().put("path", folder.resolve("*.csv").toString()).put("controlLimit", "0"), "", 0, "NAME=<Name>")));
        events = run();
        assertThat(received(events, "import job=26 source_id=261")).endsWith("NAME\nFeyza");
        assertThat(received(events, "import job=26 source_id=262")).endsWith("NAME\nFatma");
        assertThat(single).exists();
    }

    /**
     * J8: a job type 8 Excel file is rebuilt as .xlsx before reading, and '?' becomes 'İ'.
     */
    @Test
    void jobType8ExcelIsRebuiltAndQuestionMarksBecomeDottedI() throws Exception {
        Path xls = work.resolve("in/cities.xls");
        try (Workbook workbook = new HSSFWorkbook()) {
            // The question marks are written as plain text and are expected to come out as dotted
            // capital I.
            rows(workbook.createSheet("Sheet1"), 0, new Object[]{"City"}, new Object[]{"?STANBUL"}, new Object[]{"?ZM?R"});
            save(workbook, xls);
        }
        jobList(job(6, 8, source(61, 1, new JSONObject().put("path", xls.toString()).put("controlLimit", "0"), "", 0, "CITY=<City>")));

        assertThat(received(run(), "import job=6")).endsWith("CITY\nİSTANBUL\nİZMİR");
    }

    /**
     * first is incremented once per row, so the value arrays fill consecutive rows starting at
     * index first. Numbers become numeric cells and everything else becomes text.
     */
    private static void rows(Sheet sheet, int first, Object[]... rows) {
        for (Object[] values : rows) {
            Row row = sheet.createRow(first++);
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof Number) {
                    row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
                } else {
                    row.createCell(i).setCellValue(values[i].toString());
                }
            }
        }
    }

    private static void save(Workbook workbook, Path path) throws IOException {
        // Parent folders are created first because in and other input folders may not exist yet.
        Files.createDirectories(path.getParent());
        try (FileOutputStream out = new FileOutputStream(path.toFile())) {
            workbook.write(out);
        }
    }

    private static List<String> list(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            // Only regular files are returned, so a subfolder such as errors is not counted in its
            // parent folder's listing.
            return files.filter(Files::isRegularFile).map(file -> file.getFileName().toString()).collect(Collectors.toList());
        }
    }

    /**
     * The entries of the ZIP that the server kept for an upload event.
     */
    static List<String> zipEntries(String importEvent) throws IOException {
        // (?s) lets the pattern span lines. For example, "import job=3 file_name=abc.csv rows=1"
        // gives abc, and the archive is then read from received/abc.zip. The event must have a
        // space after .csv or nothing is replaced.
        String fileName = importEvent.replaceAll("(?s).* file_name=(\\S+)\\.csv .*", "$1");
        try (ZipFile zip = new ZipFile(work.resolve("received/" + fileName + ".zip").toFile())) {
            List<String> names = new ArrayList<>();
            zip.stream().forEach(entry -> names.add(entry.getName()));
            return names;
        }
    }
}

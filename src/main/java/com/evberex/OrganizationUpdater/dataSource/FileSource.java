package com.evberex.OrganizationUpdater.dataSource;

import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;
import com.evberex.OrganizationUpdater.model.SourceProperties;
import com.evberex.OrganizationUpdater.model.dataSource.FileModal;
import com.evberex.OrganizationUpdater.utility.ColumnCheckUtility;
import com.evberex.OrganizationUpdater.utility.FileUtility;
import com.evberex.OrganizationUpdater.utility.LoggerSupport;
import com.evberex.OrganizationUpdater.utility.RegexUtility;
import com.evberex.OrganizationUpdater.utility.StringFormatAndMatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.NotOLE2FileException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.stereotype.Service;

/**
 * Spring service that turns a configured file source into one ';'-separated text block per file.
 * It reads CSV, .xlsx, .xls (converted to .xlsx), HTML tables saved as Excel (converted to .xlsx)
 * and ZIP archives of such files. The text block has a header line of mapping keys followed by one
 * line per kept row.
 */
@Service
public class FileSource implements LoggerSupport {

    private FileUtility fileUtility;

    private RegexUtility regexUtility;

    private ColumnCheckUtility columnCheckUtility;

    private StringFormatAndMatcher stringFormatAndMatcher;

    /**
     * Retrieves information from the specified file, performs filtering and pattern matching based on the provided file model and source properties.
     *
     * @param fileModal        the model containing file information and job details
     * @param sourceProperties properties related to the source of the file
     * @return an object representing the information from the file or result of multiple file readings
     * @throws SomethingWentWrong if an error occurs during file reading or processing
     */
    public Object getInformationFromFile(FileModal fileModal, SourceProperties sourceProperties) throws SomethingWentWrong {
        // Only the text after the last separator is checked, so a drive letter colon is not split.
        // "in/report.xlsx:Sales" becomes the path "in/report.xlsx" with sheet "Sales".
        if (fileModal.getPath().substring(fileModal.getPath().lastIndexOf(File.separator) + 1).contains(":")) {
            fileModal.setSheetName(fileModal.getPath().substring(fileModal.getPath().lastIndexOf(":") + 1));
            fileModal.setPath(fileModal.getPath().substring(0, fileModal.getPath().lastIndexOf(":")));
        }
        // The wildcard and ZIP branch runs only for job types 5 to 9 with '*' or '?' in the path.
        // Every other case reads a single file and returns its written file name, or null. The
        // wildcard branch returns a map of four index-aligned lists.
        if (!(
                fileModal.getJobType().equals("5")
                        || fileModal.getJobType().equals("6")
                        || fileModal.getJobType().equals("7")
                        || fileModal.getJobType().equals("8")
                        || fileModal.getJobType().equals("9")
        )
                || !(fileModal.getPath().contains("*") || fileModal.getPath().contains("?"))
        ) {
            return this.readFile(fileModal, sourceProperties, fileModal.getPath(), "");
        } else {
            // A HashSet of File drops a file matched by several patterns, and its iteration order
            // is unspecified.
            Set<File> matchedFileList = this.getMatchedFileList(fileModal);
            Map<String, Object> multipleFileReadResults = new HashMap<>();
            List<String> readFileNames = new ArrayList<>();
            List<String> readFilePaths = new ArrayList<>();
            List<String> readFileTargetNames = new ArrayList<>();
            List<String> formattedFileNames = new ArrayList<>();
            for (File f : matchedFileList) {
                String path = f.getPath();
                // Each file starts with no converted path, so a CSV does not take an earlier
                // Excel file's one.
                fileModal.setNewFormatPath(null);
                String fName = this.readFile(fileModal, sourceProperties, path, FilenameUtils.removeExtension(f.getName()));
                // readFile returns null when nothing was written. Such files are left out of all
                // four lists, so entry i of each list refers to the same file.
                if (Objects.nonNull(fName)) {
                    readFileNames.add(fName);
                    readFilePaths.add(path);

                    // readFile received the count from before this increment. The target name uses
                    // the incremented count, e.g. "sales_<timestamp> (1).csv" for the first file
                    // read.
                    fileModal.setJobCount(fileModal.getJobCount() + 1);
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
                    String creationTime = LocalDateTime.now().format(formatter);
                    String fileName = f.getName().substring(0, f.getName().lastIndexOf("."));
                    String ext = f.getName().substring(f.getName().lastIndexOf("."));
                    String targetFileName = fileName + "_" + creationTime + " (" + fileModal.getJobCount() + ")" + ext;
                    // This file's converted path, or null for a CSV.
                    formattedFileNames.add(fileModal.getNewFormatPath());
                    readFileTargetNames.add(targetFileName);
                }
            }
            multipleFileReadResults.put("readFileNames", readFileNames);
            multipleFileReadResults.put("readFilePaths", readFilePaths);
            multipleFileReadResults.put("readFileTargetNames", readFileTargetNames);
            multipleFileReadResults.put("formattedFileNames", formattedFileNames);
            return multipleFileReadResults;
        }
    }

    /**
     * Retrieves a list of matched files based on the given file modal by extracting files from ZIP archives and handling file path patterns.
     *
     * @param fileModal the file modal containing the path information
     * @return a set of matched files
     * @throws SomethingWentWrong if an error occurs during file processing
     */
    private Set<File> getMatchedFileList(FileModal fileModal) throws SomethingWentWrong {
        Set<File> matchedFiles = new HashSet<>();

        // The path holds ';'-separated entries. Any entry containing ".zip" (case-sensitive) is
        // treated as an archive pattern and all others as plain wildcard paths.
        List<String> zipFilePaths = Arrays.stream(fileModal.getPath().split(";"))
                .map(String::trim)
                .filter(path -> path.contains(".zip"))
                .collect(Collectors.toList());

        if (!zipFilePaths.isEmpty()) {
            for (String zipFilePath : zipFilePaths) {
                matchedFiles.addAll(extractMatchingFilesFromZip(zipFilePath));
            }
        }

        List<String> multiRegexFiles = Arrays.stream(fileModal.getPath().split(";"))
                .map(String::trim)
                .filter(path -> !path.contains(".zip"))
                .collect(Collectors.toList());

        for (String filePathRegex : multiRegexFiles) {
            matchedFiles.addAll(findMatchingFiles(filePathRegex));
        }

        return matchedFiles;
    }

    /**
     * Extracts matching files from ZIP archives next to the archives, renaming them when a file with the same name exists,
     * and deletes the archives afterwards.
     *
     * @param zipFilePath the path to the ZIP file containing the files
     * @return a list of extracted files
     * @throws SomethingWentWrong if an error occurs during file extraction
     */
    private List<File> extractMatchingFilesFromZip(String zipFilePath) throws SomethingWentWrong {

        List<File> extractedFiles = new ArrayList<>();

        Map<String, String> zipFileAndFileRegex = parseZipPath(zipFilePath);
        File zipDirectory = new File(zipFileAndFileRegex.get("directoryPath"));

        if (!zipDirectory.exists() || !zipDirectory.isDirectory()) {
            throw new SomethingWentWrong("Err030: The directory containing the ZIP file does not exist: " +
                    zipDirectory.getPath());
        }

        // '*' becomes ".*" and '?' becomes exactly one character, ignoring case. Other characters
        // stay regex syntax, so '.' matches any character.
        Pattern zipFilePattern = Pattern.compile(zipFileAndFileRegex.get("zipFileName")
                .replace("*", ".*")
                .replace("?", "."), Pattern.CASE_INSENSITIVE);
        // This is matched against the full entry name, folders inside the archive included. An
        // empty searchPattern matches no entry.
        Pattern filePattern = Pattern.compile(zipFileAndFileRegex.get("searchPattern")
                .replace("*", ".*")
                .replace("?", "."), Pattern.CASE_INSENSITIVE);

        File[] zipFiles = zipDirectory.listFiles((dir, name) -> zipFilePattern.matcher(name).matches());
        if (zipFiles == null) return extractedFiles;

        for (File zipFile : zipFiles) {
            File zipParentDir = zipFile.getParentFile();

            try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
                ZipEntry entry;
                // The counter is kept per archive and grows by one per extracted entry. It is the
                // first suffix tried when a name is taken.
                int counter = 1;

                while ((entry = zipInputStream.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;

                    if (filePattern.matcher(entry.getName()).matches()) {
                        File extractedFile = getUniqueFileName(zipParentDir, entry.getName(), counter);

                        // Both paths are normalized before comparing. An entry such as "../x.csv"
                        // resolves outside the archive's directory and is skipped. An entry
                        // resolving to that directory itself is skipped as well.
                        Path parentPath = zipParentDir.toPath().toAbsolutePath().normalize();
                        Path extractedPath = extractedFile.toPath().toAbsolutePath().normalize();
                        if (!extractedPath.startsWith(parentPath) || extractedPath.equals(parentPath)) {
                            getLogger().warn("Err028: ZIP entry '" + entry.getName() + "' in '" + zipFile.getPath()
                                    + "' points outside the directory of the ZIP file and was skipped.");
                            continue;
                        }

                        // An entry inside a folder of the archive gets that folder beside the archive.
                        extractedFile.getParentFile().mkdirs();
                        try (FileOutputStream fos = new FileOutputStream(extractedFile)) {
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = zipInputStream.read(buffer)) > 0) {
                                fos.write(buffer, 0, length);
                            }
                        } catch (IOException partialEntry) {
                            // A half-written entry would be read as a whole file by a later run.
                            extractedFile.delete();
                            throw partialEntry;
                        }
                        extractedFiles.add(extractedFile);
                        counter++;
                    }
                }
            } catch (IOException e) {
                // Files extracted from this archive before the failure stay in the result. The
                // archive is moved to "Errors" under the working directory, which is created when
                // missing, replacing any file of the same name. It is not deleted: if the move
                // fails it stays where it is.
                getLogger().error("Err028: An error occurred while extracting the ZIP file: " + zipFile.getPath(), e);

                File targetFile = new File(System.getProperty("user.dir") + File.separator + "Errors", zipFile.getName());
                try {
                    Files.createDirectories(targetFile.getParentFile().toPath());
                    Files.move(zipFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    getLogger().error("Err032: ZIP file could not be moved to error directory: " + zipFile.getPath(), ex);
                }
                continue;
            }

            // Only an archive that was read whole is deleted.
            if (!zipFile.delete())
                getLogger().info("Err029: ZIP file could not be deleted. The specified file '" + zipFile.getPath() + "' could not be removed.");
        }

        return extractedFiles;
    }

    /**
     * Finds files matching a given regular expression pattern within the specified file path.
     *
     * @param filePathRegex the file path and the regex pattern
     * @return a list of matched files
     * @throws SomethingWentWrong if an error occurs during file search
     */
    private List<File> findMatchingFiles(String filePathRegex) throws SomethingWentWrong {
        List<File> matchedFiles = new ArrayList<>();
        // A path without a separator has no parent and ends in Err004.
        File directory = new File(filePathRegex).getParentFile();

        if (directory == null || !directory.exists()) {
            getLogger().info("Err004: Directory not found. The specified directory '" +
                    filePathRegex + "' does not exist."
            );
            throw new SomethingWentWrong("Err004: Directory not found.\n\n" +
                    "The specified directory '" +
                    filePathRegex + "' does not exist."
            );
        }

        // Only the last segment may hold wildcards. Here '?' becomes ".?", zero or one character,
        // so "a?.csv" also matches "a.csv", unlike the single-character '?' used for archives.
        String regex = filePathRegex.substring(filePathRegex.lastIndexOf(File.separator) + 1)
                .replace("?", ".?").replace("*", ".*");
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);


        File[] files = directory.listFiles();
        if (files == null) {
            getLogger().warn("Err003: File not found. The file '"
                    + filePathRegex + "' was not found."
            );
            return matchedFiles;
        }
        for (File file : files) {
            // Subdirectories whose names match are included too.
            if (pattern.matcher(file.getName()).matches()) {
                matchedFiles.add(file);
            }
        }
        return matchedFiles;
    }

    /**
     * Generates a unique file name by appending a counter to the original name if a file with the same name already exists.
     *
     * @param parentDir the directory where the file will be created
     * @param entryName the original name of the file
     * @param counter   the counter to append to the file name for uniqueness
     * @return a File object representing the new unique file name
     */
    private File getUniqueFileName(File parentDir, String entryName, int counter) {
        // The plain name is used while it is free. Otherwise "a.csv" with counter 2 tries
        // "a(2).csv", then "a(3).csv", and so on. The caller's counter is not advanced by this
        // loop.
        File extractedFile = new File(parentDir, entryName);
        while (extractedFile.exists()) {
            String baseName = entryName.contains(".") ? entryName.substring(0, entryName.lastIndexOf('.')) : entryName;
            String extension = entryName.contains(".") ? entryName.substring(entryName.lastIndexOf('.')) : "";
            extractedFile = new File(parentDir, baseName + "(" + counter + ")" + extension);
            counter++;
        }
        return extractedFile;
    }

    /**
     * Parses a full path that includes a ZIP file name and a file pattern, and extracts the directory path, ZIP file name, and search pattern.
     *
     * @param fullPath the full path that includes the ZIP file and file pattern
     * @return a map containing the parsed directory path, ZIP file name, and search pattern
     * @throws SomethingWentWrong if no ZIP file is found in the path
     */
    public Map<String, String> parseZipPath(String fullPath) throws SomethingWentWrong {
        // On '/' systems a leading separator yields an empty first part, which the check below
        // restores. Segments after the first one ending in ".zip" join the search pattern.
        String[] pathParts = fullPath.split(Pattern.quote(File.separator));

        String directoryPath = "";
        String zipFileName = "";
        String searchPattern = "";

        boolean foundZip = false;

        for (String part : pathParts) {
            if (part.endsWith(".zip") && !foundZip) {
                zipFileName = part;
                foundZip = true;
            } else if (!foundZip) {
                directoryPath += directoryPath.isEmpty() ? part : File.separator + part;
            } else {
                searchPattern += searchPattern.isEmpty() ? part : File.separator + part;
            }
        }

        if (File.separator.equals("/") && fullPath.startsWith(File.separator)) {
            directoryPath = File.separator + directoryPath;
        }

        // An entry can contain ".zip" without any segment ending in it, e.g. "x.zip.bak", and then
        // fails here.
        if (!foundZip) {
            getLogger().info("Err027: No ZIP file found in the path '" + fullPath + "'.");
            throw new SomethingWentWrong("Err027: No ZIP file found in the path '" + fullPath + "'.");
        }

        Map<String, String> result = new HashMap<>();
        result.put("directoryPath", directoryPath);
        result.put("zipFileName", zipFileName);
        result.put("searchPattern", searchPattern);

        return result;
    }

    /**
     * Reads a file from the given path and processes its content based on the file type (XLSX or CSV).
     *
     * @param fileModal        the model containing file information
     * @param sourceProperties properties related to the source of the file
     * @param path             the path of the file to read
     * @param realFileName     the real name of the file
     * @return the file name of the processed file
     * @throws SomethingWentWrong if an error occurs during file reading or processing
     */
    private String readFile(FileModal fileModal, SourceProperties sourceProperties, String path, String realFileName) throws SomethingWentWrong {
        String fileName = null;
        File file;
        Path source;
        String mimeType;
        try {
            file = new File(path);
            source = Paths.get(path);
            // probeContentType may return null, in which case the extension checks below decide
            // the type.
            mimeType = Files.probeContentType(source);

        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
            this.getLogger().info("Err002: File not found. " +
                    "The file '" +
                    path + "' defined in '" +
                    fileModal.getJobName() +
                    "' job not found.");
            throw new SomethingWentWrong("Err002: File not found. The file '" +
                    path + "' defined in '" +
                    fileModal.getJobName() + "' job " +
                    "not found.");
        } catch (IOException ioException) {
            ioException.printStackTrace();
            this.getLogger().info("Err002: Invalid file type. Invalid file " +
                    "type for '" +
                    path + "' file defined in '" +
                    fileModal.getJobName() + "' job. " +
                    "File types must be either .xls/.xlsx or .csv.");
            throw new SomethingWentWrong("Err002: Invalid file type.\n\n" +
                    "Invalid file type for '" +
                    path + "' file defined in '" +
                    fileModal.getJobName() + "' job. " +
                    "File types must be either .xls/.xlsx or .csv.");
        } catch (InvalidPathException invalidPathException) {
            invalidPathException.printStackTrace();
            this.getLogger().info("Err025: Illegal character found in " + path);
            this.getLogger().error(invalidPathException.getMessage());
            throw new SomethingWentWrong("Err025 : Illegal character found in " + path);
        }

        String fileContent;
        List<String> dbColumnNames = this.columnCheckUtility.getDbColumnNames(sourceProperties.getMatchJson());

        // CSV is chosen by MIME type or by ".csv" anywhere in the path without ".xls".
        // "x.csv.xlsx" therefore goes to the Excel branch.
        if ("text/csv".equals(mimeType) || (file.getPath().contains(".csv") && !file.getPath().contains(".xls"))) {
            this.getLogger().info("Extracting CSV File '" + path +
                    "' specified in the Auto-Update job named '" +
                    fileModal.getJobName() + "'."
            );
            List<String> fileColumnNames = getHeaderListFromCSVFile(fileModal, path, dbColumnNames);
            this.columnCheckUtility.compareDbAndSourceColumnLists(dbColumnNames, sourceProperties.getMatchJson(),
                    fileColumnNames, path + " file ", new HashMap<>()
            );

            fileContent = getFileContentForCSV(fileModal, path, sourceProperties.getLastRowCount(), sourceProperties);

        } else if ("application/vnd.ms-excel".equals(mimeType)
                || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType)
                || file.getPath().contains(".xlsx")
                || file.getPath().contains(".xls")) {
            this.getLogger().info("Extracting XLSX File '" + path +
                    "' specified in the Auto-Update job named '" +
                    fileModal.getJobName() + "'."
            );
            String newFormatPath;
            // Job types 8 and 9 are always decrypted and rebuilt. Other jobs are converted only
            // when the file is not already valid .xlsx.
            if (fileModal.getJobType().equals("8")
                    || fileModal.getJobType().equals("9")) {
                newFormatPath = decryptAndConvertToExcel(path, "<excel-file-password>");
            } else {
                newFormatPath = this.checkExcelFileFormatIfHtmlBaseConvertToExcel(fileModal, path);
            }
            // On null the original file is read as .xlsx. After a conversion, headers, content and
            // later messages use the converted path.
            if (Objects.nonNull(newFormatPath)) {
                fileModal.setNewFormatPath(newFormatPath);
                path = newFormatPath;
            }

            List<String> fileColumnNames = getHeaderListFromExcelFile(fileModal, path, dbColumnNames);

            // Header regexes apply only to Excel; the CSV branch passes an empty map.
            Map<String, String> regexList = this.columnCheckUtility.getHeaderRegexIfExist(sourceProperties.getMatchJson());
            this.columnCheckUtility.compareDbAndSourceColumnLists(dbColumnNames, sourceProperties.getMatchJson(), fileColumnNames, path + " file ", regexList);
            fileContent = getFileContentForXLSX(fileModal, path, sourceProperties, fileColumnNames);

        } else {
            this.getLogger().info("Err002: Invalid file type. " +
                    "Invalid file type for '" +
                    path + "' file defined in '" +
                    fileModal.getJobName() + "' job. " +
                    "File types must be either .xls/.xlsx or .csv."
            );
            throw new SomethingWentWrong("Err002: Invalid file type.\n\n" +
                    "Invalid file type for '" +
                    path + "' file defined in '" +
                    fileModal.getJobName() + "' job. " +
                    "File types must be either .xls/.xlsx or .csv."
            );
        }
        // Only non-blank content is written. A write failure is printed and passed on, so the
        // job reports it.
        if (Boolean.FALSE.equals(fileContent.trim().isEmpty())) {
            try {
                fileName = this.fileUtility.writeRawdataFile(realFileName, fileModal.getJobCount(),
                        fileModal.getJobName(), (sourceProperties.getSourceType()).toString(), fileContent);
            } catch (Exception exception) {
                exception.printStackTrace();
                throw exception;
            }
        } else {
            this.getLogger().info("No data found with the given columns. ");
        }
        return fileName;
    }

    /**
     * Checks if the given file is a valid Excel file, an old format Excel file or an HTML file
     *
     * @param fileModal The file modal
     * @param path      Path of Excel file
     * @return null if it is a valid .xlsx file, otherwise the path of the .xlsx file converted from .xls or HTML
     * @throws SomethingWentWrong Exception
     */
    public String checkExcelFileFormatIfHtmlBaseConvertToExcel(FileModal fileModal, String path) throws SomethingWentWrong {
        this.getLogger().info("Checking if given file valid.");
        // ".xlsx" must be stripped before ".xls". The other order would turn "report.xlsx" into
        // "reportx_Formatted.xlsx" instead of "report_Formatted.xlsx".
        String formattedFilePath = path.replace(".xlsx", "").replace(".xls", "")
                + "_Formatted.xlsx";
        Workbook wb = null;
        try (InputStream inputStream = new FileInputStream(path)) {
            try {
                // A valid .xlsx is only opened to check it. The method then returns null and the
                // original file is used.
                wb = new XSSFWorkbook(inputStream);
                this.getLogger().info("File is a valid .xlsx (Excel) file.");
            } catch (NotOfficeXmlFileException | NotOLE2FileException firstTry) {
                this.getLogger().info("File is not a valid .xlsx. Trying as a .xls file.");
                try {
                    // The workbook is kept in wb so the finally block closes it.
                    wb = new HSSFWorkbook(new FileInputStream(path));
                    return convertXlsToXlsx(path, formattedFilePath);
                } catch (NotOfficeXmlFileException | NotOLE2FileException secondTry) {
                    this.getLogger().info("File is not a valid .xls. Trying as a Html document.");
                    try {
                        return convertHtmlToExcel(path, formattedFilePath);
                    } catch (Exception exception) {
                        this.getLogger().info("Err009: Error for job '" + fileModal.getJobName() + "' on path: " + path);
                        throw new SomethingWentWrong("Err009: Unknown error. Contact support staff.");
                    }
                }
            }
        } catch (Exception exception) {
            this.getLogger().info("Err009: Error for job '" + fileModal.getJobName() + "' on path: " + path);
            throw new SomethingWentWrong("Err009: Unknown error. Contact support staff.");
        } finally {
            try {
                if (wb != null) {
                    wb.close();
                }
            } catch (IOException ioException) {
                this.getLogger().info("An error occurred while closing the file.");
            }
        }
        return null;
    }

    /**
     * Decrypts and converts encrypted Excel files (xls or xlsx) into an unprotected xlsx Excel file.
     *
     * @param sourcePath The source file path of the Excel file to be decrypted and converted.
     * @param password   The password for decrypting the Excel file.
     * @return The converted xlsx file path, or null if the file could not be opened or converted.
     */
    private String decryptAndConvertToExcel(String sourcePath, String password) {
        // Same naming as the format check: "data.xls" and "data.xlsx" both become
        // "data_Formatted.xlsx".
        String formattedFilePath = sourcePath.replace(".xlsx", "").replace(".xls", "")
                + "_Formatted.xlsx";

        // POI keeps this password per thread for reading encrypted .xls files. It must be set
        // before openWorkbook and is cleared in finally, so later workbook reads on this thread do
        // not reuse it.
        Biff8EncryptionKey.setCurrentUserPassword(password);
        try (Workbook sourceWb = openWorkbook(sourcePath, password)) {
            // Returning inside the try still runs finally, so the password is cleared.
            if (sourceWb == null) return null;
            try (XSSFWorkbook xssfWorkbook = new XSSFWorkbook()) {
                for (int i = 0; i < sourceWb.getNumberOfSheets(); i++) {
                    Sheet hssfSheet = sourceWb.getSheetAt(i);
                    XSSFSheet xssfSheet = xssfWorkbook.createSheet(hssfSheet.getSheetName());
                    // Only cell values and formula text are copied, not styles or merged regions.
                    // checkIfHeadersHasMultipleLines therefore finds no merged header cells in the
                    // converted file.
                    for (int rowIndex = 0; rowIndex <= hssfSheet.getLastRowNum(); rowIndex++) {
                        Row hssfRow = hssfSheet.getRow(rowIndex);
                        XSSFRow row = xssfSheet.createRow(rowIndex);
                        if (hssfRow != null) {
                            for (int colIndex = 0; colIndex < hssfRow.getLastCellNum(); colIndex++) {
                                Cell hssfCell = hssfRow.getCell(colIndex);
                                Cell xssfCell = row.createCell(colIndex);
                                if (hssfCell != null) {
                                    switch (hssfCell.getCellType()) {
                                        case STRING -> xssfCell.setCellValue(hssfCell.getStringCellValue());
                                        case NUMERIC -> xssfCell.setCellValue(hssfCell.getNumericCellValue());
                                        case BOOLEAN -> xssfCell.setCellValue(hssfCell.getBooleanCellValue());
                                        case FORMULA -> xssfCell.setCellFormula(hssfCell.getCellFormula());
                                        case BLANK -> xssfCell.setBlank();
                                        // ERROR cells and other types throw, and the catch below
                                        // turns this into a null result.
                                        default ->
                                                throw new IllegalArgumentException("Unsupported cell type: " + hssfCell.getCellType());
                                    }
                                }
                            }
                        }
                    }
                }
                try (FileOutputStream xlsxOutputStream = new FileOutputStream(formattedFilePath)) {
                    xssfWorkbook.write(xlsxOutputStream);
                    this.getLogger().info(formattedFilePath + " file has been created (decrypted).");
                }
            }
        } catch (Exception e) {
            this.getLogger().info("Could not decrypt and convert '" + sourcePath + "'.", e);
            return null;
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }
        return formattedFilePath;
    }

    /**
     * Opens an Excel workbook from the given file path, either as an encrypted .xlsx file or as a .xls file.
     *
     * @param path     The file path of the Excel file to open.
     * @param password The password to use for decryption if the file is password-protected.
     * @return The opened Workbook object of type XSSFWorkbook or HSSFWorkbook, or null if it could not be opened.
     */
    private Workbook openWorkbook(String path, String password) {
        File file = new File(path);

        // An encrypted .xlsx sits in an OLE2 container. A wrong password returns null without
        // trying .xls. A file that is not encrypted OLE2 falls through to the .xls attempt, which
        // uses the password set by the caller. The container is closed once it has been read.
        try (POIFSFileSystem fs = new POIFSFileSystem(file, true)) {
            EncryptionInfo info = new EncryptionInfo(fs);
            Decryptor d = Decryptor.getInstance(info);
            if (d.verifyPassword(password)) {
                return new XSSFWorkbook(d.getDataStream(fs));
            }
        } catch (Exception e) {
            try {
                return new HSSFWorkbook(new FileInputStream(file));
            } catch (Exception ex) {
                return null;
            }
        }

        return null;
    }

    /**
     * Converts HTML file to Excel format and writes it to the specified file path.
     * Reads the HTML content from the specified file and generates an Excel workbook
     * with the same data. Logs an informational message upon successful file creation.
     *
     * @param path              The file path of the HTML file to be converted.
     * @param formattedFilePath The file path where the Excel file will be created/written.
     * @return The file path of the created Excel file.
     * @throws IOException If an I/O error occurs while reading from/writing to files.
     */
    private String convertHtmlToExcel(String path, String formattedFilePath) throws IOException {
        try (
                Workbook workbook = new XSSFWorkbook();
                ByteArrayOutputStream bos = new ByteArrayOutputStream()
        ) {
            // The HTML is read with the ISO-8859-9 charset.
            String fileContent = Files.readString(Paths.get(path), Charset.forName("iso-8859-9"));
            Document doc = Jsoup.parse(fileContent);
            // The first table must have direct tbody rows holding nested tables. The first such
            // row gives the headers and the second the body. Fewer rows or no table throws, which
            // the caller reports as Err009.
            Element outerTable = doc.select("table").first();

            Elements trElements = outerTable.select("> tbody > tr:has(td > table)");
            Element headers = trElements.get(0);
            Element body = trElements.get(1);

            Sheet sheet = workbook.createSheet("Sheet1");
            int rowNum = 0;

            // rowNum carries over so the body rows follow the header rows.
            rowNum = addTableToSheet(headers, sheet, rowNum);
            rowNum = addTableToSheet(body, sheet, rowNum);

            // The workbook is serialised to memory first, so the output file is only written once
            // serialisation has succeeded.
            workbook.write(bos);
            try (FileOutputStream fileOut = new FileOutputStream(formattedFilePath)) {
                fileOut.write(bos.toByteArray());
            }

            this.getLogger().info(formattedFilePath + " file has been created.");
        }
        return formattedFilePath;
    }

    /**
     * Converts XLS file to XLSX format and writes it to the specified file path.
     *
     * @param xlsFilePath  The path of the XLS file to be converted.
     * @param xlsxFilePath The path of the XLSX file to be created.
     * @return The file path of the created XLSX file.
     * @throws IOException If an I/O error occurs while reading from/writing to files.
     */
    private String convertXlsToXlsx(String xlsFilePath, String xlsxFilePath) throws IOException {
        try (
                FileInputStream xlsInputStream = new FileInputStream(xlsFilePath);
                HSSFWorkbook hssfWorkbook = new HSSFWorkbook(xlsInputStream);
                XSSFWorkbook xssfWorkbook = new XSSFWorkbook()
        ) {
            for (int i = 0; i < hssfWorkbook.getNumberOfSheets(); i++) {
                HSSFSheet hssfSheet = hssfWorkbook.getSheetAt(i);
                XSSFSheet xssfSheet = xssfWorkbook.createSheet(hssfSheet.getSheetName());
                // As in the decryption copy, only values and formula text are carried over, so
                // merged header regions are lost in the converted .xlsx.
                for (int rowIndex = 0; rowIndex <= hssfSheet.getLastRowNum(); rowIndex++) {
                    HSSFRow row = hssfSheet.getRow(rowIndex);
                    XSSFRow row1 = xssfSheet.createRow(rowIndex);
                    if (row != null) {
                        for (int colIndex = 0; colIndex < row.getLastCellNum(); colIndex++) {
                            Cell hssfCell = row.getCell(colIndex);
                            Cell xssfCell = row1.createCell(colIndex);
                            if (hssfCell != null) {
                                switch (hssfCell.getCellType()) {
                                    case STRING -> xssfCell.setCellValue(hssfCell.getStringCellValue());
                                    case NUMERIC -> xssfCell.setCellValue(hssfCell.getNumericCellValue());
                                    case BOOLEAN -> xssfCell.setCellValue(hssfCell.getBooleanCellValue());
                                    case FORMULA -> xssfCell.setCellFormula(hssfCell.getCellFormula());
                                    case BLANK -> xssfCell.setBlank();
                                    default ->
                                            throw new IllegalArgumentException("Unsupported cell type: " + hssfCell.getCellType());
                                }
                            }
                        }
                    }
                }
            }
            try (FileOutputStream xlsxOutputStream = new FileOutputStream(xlsxFilePath)) {
                xssfWorkbook.write(xlsxOutputStream);
                this.getLogger().info(xlsxFilePath + " file has been created.");
            }
        }
        return xlsxFilePath;
    }

    /**
     * Adds table data from an HTML element to an Excel sheet.
     *
     * @param table    The HTML element representing the table to be added.
     * @param sheet    The Excel sheet to which the table data should be added.
     * @param startRow The starting row index where the table data will be added.
     * @return The next available row index after adding the table data.
     */
    private int addTableToSheet(Element table, Sheet sheet, int startRow) {
        Elements rows = table.select("tr > td > table > tbody > tr");
        int rowNum = startRow;
        for (Element row : rows) {
            Row excelRow = sheet.createRow(rowNum++);
            Elements headersIfExists = row.select("tr > th");
            Elements cols = row.select("tr > td");
            int colNum = 0;
            // Header cells are placed before data cells in each row.
            colNum = addColumnsToTable(headersIfExists, colNum, excelRow);
            colNum = addColumnsToTable(cols, colNum, excelRow);
        }
        return rowNum;
    }

    /**
     * Adds columns from HTML elements to an Excel row.
     *
     * @param cols     The HTML elements representing the columns to be added.
     * @param colNum   The starting column index where the columns will be added.
     * @param excelRow The Excel row to which the columns will be added.
     * @return The next available column index after adding the columns.
     */
    private int addColumnsToTable(Elements cols, int colNum, Row excelRow) {
        for (Element col : cols) {
            Cell cell = excelRow.createCell(colNum++);
            // Non-breaking spaces become plain spaces because String.trim does not remove them.
            cell.setCellValue(col.text().replaceAll("\u00A0", " "));
        }
        return colNum;
    }

    /**
     * Retrieves the header list from an Excel file, checking for duplicates and validating against database column names.
     *
     * @param fileModal     The file modal containing metadata.
     * @param path          The file path of the Excel file.
     * @param dbColumnNames The list of column names from the database.
     * @return A list containing the headers extracted from the Excel file.
     * @throws SomethingWentWrong If an error occurs during the extraction process.
     */
    public List<String> getHeaderListFromExcelFile(FileModal fileModal, String path, List<String> dbColumnNames) throws SomethingWentWrong {
        List<String> header = new ArrayList<>();
        File file = new File(path);
        // An empty workbook is assigned so finally can close something even if opening the file
        // fails.
        XSSFWorkbook wb = new XSSFWorkbook();

        try (InputStream inputStream = new FileInputStream(file)) {
            wb = new XSSFWorkbook(inputStream);
            XSSFSheet sheet;
            if (!StringUtils.isEmpty(fileModal.getSheetName())) {
                sheet = wb.getSheet(fileModal.getSheetName());
                if (sheet == null) {
                    this.getLogger().error("Err024: Sheet named '" + fileModal.getSheetName() + "' not found in " + fileModal.getPath());
                    throw new SomethingWentWrong("Err024: Sheet named '" + fileModal.getSheetName() + "' not found in " + fileModal.getPath());
                }
            } else {
                sheet = wb.getSheetAt(0);
            }
            // DataFormatter returns "" for a missing cell, so gaps give empty header names rather
            // than nulls.
            int headerIndex = getHeaderIndexForExcel(sheet);
            DataFormatter formatter = new DataFormatter();
            for (int j = 0; j < sheet.getRow(headerIndex).getLastCellNum(); j++) {
                header.add(this.stringFormatAndMatcher.removeUnnecessaryWhiteSpaces(formatter.formatCellValue(sheet.getRow(headerIndex).getCell(j))));
            }
            // Repeated headers fail only when the repeated name is also a database column.
            checkForDuplicates(header, dbColumnNames);
        } catch (FileNotFoundException exception) {
            exception.printStackTrace();
            this.getLogger().info("Err003: Source not found. '"
                    + path + "' file could not found in the given path in the Auto-Update job named '"
                    + fileModal.getJobName() + "'."
            );
            throw new SomethingWentWrong("Err003: Source not found.\n\n'"
                    + path + "' file could not found in the given path in the Auto-Update job named '"
                    + fileModal.getJobName() + "'."
            );
        } catch (IOException ioException) {
            ioException.printStackTrace();
            this.getLogger().info("Err004: File could not open.\n\nGiven '"
                    + path + "' file could not open in the Auto-Update job named '"
                    + fileModal.getJobName() + "'.  File could be corrupt or damaged."
            );
            throw new SomethingWentWrong("Err004: File could not open.\n\nGiven '"
                    + path + "' file could not open in the Auto-Update job named '"
                    + fileModal.getJobName() + "'.  File could be corrupt or damaged."
            );
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
            this.getLogger().info("Err012: Source exception.\n\nThere are duplicate columns in "
                    + fileModal.getPath() + " file specified in the Auto-Update job named '"
                    + fileModal.getJobName() + "'.\n" + illegalArgumentException.getMessage()
            );
            throw new SomethingWentWrong("Err012: Source exception.\n\nThere are duplicate columns in "
                    + fileModal.getPath() + " file specified in the Auto-Update job named '"
                    + fileModal.getJobName() + "'.\n" + illegalArgumentException.getMessage()
            );
        } finally {
            try {
                wb.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
                this.getLogger().info("An error occurred while closing the '"
                        + path + "' file specified in the Auto-Update job named '"
                        + fileModal.getJobName() + "'."
                );
            }
        }
        return header;
    }

    /**
     * Extracts and formats data from an Excel file (XLSX) based on file modal properties, source properties, and header list.
     *
     * @param fileModal        The file modal containing metadata and configuration for the Excel file.
     * @param path             The file path of the Excel file to extract data from.
     * @param sourceProperties The properties of the source data used for extraction.
     * @param fileHeaderList   The list of headers from the Excel file.
     * @return The formatted content of the Excel file.
     * @throws SomethingWentWrong If an error occurs during data extraction or processing.
     */
    private String getFileContentForXLSX(FileModal fileModal, String path, SourceProperties sourceProperties, List<String> fileHeaderList) throws SomethingWentWrong {
        StringBuilder fileContent = new StringBuilder();
        XSSFWorkbook wb = new XSSFWorkbook();
        try (FileInputStream inputStream = new FileInputStream(path)) {
            wb = new XSSFWorkbook(inputStream);
            XSSFSheet sheet;
            if (!StringUtils.isEmpty(fileModal.getSheetName())) {
                sheet = wb.getSheet(fileModal.getSheetName());
                if (sheet == null) {
                    this.getLogger().error("Err024: Sheet named '" + fileModal.getSheetName() + "' not found in " + fileModal.getPath());
                    throw new SomethingWentWrong("Err024: Sheet named '" + fileModal.getSheetName() + "' not found in " + fileModal.getPath());
                }
            } else {
                sheet = wb.getSheetAt(0);
            }
            // The iterator yields only rows that exist in the sheet, so the skip count below
            // matches row indices only when no row above the data is missing.
            Iterator<Row> rowIterator = sheet.rowIterator();

            int headerIndex = getHeaderIndexForExcel(sheet);
            Map<String, String> headers = regexUtility.getHeaders(sourceProperties.getMatchJson());

            // Data lines below iterate the same keySet, so values line up with this header line.
            headers.keySet().forEach(header -> fileContent.append(header).append(";"));
            // remove last ";" and change with "\n"
            fileContent.setLength(fileContent.length() - 1);
            fileContent.append("\n");
            // This returns the number of extra header rows below the detected header row.
            int longestMultiColumnLineCount = checkIfHeadersHasMultipleLines(sheet, headerIndex);
            // With the header at index 0 and no merged cells, one row is skipped. For a header at
            // index k > 0 only k plus the extra rows are skipped, so the last header row reaches
            // the loop below. It is dropped there by the repeated-header check when its first cell
            // is a string equal to a header.
            if (headerIndex == 0) headerIndex = 1;
            for (int i = 0; i < headerIndex + longestMultiColumnLineCount; i++) {
                rowIterator.next();
            }
            String ifCondition = null;
            String conditionColumn = null;
            // The filter is used only when it contains both '<' and '>'. The text between the
            // first '<' and the first '>' names the column, e.g. "<Status>" gives "Status".
            if (Objects.nonNull(sourceProperties.getSourceFilter())) {
                if (Boolean.FALSE.equals("".equals(sourceProperties.getSourceFilter().trim()))) {
                    if (sourceProperties.getSourceFilter().trim().contains("<") && sourceProperties.getSourceFilter().trim().contains(">")) {
                        ifCondition = sourceProperties.getSourceFilter().trim();
                        conditionColumn = ifCondition.substring(ifCondition.indexOf("<") + 1, ifCondition.indexOf(">"));
                    }
                }
            }
            Integer rowCounter = 0;

            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                // if check used to ignore repetitive headers
                // the cell type check also used for multicolumn excel headers check,
                // when we check the second column the second column cell type will be blank. In this situation control does not break anything.
                if (!Objects.isNull(row.getCell(0))) {
                    // Rows with no first cell are dropped entirely.
                    if (!(row.getCell(0).getCellType().equals(CellType.STRING) && fileHeaderList.contains(row.getCell(0).getStringCellValue()))) {
                        if (Objects.nonNull(ifCondition)) {
                            DataFormatter formatter = new DataFormatter();
                            // The filter column must appear in the file header. Otherwise getCell
                            // receives -1 and extraction ends in Err009.
                            if (Boolean.FALSE.equals(regexUtility.checkFilterConditions(ifCondition, formatter.formatCellValue(row.getCell(fileHeaderList.indexOf(conditionColumn)))))) {
                                continue;
                            }
                        }
                        Iterator<String> it = headers.keySet().iterator();
                        while (it.hasNext()) {
                            String header = it.next();
                            String regexRules = headers.get(header);
                            String trueCondition;
                            String falseCondition = null;
                            String condition;
                            String cellInfo;
                            // A target column whose name contains "DATE" is handled as a date.
                            Boolean isColumnDate = header.contains("DATE");
                            // Rules have the form "COND THEN A ELSE B", and 6 is the length of "
                            // THEN " and " ELSE ". "X THEN Y ELSE Z" gives condition "X", true
                            // part "Y" and false part "Z". A THEN without ELSE leaves the cell
                            // empty when the condition fails.
                            if (regexRules.contains(" THEN ")) {
                                condition = regexRules.substring(0, regexRules.indexOf(" THEN "));
                                if (regexRules.contains(" ELSE ")) {
                                    trueCondition = regexRules.substring(regexRules.indexOf(" THEN ") + 6, regexRules.indexOf(" ELSE "));
                                    falseCondition = regexRules.substring(regexRules.indexOf(" ELSE ") + 6);
                                } else {
                                    trueCondition = regexRules.substring(regexRules.indexOf(" THEN ") + 6);
                                }
                                if (regexUtility.checkColumnConditions(condition, fileHeaderList, sheet, row, isColumnDate)) {
                                    cellInfo = regexUtility.applyRegexRules(trueCondition, fileHeaderList, sheet, row, isColumnDate);
                                } else if (Objects.nonNull(falseCondition)) {
                                    cellInfo = regexUtility.applyRegexRules(falseCondition, fileHeaderList, sheet, row, isColumnDate);
                                } else {
                                    cellInfo = "";
                                }
                            } else {
                                cellInfo = regexUtility.applyRegexRules(regexRules, fileHeaderList, sheet, row, isColumnDate);
                            }
                            // For job types 8 and 9 every '?' in a value becomes U+0130.
                            if ((fileModal.getJobType().equals("8") || fileModal.getJobType().equals("9")) && cellInfo != null) {
                                cellInfo = cellInfo.replace("?", "\u0130");
                            }
                            // Values are not quoted, so a ';' inside a value shifts the following
                            // columns.
                            fileContent.append(cellInfo).append(";");
                        }
                        // remove last ";" and change with "\n"
                        fileContent.setLength(fileContent.length() - 1);
                        fileContent.append("\n");
                        rowCounter++;
                    }
                }
            }
            // The limit is a factor, or a percentage when written with '%'. With "0.8" or "80%" and
            // lastRowCount 100, fewer than 80 rows fail in source mode 3.
            Float controlLimit = ColumnCheckUtility.getControlLimitFactor(fileModal.getControlLimit());
            if (sourceProperties.getLastRowCount() * controlLimit > rowCounter
                    && sourceProperties.getSourceMode() == 3) {
                this.getLogger().info("Err017: Very few records." +
                        "\n\nThere are very few records in the '" +
                        path + "' specified in the Auto-Update job named '" + fileModal.getJobName() +
                        "'. The source may be corrupted. " +
                        "Please check the source or lower the control limit for this source.");
                throw new SomethingWentWrong("Err017: Very few records.\n\n" +
                        "There are very few records in the '" +
                        path + "' specified in the Auto-Update job named '" + fileModal.getJobName() + "'. " +
                        "The source may be corrupted. Please check the source or lower the control limit for this source."
                );
            }
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
            this.getLogger().info("Err003: Source not found. '"
                    + path + "' file could not found in the given path in the Auto-Update job named '" + fileModal.getJobName() + "'.");
            throw new SomethingWentWrong("Err003: Source not found.\n\n'"
                    + path + "' file could not found in the given path in the Auto-Update job named '" + fileModal.getJobName() + "'.");
        } catch (IOException ioException) {
            ioException.printStackTrace();
            this.getLogger().info("Err004: File could not open.\n\nGiven '"
                    + path + "' file could not open in the Auto-Update job named '"
                    + fileModal.getJobName() + "'.  File could be corrupt or damaged."
            );
            throw new SomethingWentWrong("Err004: File could not open.\n\nGiven '"
                    + path + "' file could not open in the Auto-Update job named '"
                    + fileModal.getJobName() + "'.  File could be corrupt or damaged."
            );
        } catch (SomethingWentWrong somethingWentWrong) {
            somethingWentWrong.printStackTrace();
            throw somethingWentWrong;
        } catch (Exception exception) {
            exception.printStackTrace();
            this.getLogger().info("Err009: Unknown error.\n\n" +
                    "An error occurred while extracting the '" +
                    path + "' file as xlsx specified in the Auto-Update job named '" +
                    fileModal.getJobName() + "'. Contact support staff."
            );
            throw new SomethingWentWrong("Err009: Unknown error.\n\n" +
                    "An error occurred while extracting the '" + path + "' file as xlsx specified in the Auto-Update job named '" + fileModal.getJobName() + "'. Contact support staff."
            );
        } finally {
            try {
                if (Objects.nonNull(wb)) {
                    wb.close();
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
                this.getLogger().info("An error occurred while closing '" + path +
                        "' file specified in the Auto-Update job named '" + fileModal.getJobName() + "'.");
            }
        }
        return fileContent.toString();
    }

    /**
     * Checks if the given Excel sheet contains multiple lines of headers.
     *
     * @param sheet     The Excel sheet where headers are located.
     * @param rowNumber The header row; the row after it is checked for merged regions.
     * @return The number of extra rows spanned by merged header cells, or 0 if the next row does not exist.
     */
    public int checkIfHeadersHasMultipleLines(Sheet sheet, int rowNumber) {
        // The row after the header is checked. If the header cells are merged over rows k and k+1,
        // the span is 2 and 1 is returned; with no merges 0 is returned. A missing next row
        // returns 0 too, as the row iterator skips it anyway.
        rowNumber++;
        Row row = sheet.getRow(rowNumber);

        if (row == null) {
            return 0;
        }

        int maxRowSpan = 1;
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();

        for (Cell cell : row) {
            for (CellRangeAddress mergedRegion : mergedRegions) {
                if (mergedRegion.isInRange(rowNumber, cell.getColumnIndex())) {
                    int firstRow = mergedRegion.getFirstRow();
                    int lastRow = mergedRegion.getLastRow();

                    int rowSpan = lastRow - firstRow + 1;
                    maxRowSpan = Math.max(maxRowSpan, rowSpan);

                    // Only the first region containing the cell counts.
                    break;
                }
            }
        }
        return maxRowSpan - 1;
    }


    /**
     * Extracts data from a CSV file based on the provided file modal and source properties.
     *
     * @param fileModal        The file modal containing metadata and configuration for the CSV file.
     * @param path             The file path of the CSV file to extract data from.
     * @param lastRowCount     The row count used for the control limit check.
     * @param sourceProperties The properties of the source data used for extraction.
     * @return The extracted data from the CSV file as a string.
     * @throws SomethingWentWrong If an error occurs during data extraction or processing.
     */
    private String getFileContentForCSV(FileModal fileModal, String path, Long lastRowCount, SourceProperties sourceProperties) throws SomethingWentWrong {
        StringBuilder fileContent = new StringBuilder();
        // newFormat(';') has no quote character, so quotes stay in values and a ';' inside quotes
        // still splits the field. All records are loaded into memory.
        try (CSVParser parser = new CSVParser(new InputStreamReader(new FileInputStream(path), "UTF-8"), CSVFormat.newFormat(';'))) {
            Map<String, String> headers = regexUtility.getHeaders(sourceProperties.getMatchJson());
            List<CSVRecord> list = parser.getRecords();
            int headerIndex = getHeaderIndexForCsv(list);
            List headersListRegex = new ArrayList();
            headersListRegex.addAll(headers.keySet());
            List headersListFile = new ArrayList<>();

            Map<String, Integer> headerIndexList = new LinkedHashMap<>();
            for (int j = 0; j < list.get(headerIndex).size(); j++) {
                String column = list.get(headerIndex).get(j).trim();
                headersListFile.add(column);
                // Every file column gets its index, in file order, so conditional and composite
                // rules and the filter can read columns that no rule maps on its own. A repeated
                // column name keeps its last index.
                headerIndexList.put(column, j);
            }

            headers.keySet().forEach(header -> fileContent.append(header).append(";"));
            // remove last ";" and change with "\n"
            fileContent.setLength(fileContent.length() - 1);
            fileContent.append("\n");

            String ifCondition = null;
            String conditionColumn = null;
            Integer conditionHeaderIndex = null;
            if (Objects.nonNull(sourceProperties.getSourceFilter())) {
                if (Boolean.FALSE.equals("".equals(sourceProperties.getSourceFilter().trim()))) {
                    if (sourceProperties.getSourceFilter().trim().contains("<") && sourceProperties.getSourceFilter().trim().contains(">")) {
                        ifCondition = sourceProperties.getSourceFilter().trim();
                        conditionColumn = ifCondition.substring(ifCondition.indexOf("<") + 1, ifCondition.indexOf(">"));
                        conditionHeaderIndex = headersListFile.indexOf(conditionColumn);
                    }
                }
            }

            Integer rowCounter = 0;
            // Rows above the detected header row are ignored.
            for (int i = getHeaderIndexForCsv(list) + 1; i < list.size(); i++) {
                Iterator<String> it = headers.keySet().iterator();
                // j advances only after a value is written, and the row ends once every mapping
                // key has a value.
                for (int j = 0; j < headersListRegex.size(); ) {
                    String header = it.next();
                    String regexRules = headers.get(header);
                    // The filter applies only when the filter column is registered in
                    // headerIndexList at the same position as in the file header. If the column is
                    // missing from the file, or repeated in it, every row is kept.
                    if (Objects.nonNull(ifCondition) && conditionHeaderIndex.equals(headerIndexList.get(conditionColumn)) && Boolean.FALSE.equals(regexUtility.checkFilterConditions(ifCondition, list.get(i).get(headerIndexList.get(conditionColumn))))) {
                        // discard the partially written row
                        fileContent.delete(fileContent.lastIndexOf("\n"), fileContent.length());
                        fileContent.append("\n");
                        break;
                    }
                    String trueCondition;
                    String falseCondition = null;
                    String condition;
                    String cellInfo;

                    if (regexRules.contains(" THEN ")) {
                        condition = regexRules.substring(0, regexRules.indexOf(" THEN "));
                        if (regexRules.contains(" ELSE ")) {
                            trueCondition = regexRules.substring(regexRules.indexOf(" THEN ") + 6, regexRules.indexOf(" ELSE "));
                            falseCondition = regexRules.substring(regexRules.indexOf(" ELSE ") + 6);
                        } else {
                            trueCondition = regexRules.substring(regexRules.indexOf(" THEN ") + 6);
                        }
                        if (regexUtility.checkColumnConditionsForCSV(condition, list.get(i), headerIndexList)) {
                            cellInfo = regexUtility.applyRegexRulesForCSV(trueCondition, list.get(i), headerIndexList);
                        } else if (Objects.nonNull(falseCondition)) {
                            cellInfo = regexUtility.applyRegexRulesForCSV(falseCondition, list.get(i), headerIndexList);
                        } else {
                            cellInfo = "";
                        }
                    } else {
                        cellInfo = regexUtility.applyRegexRulesForCSV(regexRules, list.get(i), headerIndexList);
                    }
                    fileContent.append(cellInfo).append(";");
                    j++;
                    if (j == headersListRegex.size()) {
                        // remove last ";" and change with "\n"
                        fileContent.setLength(fileContent.length() - 1);
                        fileContent.append("\n");
                        // Only fully written rows count toward the control limit.
                        rowCounter++;
                    }
                }
            }
            Float controlLimit = ColumnCheckUtility.getControlLimitFactor(fileModal.getControlLimit());
            // Same check as for Excel: with limit "0.8" and lastRowCount 100, fewer than 80 rows
            // fail in source mode 3.
            if (lastRowCount * controlLimit > rowCounter
                    && sourceProperties.getSourceMode() == 3) {
                this.getLogger().info("Err017: Very few records." +
                        "\n\nThere are very few records in the '" +
                        path + "' file specified in the Auto-Update job named '" + fileModal.getJobName() +
                        "'. The source may be corrupted. " +
                        "Please check the source or lower the control limit for this source.");
                throw new SomethingWentWrong("Err017: Very few records.\n\n" +
                        "There are very few records in the '" +
                        path + "' file specified in the Auto-Update job named '" + fileModal.getJobName() + "'. " +
                        "The source may be corrupted. Please check the source or lower the control limit for this source."
                );
            }
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
            this.getLogger().info("Err003: Source not found. '"
                    + path + "' file could not found in the given path in the Auto-Update job named '" + fileModal.getJobName() + "'.");
            throw new SomethingWentWrong("Err003: Source not found.\n\n'"
                    + path + "' file could not found in the given path in the Auto-Update job named '" + fileModal.getJobName() + "'.");
        } catch (IOException ioException) {
            ioException.printStackTrace();
            this.getLogger().info("Err004: File could not open.\n\nGiven '"
                    + path + "' file could not open in the Auto-Update job named '"
                    + fileModal.getJobName() + "'.  File could be corrupt or damaged."
            );
            throw new SomethingWentWrong("Err004: File could not open.\n\nGiven '"
                    + path + "' file could not open in the Auto-Update job named '"
                    + fileModal.getJobName() + "'.  File could be corrupt or damaged."
            );
        }
        return fileContent.toString();
    }

    /**
     * Retrieves the header list from a CSV file and performs duplicate checking.
     *
     * @param fileModal     The file modal containing metadata.
     * @param path          The file path of the CSV file.
     * @param dbColumnNames The list of column names from the database.
     * @return A list containing the headers extracted from the CSV file.
     * @throws SomethingWentWrong If an error occurs during the extraction process.
     */
    private List<String> getHeaderListFromCSVFile(FileModal fileModal, String path, List<String> dbColumnNames) throws SomethingWentWrong {
        List<String> headers = new ArrayList<>();
        try (CSVParser parser = new CSVParser(new InputStreamReader(new FileInputStream(path), "UTF-8"), CSVFormat.newFormat(';'))) {
            List<CSVRecord> list = parser.getRecords();
            // Header values are kept untrimmed here, while the content reader trims them.
            CSVRecord record = list.get(getHeaderIndexForCsv(list));
            for (int i = 0; i < record.size(); i++) {
                headers.add(record.get(i));
            }
            checkForDuplicates(headers, dbColumnNames);

        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
            this.getLogger().info("Err003: Source not found. '"
                    + path + "' file could not found in the given path in the Auto-Update job named '" + fileModal.getJobName() + "'.");
            throw new SomethingWentWrong("Err003: Source not found.\n\n'"
                    + path + "' file could not found in the given path in the Auto-Update job named '" + fileModal.getJobName() + "'.");
        } catch (IOException ioException) {
            ioException.printStackTrace();
            this.getLogger().info("Err004: File could not open.\n\nGiven '"
                    + path + "' file could not open in the Auto-Update job named '"
                    + fileModal.getJobName() + "'.  File could be corrupt or damaged."
            );
            throw new SomethingWentWrong("Err004: File could not open.\n\nGiven '"
                    + path + "' file could not open in the Auto-Update job named '"
                    + fileModal.getJobName() + "'.  File could be corrupt or damaged."
            );
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
            this.getLogger().info("Err012: Source exception.\n\nThere are duplicate columns in "
                    + fileModal.getPath() + " file specified in the Auto-Update job named '"
                    + fileModal.getJobName() + "'."
            );
            throw new SomethingWentWrong("Err012: Source exception.\n\nThere are duplicate columns in "
                    + fileModal.getPath() + " file specified in the Auto-Update job named '"
                    + fileModal.getJobName() + "'."
            );
        }
        return headers;
    }

    /**
     * Checks for duplicates in the list of headers and throws an exception if duplicates are found.
     *
     * @param headers       The list of headers from the file.
     * @param dbColumnNames The list of column names from the database.
     */
    private void checkForDuplicates(List<String> headers, List<String> dbColumnNames) {
        // Names are trimmed and compared case-sensitively. ["A", "A ", "B"] with database columns
        // ["A"] throws for "A", and callers report this as Err012.
        List<String> duplicateHeaders = headers.stream()
                .map(String::trim)
                .collect(Collectors.groupingBy(header -> header, Collectors.counting()))
                .entrySet().stream()
                .filter(entry -> entry.getValue() > 1)
                .map(Map.Entry::getKey)
                .toList();

        List<String> duplicatesInDbColumns = duplicateHeaders.stream()
                .filter(dbColumnNames::contains)
                .toList();

        if (!duplicatesInDbColumns.isEmpty()) {
            throw new IllegalArgumentException("Duplicate headers found in db columns: " + String.join(", ", duplicatesInDbColumns));
        }
    }


    /**
     * Finds the index of the row that is likely to be the header in an Excel sheet.
     *
     * @param sheet The Excel sheet to be analyzed.
     * @return The index of the row that is likely to be the header.
     */
    public int getHeaderIndexForExcel(Sheet sheet) {
        // Only the first min(10, lastRowNum) rows are scanned, so the last row is never a
        // candidate and a one-row sheet returns 0. The first row with strictly more cells whose
        // last cell is present and not blank wins, and ties keep the earlier row.
        int index = 0;
        int maxCount = 0;
        int n = Math.min(10, sheet.getLastRowNum());
        try {
            for (int i = 0; i < n; i++) {
                if (sheet.getRow(i) != null &&
                        sheet.getRow(i).getLastCellNum() > maxCount
                        && sheet.getRow(i).getCell(sheet.getRow(i).getLastCellNum() - 1) != null
                        && sheet.getRow(i).getCell(sheet.getRow(i).getLastCellNum() - 1).getCellType() != CellType.BLANK) {
                    maxCount = sheet.getRow(i).getLastCellNum();
                    index = i;
                }
            }
        } catch (Exception exception) {
            // On an exception the best index found so far is returned.
            exception.printStackTrace();
        }
        return index;
    }

    /**
     * Finds the index of the row that is likely to be the header in a CSV file.
     *
     * @param list The list of CSV records to be analyzed.
     * @return The index of the row that is likely to be the header.
     */
    public int getHeaderIndexForCsv(List<CSVRecord> list) {
        // The first record with the most fields among the first 10 wins, ties keep the earlier
        // record, and an empty list gives 0.
        int index = 0;
        int maxCount = 0;
        int n = Math.min(10, list.size());
        for (int i = 0; i < n; i++) {
            if (list.get(i) != null &&
                    list.get(i).size() > maxCount) {
                maxCount = list.get(i).size();
                index = i;
            }
        }
        return index;
    }

    /**
     * Dependencies are supplied by Spring through this constructor.
     */
    public FileSource(final FileUtility fileUtility, final RegexUtility regexUtility, final ColumnCheckUtility columnCheckUtility, final StringFormatAndMatcher stringFormatAndMatcher) {
        this.fileUtility = fileUtility;
        this.regexUtility = regexUtility;
        this.columnCheckUtility = columnCheckUtility;
        this.stringFormatAndMatcher = stringFormatAndMatcher;
    }
}

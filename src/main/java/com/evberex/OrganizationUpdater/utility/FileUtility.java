/*
 * Manages files under the working directory. It loads property bundles, writes raw-data CSV text
 * and Base64-decoded zip content into the "Uploaded Files" folder, reads text files, and at bean
 * startup prepares the "Uploaded Files" and "Processed Files" folders. File names are built from a
 * prefix, the job name, a source-type tag, a timestamp to the second and an optional counter. The
 * separator is "\" when os.name contains "win" and "/" otherwise. The write methods rely on the
 * startup methods to create the folders, since they create no directories themselves.
 */
package com.evberex.OrganizationUpdater.utility;

import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;
import com.evberex.OrganizationUpdater.model.SendFileModal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Service;

@Service
public class FileUtility implements LoggerSupport {
    /**
     * Returns null when the file cannot be opened or read, so callers have to check the result.
     */
    public ResourceBundle getResourceFile(String path){
        try(FileInputStream fis = new FileInputStream(path)){
            return new PropertyResourceBundle(fis);
        } catch (IOException ioException){
            ioException.printStackTrace();
            getLogger().info(ioException.getLocalizedMessage(),ioException);
            return null;
        }
    }

    public String writeRawdataFile(String realFileName, Integer jobCount, String jobName, String sourceType, String fileContent) throws SomethingWentWrong {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
        String creationTime = LocalDateTime.now().format(formatter);
        // A count of 0 adds nothing and 2 adds "(2)"; a null count throws on unboxing.
        String counter = jobCount == 0 ? "" : "("+jobCount+")";
        // A non-empty original name gets Turkish letters replaced and an underscore appended. So
        // "Çalışan" with job "Sync" and type "2" gives "Calisan_rawdata_Sync_LDAP_", followed by
        // the timestamp, the counter and ".csv".
        if(Boolean.FALSE.equals(realFileName.isEmpty()) || realFileName.length() > 0){
            realFileName = formatFileName(realFileName)+"_";
        }
        String fileName;
        String path;
        String osName = System.getProperty("os.name");
        if(osName.toLowerCase().contains("win")){
            fileName = "\\"+realFileName+ "rawdata_"+jobName+getSourceTypeString(sourceType)+creationTime + counter + ".csv";
            // The returned name keeps its leading separator and is appended directly to the folder
            // path. A file with the same name, for example from the same second and counter, is
            // overwritten.
            path = System.getProperty("user.dir") + "\\Uploaded Files" +fileName;
        } else {
            fileName = "/"+realFileName+ "rawdata_"+jobName+getSourceTypeString(sourceType)+creationTime + counter + ".csv";
            path = System.getProperty("user.dir") + "/Uploaded Files"+fileName;
        }
        try {
            writeToFile(path, fileContent);
            return fileName;
        } catch (IOException ioException) {
            ioException.printStackTrace();
            getLogger().info(ioException.getLocalizedMessage(), ioException);
            throw new SomethingWentWrong("Err014: Could not create folder."+"\n\nSomething went wrong while creating the "+fileName+" file.");
        }
    }

    public void writeToFile(String path, String fileContent) throws IOException {
        File file = new File(path);
        getLogger().info("New " + file.getName() + " created successfully.");
        // FileOutputStream creates or truncates the file and throws if the folder is missing; the
        // text is written as UTF-8.
        OutputStream os = new FileOutputStream(path);
        PrintWriter w = new PrintWriter(new OutputStreamWriter(os,"UTF-8"));
        w.print(fileContent);
        w.flush();
        w.close();
        os.close();
        // PrintWriter keeps its write errors to itself until asked.
        if (w.checkError()) {
            throw new IOException("Could not write " + path);
        }
    }

    public String getTxtFileContent(Path path) throws IOException {
        // Files.readString decodes UTF-8 and throws an IOException on malformed input.
        return Files.readString(path);
    }

    public String createExcelFromHttpResponse(SendFileModal modal, String fileContent) throws SomethingWentWrong {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
        String creationTime = LocalDateTime.now().format(formatter);
        // Uses the same naming rule as writeRawdataFile, with a "processed_" prefix, ".zip" and no
        // original-name part.
        String counter = modal.getProcessedFileCounter() == 0 ? "" : "("+modal.getProcessedFileCounter().toString()+")";
        String fileName;
        String path;
        String osName = System.getProperty("os.name");
        if(osName.toLowerCase().contains("win")){
            fileName = "\\processed_"+modal.getJobName()+getSourceTypeString(modal.getSourceType())+creationTime + counter + ".zip";
            path = System.getProperty("user.dir") + "\\Uploaded Files" +fileName;
        }else{
            fileName = "/processed_"+modal.getJobName()+getSourceTypeString(modal.getSourceType())+creationTime+ counter + ".zip";
            path = System.getProperty("user.dir") + "/Uploaded Files" +fileName;
        }
        // Invalid Base64 throws IllegalArgumentException before any file is opened. A write error
        // is Err014, as for the raw-data file.
        byte[] decodedBytes = Base64.getDecoder().decode(fileContent);
        // Both catches give Err014. FileNotFoundException, raised for a missing folder or a file
        // that cannot be opened, must stay above IOException.
        try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
            fileOutputStream.write(decodedBytes);
        } catch (FileNotFoundException fileNotFoundException){
            fileNotFoundException.printStackTrace();
            throw new SomethingWentWrong("Err014: Could not create folder."+"\n\nSomething went wrong while creating the "+fileName+" file.");
        } catch (IOException ioException){
            ioException.printStackTrace();
            throw new SomethingWentWrong("Err014: Could not create folder."+"\n\nSomething went wrong while creating the "+fileName+" file.");
        }
        return fileName;
    }

    /**
     * At startup an existing "archive" folder is renamed to "Uploaded Files". Files.move throws if
     * that target already exists, and the IOException fails bean creation. Without "archive",
     * "Uploaded Files" is created if missing, as a single level under user.dir.
     */
    @PostConstruct
    public void createArchiveFolder() throws IOException {
        Path path;
        String osName = System.getProperty("os.name");
     if(osName.toLowerCase().contains("win")){
            path = Paths.get(System.getProperty("user.dir"), "\\archive");
         } else{
            path = Paths.get(System.getProperty("user.dir"), "/archive");
         }
        File file = path.toFile();
        if (Boolean.TRUE.equals(file.exists())) {
            Files.move(path, path.resolveSibling("Uploaded Files"));
            file.delete();
         }else {
            if(osName.toLowerCase().contains("win")){
                path = Paths.get(System.getProperty("user.dir"), "\\Uploaded Files");
            } else{
                path = Paths.get(System.getProperty("user.dir"), "/Uploaded Files");
            }
            file = path.toFile();
            if (Boolean.FALSE.equals(file.exists())) {
                file.mkdir();
         }
       }
    }

    /**
     * Creates the "Processed Files" folder at startup if it is missing; a failed mkdir is not
     * reported.
     */
    @PostConstruct
    public void createProcessedFolder(){
        String path;
        String osName = System.getProperty("os.name");
        if(osName.toLowerCase().contains("win")){
            path = System.getProperty("user.dir") + "\\Processed Files";
        } else{
            path =  System.getProperty("user.dir") + "/Processed Files";
        }
        File file = new File(path);
        if (Boolean.FALSE.equals(file.exists())) {
            file.mkdir();
        }
    }

    private String getSourceTypeString(String sourceType){
        // Unknown codes fall back to "_FILE_", the same as "1"; a null code throws
        // NullPointerException in the switch.
        switch (sourceType){
            case "1" : return "_FILE_";
            case "2" : return "_LDAP_";
            case "3" : return "_CUCM_";
            case "4" : return "_GrandStream_";
            case "5" : return "_MsSQL_";
            case "6" : return "_MySQL_";
            case "7" : return "_3CX_";
            default : return "_FILE_";
        }
    }
    private String formatFileName(String fileName){
        // Keeps letter case, unlike ColumnCheckUtility.turkishCharacterToEnglishLowerCase. The
        // patterns hold no regex metacharacters, so replaceAll acts as a plain replace.
        return fileName.replaceAll("ğ", "g")
                .replaceAll("ü", "u")
                .replaceAll("ö", "o")
                .replaceAll("ç", "c")
                .replaceAll("ı", "i")
                .replaceAll("ş", "s")
                .replaceAll("Ğ", "G")
                .replaceAll("Ü", "U")
                .replaceAll("Ö", "O")
                .replaceAll("Ç", "C")
                .replaceAll("İ", "I")
                .replaceAll("Ş", "S");
    }
}

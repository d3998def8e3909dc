/*
 * Computes a SHA-256 checksum of a file for an upload. The whole file is read into memory, hashed,
 * and returned as lower-case hex. A read failure is logged and rethrown as Err008 that names the
 * file.
 */
package com.evberex.OrganizationUpdater.utility;

import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

import org.springframework.stereotype.Service;

@Service
public class CsvChecksumUtil implements LoggerSupport {
    /**
     * Returns the 64-character lowercase hex SHA-256 of the file's bytes.
     */
    public String sha256(File file) throws SomethingWentWrong {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // printHexBinary gives upper-case hex, so the result is lower-cased, for example AB12
            // becomes ab12.
            return DatatypeConverter.printHexBinary(md.digest(Files.readAllBytes(file.toPath()))).toLowerCase();
        } catch (IOException | NoSuchAlgorithmException exception) {
            getLogger().info("Err008: Could not upload file. The checksum of " + file.getName() + " could not be computed.", exception);
            throw new SomethingWentWrong("Err008: Could not upload file.\n\nThe checksum of " + file.getName() + " could not be computed.\n" + exception.getLocalizedMessage());
        }
    }
}

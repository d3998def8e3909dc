/*
 * Produces a lower-case hex MD5 digest of a string.
 */
package com.evberex.OrganizationUpdater.utility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

import org.springframework.stereotype.Service;

@Service
public class HashUtility implements LoggerSupport {
    public String hashTheGivenContentMD5(String content) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            // Bytes come from the platform default charset, and the digest prints as 32 lower-case
            // hex characters. Null is returned only if MD5 is unavailable, which every Java
            // platform is required to provide.
            md.update(content.getBytes());
            return DatatypeConverter.printHexBinary(md.digest()).toLowerCase();
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            noSuchAlgorithmException.printStackTrace();
            getLogger().info("An error occurred while hashing the content.", noSuchAlgorithmException);
        }
        return null;
    }
}

/*
 * Turns values into forms for sending elsewhere. doRSAEncryption encrypts text with RSA-OAEP under
 * the embedded public key, through the Bouncy Castle provider registered in the static block, and
 * returns Base64. encryptIP rewrites each part of an IP address as three random letters followed
 * by five times the part's value.
 */
package com.evberex.OrganizationUpdater.utility;

import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.RandomStringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.stereotype.Service;

@Service
public class EncryptionUtility implements LoggerSupport {
   private static final String RSA_HASHED_AND_PADDED = "RSA/NONE/OAEPWithSHA256AndMGF1Padding";
   /**
    * Pins both the OAEP digest and the MGF1 digest to SHA-256 with the default empty label; the
    * decrypting side must use the same parameters.
    */
   private static final OAEPParameterSpec OAEP_PARAMS = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT);
   private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxmCKYxewsv+xvDs7Ib3/gtOOJep+qHBQc3nng3cwwBtKBsZbWypOwQQLZjB2sncpa913/+V2NnIxDygv/HfkIkz9fmliwMG7TXnOW8g9xVztMu7ko86ooqxk9DKpElWdzdACLBDFXYQjjYgcdjrdWowKb1SdU0TlaagGjUpWXuFzHpv/+dKNhcMQA3VuQovuAfeothwehN6sd4f1c2imKsxt13Rz35n0v2OEvgBzKXAdmYpiMIBJkYRmAiuJKY4IFYZG3tVqK8vF6rRjIfxrgpX5X7IKDwx6jzX3swJUIixUR3lIzKVm1CG3FHR1Um0sn9AQuqAcRJYips5Mo6ARIwIDAQAB";

   static {
      // Registers the "BC" provider once when the class loads; the getInstance calls naming "BC"
      // depend on it.
      Security.addProvider(new BouncyCastleProvider());
   }
   private PublicKey getPublicKey() throws Exception {
      // The PEM header, footer and line breaks are stripped so that a full PEM block would also
      // decode. The remaining Base64 is read as an X.509 SubjectPublicKeyInfo.
      String publicKeyPEM = PUBLIC_KEY.replace("-----BEGIN PUBLIC KEY-----", "").replaceAll(System.lineSeparator(), "").replace("-----END PUBLIC KEY-----", "");
      byte[] encoded = Base64.decodeBase64(publicKeyPEM);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
      return keyFactory.generatePublic(keySpec);
   }

   public String doRSAEncryption(String plainText) throws Exception {
      Cipher cipher = Cipher.getInstance(RSA_HASHED_AND_PADDED, "BC");
      cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(), OAEP_PARAMS);
      // The key is parsed again on each call. Text becomes bytes in the platform default charset,
      // and input too long for one RSA block throws.
      return Base64.encodeBase64String(cipher.doFinal(plainText.getBytes()));
   }

   public String encryptIP(String value) throws SomethingWentWrong {
      try {
         String[] numbers;
         int radix = 10;
         // A "." means dotted IPv4 with decimal parts; otherwise the value is IPv6, split on ":"
         // into hex groups, without its "%" zone, and an empty group of "::" reads as 0.
         if(value.contains(".")){
            numbers = value.split("[.]");
         }else{
            numbers = value.replaceAll("%.*", "").split(":");
            radix = 16;
         }
         StringBuilder stringBuilder = new StringBuilder();
         for (String number : numbers) {
            stringBuilder.append(RandomStringUtils.random(3, 0,0, true,false,null, new SecureRandom())).append(Integer.valueOf(number.isEmpty() ? "0" : number, radix) * 5);
         }
         return stringBuilder.toString();
      } catch (Exception exception ){
         exception.printStackTrace();
         getLogger().info("Err013: Encryption Error. An error occurred while encrypting the ip address."+ exception.getLocalizedMessage());
         throw new SomethingWentWrong("Err013: Encryption Error."+"\n\nAn error occurred while encrypting the ip address."+exception.getLocalizedMessage());
      }
      }
}

/*
 * Sends this client's HTTP requests and reads the replies: requests to the update server, JSON
 * posts to a GrandStream endpoint, and SOAP calls to CUCM. Every request gets a new client from
 * getHttpClient, which uses the JVM default SSL context and a timeout taken either from the
 * properties or fixed at two minutes. Requests to the update server carry the client name, the
 * RSA-encrypted password from decryptClientPassword and an encrypted local IP as headers, set
 * either inline or through setHeaders. sentFileToServer drives an upload: it calls
 * sendCreatedUpdateFile, which zips the file and posts it as multipart, then reads the status code
 * and JSON body to log, export or throw SomethingWentWrong. Several methods log a failure and
 * return null instead of throwing, so callers must handle a null response.
 */
package com.evberex.OrganizationUpdater.utility;

import com.evberex.OrganizationUpdater.configuration.ProjectProperties;
import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;
import com.evberex.OrganizationUpdater.model.SendFileModal;
import com.evberex.OrganizationUpdater.model.dataSource.CUCMModal;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.iv.RandomIvGenerator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * A Spring bean whose four collaborators arrive through the constructor at the end of the class;
 * the fields hold only those collaborators, so every request builds its own client and headers.
 */
@Service
public class HttpUtility implements LoggerSupport {

    /**
     * Used only by sentFileToServer, to write the Excel file built from an "export" section of the
     * upload reply.
     */
    private FileUtility fileUtility;
    /**
     * Produces the SHA-256 checksum sent in the file_checksum header of an upload.
     */
    private CsvChecksumUtil csvChecksumUtil;
    /**
     * RSA-encrypts the decrypted client password and encrypts the local IP for the password and
     * client_id headers.
     */
    private EncryptionUtility encryptionService;
    /**
     * Supplies the ResourceBundle read for server_url, client_name, client_password and timeout on
     * each call.
     */
    private ProjectProperties projectProperties;


    /**
     * This method is for looking up the newest auto-updater version.
     */
    public CloseableHttpResponse sendUpdateVersionRequest() {

        ResourceBundle properties = projectProperties.getProperties();

        // Runs outside the try, so a missing key or a failed decryption propagates to the caller
        // instead of reaching the catch blocks below.
        String clientPassword = decryptClientPassword(properties);
        CloseableHttpResponse response = null;

        // Closing this client when the block ends does not close the response's connection,
        // because getHttpClient marks the connection manager as shared.
        try (CloseableHttpClient httpClient = getHttpClient(true)) {

            HttpPost httpPost = new HttpPost(properties.getString("server_url") + "/api/auto-update/version");

            // Resolved on every call; a host that cannot resolve its own name raises
            // UnknownHostException, which is caught below and leaves the response null.
            InetAddress ip = InetAddress.getLocalHost();
            httpPost.setHeader("Connection", "keep-alive");
            httpPost.setHeader("username", properties.getString("client_name"));
            httpPost.setHeader("password", encryptionService.doRSAEncryption(clientPassword));
            httpPost.setHeader("client_id", encryptionService.encryptIP(ip.getHostAddress()));

            List<NameValuePair> params = new ArrayList<>();
            // The reported version is a literal here, not a value read from the properties.
            params.add(new BasicNameValuePair("version", "v1.7.31"));
            params.add(new BasicNameValuePair("server_name", properties.getString("client_name")));
            // The form body is encoded as UTF-8 so that non-ASCII client names reach the server
            // unchanged.
            httpPost.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

            response = httpClient.execute(httpPost);

        } catch (UnknownHostException e) {
            e.printStackTrace();
            getLogger().info("Something went wrong getting the servers ip address.", e);
        } catch (HttpHostConnectException e) {
            getLogger().info("Something went wrong connecting to the given url while sending the update version request.");
        } catch (IOException e) {
            e.printStackTrace();
            getLogger().info("Something went wrong while sending sending the update version request.", e);
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().info("Something went wrong while sending the update version request. Cannot encrypt the password.", e);
        }
        return response;
    }

    /**
     * This method is for looking up updatable job list.
     */
    public CloseableHttpResponse httpGetJobList(String url, String connectionType) throws SomethingWentWrong {

        // Created outside the try, so a SomethingWentWrong from getHttpClient reaches the caller
        // directly.
        CloseableHttpClient httpClient = getHttpClient(true);
        HttpGet httpGet = new HttpGet(url);
        CloseableHttpResponse response;
        try{
            // setHeaders throws SomethingWentWrong, which none of these catches handles, so it
            // propagates after the finally block has closed the client.
            setHeaders(httpGet, "get", connectionType, "application/json;charset=UTF-8");
            response = httpClient.execute(httpGet);

        }catch (UnsupportedEncodingException  ex){
            getLogger().info("Something went wrong while encoding the job list json file.", ex);
            throw new SomethingWentWrong("Something went wrong while encoding the job list json file.");
        }catch (HttpHostConnectException ex){
            getLogger().info("Something went wrong while connecting to the server. Server might be down or address is wrong.", ex);
            throw new SomethingWentWrong("Something went wrong while connecting to the server. Server might be down or address is wrong.");
        }catch (IOException ex){
            getLogger().info("Something went wrong while sending the post request.", ex);
            throw new SomethingWentWrong("Something went wrong while sending the post request.");
        }finally {
            // The client is closed on every path. The returned response can still be read because
            // closing a client built with a shared connection manager does not shut that manager
            // down.
            try{
                httpClient.close();
            } catch (IOException ex) {
                getLogger().info("Something went wrong while closing the http connection.", ex);
            }
        }
        return  response;
    }


    /**
     * This method is for sending job status to server.
     */
    public CloseableHttpResponse sendIsSuccess( String uri, List<NameValuePair> params) throws SomethingWentWrong{

        // Uses the timeout from the properties; params are sent as a UTF-8 form body with the same
        // authentication headers as the job list request.
        CloseableHttpClient httpClient =  getHttpClient(true);
        HttpPut httpPut = new HttpPut(uri);
        CloseableHttpResponse response;

        try {
            // sending request to server
            httpPut.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
            // Sets the same five headers as the GET path, with a "put" method so setHeaders casts
            // the request to HttpPut.
            setHeaders(httpPut, "put", "keep-alive", "application/x-www-form-urlencoded");
            response = httpClient.execute(httpPut);

        } catch (IOException e) {
            getLogger().info("Something went wrong while sending job's status.", e);
            throw new SomethingWentWrong("Something went wrong while sending job's status.");
        } finally {
            try {
                httpClient.close();
            } catch (IOException ex) {
                getLogger().info("Something went wrong while closing the http connection.", ex);
            }
        }
        return response;
    }


    /**
     * This method is for sending grandstream requests to server.
     */
    public CloseableHttpResponse sendGrandStreamRequest(final String uri, String data) throws SomethingWentWrong {

        // No authentication headers are added for GrandStream; the JSON string is sent unchanged
        // as the body.
        HttpPost httpPost = new HttpPost(uri);

        CloseableHttpResponse response = null;

        try (CloseableHttpClient httpClient =  getHttpClient(true)) {

            HttpEntity entity = new StringEntity(data, ContentType.APPLICATION_JSON);

            httpPost.setEntity(entity);
            httpPost.setHeader("Content-Type", "application/json;charset=UTF-8");
            // "Connection: close" asks both sides to drop the connection after this single
            // exchange.
            httpPost.setHeader("Connection", "close");

            response = httpClient.execute(httpPost);

        }catch (HttpHostConnectException ex){
            getLogger().info("Something went wrong while connecting to the GrandStream.", ex);
            throw new SomethingWentWrong("Something went wrong while connecting to the GrandStream.");

        } catch (UnsupportedEncodingException ex) {
            getLogger().info("Something went wrong while encoding the json file for GrandStream.",  ex);
            throw new SomethingWentWrong("Something went wrong while encoding the json file for GrandStream.");

        } catch (IOException ex) {
            getLogger().info("Something went wrong while sending request to GrandStream.", ex);
            throw new SomethingWentWrong("Something went wrong while sending request to GrandStream.");
        }
        return response;
    }


    /**
     * This method is for sending error messages to server.
     */
    public CloseableHttpResponse sendErrorRequest(String subject, String message, Integer jobId) {
        // A null jobId throws NullPointerException at the job_id parameter; the final Exception
        // catch logs it under the encryption message and the method returns null.
        ResourceBundle properties = projectProperties.getProperties();

        String clientPassword = decryptClientPassword(properties);
        CloseableHttpResponse response = null;

        try (CloseableHttpClient httpClient = getHttpClient(true)) {

            // Error reports go to a fixed path under server_url and carry the same encrypted
            // credential headers as the other update server calls.
            HttpPost httpPost = new HttpPost(properties.getString("server_url") + "/api/auto-update/report-error/get");

            InetAddress ip = InetAddress.getLocalHost();
            httpPost.setHeader("Connection", "keep-alive");
            httpPost.setHeader("username", properties.getString("client_name"));
            httpPost.setHeader("password", encryptionService.doRSAEncryption(clientPassword));
            httpPost.setHeader("client_id", encryptionService.encryptIP(ip.getHostAddress()));

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("job_id", jobId.toString()));
            params.add(new BasicNameValuePair("username", properties.getString("client_name")));
            params.add(new BasicNameValuePair("subject", subject));
            params.add(new BasicNameValuePair("errormessage", message));

            httpPost.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

            response = httpClient.execute(httpPost);

        } catch (UnknownHostException e) {
            getLogger().info("Something went wrong getting the servers ip address.", e);
        } catch (HttpHostConnectException e) {
            getLogger().info("Something went wrong connecting to the given url while sending the error request.", e);
        } catch (UnsupportedEncodingException e) {
            getLogger().info("Something went wrong while sending the error request. Cannot encode file to JSON.", e);
        } catch (IOException e) {
            getLogger().info("Something went wrong while sending sending the error request.", e);
        } catch (Exception e) {
            getLogger().info("Something went wrong while sending the error request. Cannot encrypt the password.", e);
        }
        return response;
    }


    /**
     * This method is for sending soap requests to CUCM.
     */
    public CloseableHttpResponse sendSoapRequest(String requestBody, CUCMModal modal, String action) throws SomethingWentWrong {

        CloseableHttpResponse response = null;

        // Passing false keeps the fixed two-minute timeout, so the timeout property does not
        // affect CUCM calls.
        try (CloseableHttpClient httpClient = getHttpClient(false)) {

            HttpPost httpPost = new HttpPost(modal.getUrl());
            HttpEntity entity = new StringEntity(requestBody, ContentType.APPLICATION_SOAP_XML);

            String userCredentials = modal.getUserName() + ":" + modal.getPassword();
            // Basic auth is base64 of "user:password" in the platform default charset. For user
            // "a" and password "b", "a:b" encodes to "YTpi", giving the header "Basic YTpi".
            String basicAuth = "Basic " + new String(Base64.getEncoder().encode(userCredentials.getBytes()));

            // For a modal version v and an action a, the header reads "CUCM:DB ver=v a", so the
            // action name must not include the prefix.
            httpPost.setHeader("SOAPAction", "CUCM:DB ver=" + modal.getVersionNumber() + " " + action);
            httpPost.setHeader("Authorization", basicAuth);
            httpPost.setHeader("Connection", "keep-alive");
            httpPost.setHeader("Accept-Encoding", "gzip,deflate");
            // This explicit header is the one sent, because HttpClient adds the entity's content
            // type only when the request has no Content-Type header.
            httpPost.setHeader("Content-Type", "text/xml");
            httpPost.setEntity(entity);

            response = httpClient.execute(httpPost);

        } catch (UnknownHostException e) {
            getLogger().info("Something went wrong getting the servers ip address.", e);
        } catch (HttpHostConnectException e) {
            getLogger().info("Something went wrong connecting to the given cisco url while sending the error request.", e);
        } catch (UnsupportedEncodingException e) {
            getLogger().info("Something went wrong while sending the soap request. Cannot encode file to JSON.", e);
        } catch (SomethingWentWrong e) {
            throw e;
        } catch (Exception e) {
            getLogger().info("Something went wrong while sending the soap request. ", e);
        }
        return response;
    }


    /**
     * Sends the created file to server.
     *
     * @return response
     * @throws SomethingWentWrong .
     */
    public CloseableHttpResponse sendCreatedUpdateFile(File file, SendFileModal modal) throws SomethingWentWrong {

        ResourceBundle properties = projectProperties.getProperties();

        // Decryption runs before the try, so its failures reach the caller unwrapped.
        String clientPassword = decryptClientPassword(properties);
        HttpPost httpPost = new HttpPost(properties.getString("server_url") + "/api/auto-update/import/control");
        CloseableHttpResponse response = null;
        // The checksum covers the original file, not the zip built below.
        String checksum = csvChecksumUtil.sha256(file);

        try (CloseableHttpClient httpClient = getHttpClient(true)) {
            InetAddress ip = InetAddress.getLocalHost();
            httpPost.setHeader("Connection", "keep-alive");
            httpPost.setHeader("username", properties.getString("client_name"));
            httpPost.setHeader("password", encryptionService.doRSAEncryption(clientPassword));
            httpPost.setHeader("client_id", encryptionService.encryptIP(ip.getHostAddress()));
            // Uses the multi-file target name when present. Otherwise it uses the file name with
            // every slash and backslash removed, so "/data.csv" becomes "data.csv".
            httpPost.setHeader("file_name", Objects.nonNull(modal.getMultiFileReadFileTargetName()) ? modal.getMultiFileReadFileTargetName() : modal.getFileName().replaceAll("[/\\\\]", ""));
            httpPost.setHeader("file_checksum", checksum);

            // The zip keeps the base name before the last dot, so "report.csv" becomes
            // "<user.dir>/Uploaded Files/report.zip". A name with no dot makes substring throw,
            // which the final catch reports as Err008.
            String outputPath = System.getProperty("user.dir") + "/Uploaded Files/" + file.getName().substring(0 , file.getName().lastIndexOf(".")) + ".zip";
            File zippedFile;
            // When a reformatted companion file exists, both files go into one zip and the
            // companion is deleted afterwards. The original file is left for sentFileToServer to
            // delete.
            if (Objects.nonNull(modal.getNewFormatPath())) {
                File formattedFile = new File(modal.getNewFormatPath());
                List<File> filesToZip = Arrays.asList(file, formattedFile);
                zippedFile = ZipUtility.zipMultipleFiles(filesToZip, outputPath);
                if (formattedFile.exists()){
                    formattedFile.delete();
                }
            } else {
                zippedFile = ZipUtility.zip(file, outputPath);
            }

            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

            // Besides the zip, the server receives source, import type, match, job type and job id
            // as text parts. A null sourceId or jobId throws on toString and ends as Err008.
            HttpEntity httpEntity = multipartEntityBuilder
                    .setMode(HttpMultipartMode.STRICT)
                    .setCharset(StandardCharsets.UTF_8)
                    .addBinaryBody("file", zippedFile, ContentType.DEFAULT_BINARY, zippedFile.getName())
                    .addPart("source_id", new StringBody(modal.getSourceId().toString(), ContentType.TEXT_PLAIN))
                    .addPart("import_type", new StringBody(modal.getSourceMode(), ContentType.TEXT_PLAIN))
                    .addPart("match_id", new StringBody(modal.getMatchId(), ContentType.TEXT_PLAIN))
                    .addPart("type", new StringBody(modal.getJobType(), ContentType.TEXT_PLAIN))
                    .addPart("job_id", new StringBody(modal.getJobId().toString(), ContentType.TEXT_PLAIN))
                    .build();
            httpPost.setEntity(httpEntity);
            response = httpClient.execute(httpPost);

        } catch (UnsupportedEncodingException e){
            // Only this case logs and returns null. The null then fails inside sentFileToServer,
            // which reports it as Err008.
            getLogger().info("Encoding ex", e);
        } catch (SocketTimeoutException ex) {
            // SocketTimeoutException and HttpHostConnectException are IOException subclasses, so
            // they must stay ahead of the IOException catch to get their own messages.
            getLogger().info("Err016: Socket Timeout. Connection terminated because the server took too long to respond while uploading the files.", ex);
            throw new SomethingWentWrong("Err016: Socket Timeout.\n\nConnection terminated because the server took too long to respond while uploading the files.");
        } catch (HttpHostConnectException ex){
            getLogger().info("Something went wrong while connecting to the server. Server might be down or address is wrong.", ex);
            throw new SomethingWentWrong("Something went wrong while connecting to the server. Server might be down or address is wrong.");
        } catch (IOException ex) {
            getLogger().info("Err008: Could not upload file. Something went wrong while sending " + modal.getFileName().replace("\\", "") + " file (generated from " + modal.getSourceName() + ") of '" + modal.getJobName() + "' job to server. Server returns an exception. ", ex);
            throw new SomethingWentWrong("Err008: Could not upload file.\n\nSomething went wrong while sending " + modal.getFileName().replace("\\", "") + " file (generated from " + modal.getSourceName() + ") of '" + modal.getJobName() + "' job to server. Server returns an exception. \n" + ex.getLocalizedMessage());
        } catch (Exception e) {
            getLogger().info("Err008: Could not upload file. Something went wrong while sending " + modal.getFileName().replace("\\", "") + " file (generated from " + modal.getSourceName() + ") of '" + modal.getJobName() + "' job to server. Server returns an exception. ", e);
            throw new SomethingWentWrong("Err008: Could not upload file.\n\nSomething went wrong while sending " + modal.getFileName().replace("\\", "") + " file (generated from " + modal.getSourceName() + ") of '" + modal.getJobName() + "' job to server. Server returns an exception. \n" + e.getLocalizedMessage());
        }

        return response;
    }


    /**
     * Private method for getting and setting up the client.
     *
     * @return CloseableHttpClient
     * @throws SomethingWentWrong .
     */
    private CloseableHttpClient getHttpClient(Boolean getTimeOutFromProperties) throws SomethingWentWrong {

        // The server's certificate must be trusted by the JVM's trust store (cacerts, or the one named
        // by javax.net.ssl.trustStore), and its host name is verified.
        SSLContext sslContext;
        try {
            // Any failure to load the default context stops client creation with Err010, so none
            // of the callers ever receives a client without TLS set up.
            sslContext = SSLContexts.createSystemDefault();
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().info("Err010: SSL Certification Error. Could not load certification to httpclient", e);
            throw new SomethingWentWrong("Err010: SSL Certification Error.\n\nCould not load certification to httpclient." + e.getLocalizedMessage());
        }

        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);

        // Only the "http" and "https" schemes are registered for connections.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("https", sslsf)
                .register("http", new PlainConnectionSocketFactory())
                .build();

        // This manager keeps a single connection, so each client built here serves one request at
        // a time.
        BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(socketFactoryRegistry);
        // Set timeout to 120 seconds
        Integer timeout = 2 * 60 * 1000;
        // The parameter is a Boolean object, so passing null would throw when it is unboxed; every
        // caller in this class passes a literal.
        if (getTimeOutFromProperties) {
            timeout = getTimeout();
        }

        // The same value in milliseconds limits the time to connect, the wait to lease a
        // connection and the wait between data packets.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .build();

        // Marking the manager as shared means closing the client does not shut the manager down.
        // That is why callers can close the client in try-with-resources and still return a
        // readable response.
        return HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connectionManager)
                .setSSLSocketFactory(sslsf)
                .setConnectionManagerShared(true)
                .build();

    }


    /**
     * Sends created file to server
     */
    public boolean sentFileToServer(final SendFileModal modal)  throws  SomethingWentWrong{

        // The file name is appended with no separator, so it must begin with one, as in
        // "/data.csv" giving ".../Uploaded Files/data.csv".
        File fileToSend = new File(System.getProperty("user.dir") + "/Uploaded Files" + modal.getFileName());
        // Measured before the upload so that a gateway timeout can report how long the server
        // took.
        Long startTime = System.currentTimeMillis();
        Boolean hasFileAlreadySeen = false;
        // The response is closed when this block exits. A null response from sendCreatedUpdateFile
        // fails at the first status read and ends in the generic Err008 catch.
        try (CloseableHttpResponse response = sendCreatedUpdateFile(fileToSend,modal)) {

            // The local file is deleted as soon as a response arrives, before the status is
            // checked, so it is gone even when an error is thrown below.
            ZipUtility.deleteFile(fileToSend);

            Duration duration = Duration.ofMillis(System.currentTimeMillis()-startTime);

            // Elapsed time is split into minutes and remaining seconds. For 185 seconds, toMinutes
            // gives 3 and 185 - 180 gives 5, so the message reads "03 minutes 05 seconds"; under
            // one minute only the seconds are printed.
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_GATEWAY_TIMEOUT){
                if(duration.toMinutes()>0){
                    getLogger().info(String.format("Err015: Gateway Timeout. The server returns Gateway Timeout Error after %02d minutes %02d seconds.",
                            duration.toMinutes(), duration.getSeconds() - (60 * duration.toMinutes())));
                    throw new SomethingWentWrong(String.format("Err015: Gateway Timeout.\n\nThe server returns Gateway Timeout Error after %02d minutes %02d seconds.",
                            duration.toMinutes(), duration.getSeconds() - (60 * duration.toMinutes())));
                }else{
                    getLogger().info(String.format("Err015: Gateway Timeout. The server returns Gateway Timeout Error after %02d seconds.",
                            duration.getSeconds()));
                    throw new SomethingWentWrong(String.format("Err015: Gateway Timeout.\n\nThe server returns Gateway Timeout Error after %02d seconds.",
                            duration.getSeconds()));
                }
            }
            // A 409 means the server is busy with another job. The thrown SomethingWentWrong
            // passes through the rethrow catch below unchanged.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CONFLICT){
                getLogger().info(modal.getFileName().replace("\\", "") + " file (generated from " + modal.getSourceName() + ") file could not processed. Waiting for another job to finish. No action will be taken.");
                throw new SomethingWentWrong("Waiting for another job to finish");
            }
            // The whole body is read as UTF-8 and must be a JSON object; any other body throws
            // JSONException and is reported as a parse failure.
            JSONObject responseEntity  = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));

            // A non-200 reply whose message is "File already processed" is the only error that
            // does not throw: it sets the return flag and parsing goes on. A non-200 reply without
            // a "message" field falls through to the checks below.
            if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK && responseEntity.has("message")){
                if("File already processed".equals(responseEntity.getString("message"))) {
                    hasFileAlreadySeen = true;
                    getLogger().info(modal.getFileName().replace("\\", "") + " file (generated from " + modal.getSourceName() + ") file already processed. No action will be taken.");
                }
                else{
                    getLogger().info("Err008: Could not upload file. Something went wrong while sending " + modal.getFileName().replace("\\", "") + " file (generated from " + modal.getSourceName() + ") of '" + modal.getJobName() + "' job to server. Server returns an exception. Status code: "+ response.getStatusLine().getStatusCode() +" \n" + responseEntity.get("message"));
                    throw new SomethingWentWrong("Err008: Could not upload file.\n\nSomething went wrong while sending " + modal.getFileName().replace("\\", "") + " file (generated from " + modal.getSourceName() + ") of '" + modal.getJobName() + "' job to server. Server returns an exception. Status code: "+ response.getStatusLine().getStatusCode() +" \n" + responseEntity.get("message"));
                }
            }
            // "save" takes priority over "messages"; save must contain data.message, or
            // JSONException turns the upload into Err008.
            if(responseEntity.has("save")){
                getLogger().info(responseEntity.getJSONObject("save").getJSONObject("data").get("message") + " for " + modal.getFileName().replace("/",""));
            }else if(responseEntity.has("messages")){
                getLogger().info(responseEntity.getJSONObject("messages")+ "for " + modal.getFileName());
            }

            // When control.result exists, it must hold both a "fail" and a "success" array, or
            // getJSONArray throws. Successes are logged at info level and failures at error level.
            if(responseEntity.has("control") && responseEntity.getJSONObject("control").has("result") ){
                JSONArray failMessages = responseEntity.getJSONObject("control").getJSONObject("result").getJSONArray("fail");
                JSONArray successMessages = responseEntity.getJSONObject("control").getJSONObject("result").getJSONArray("success");
                for(int i=0;i<successMessages.length();i++){
                    getLogger().info("{}", successMessages.get(i));
                }
                for(int i=0;i<failMessages.length();i++){
                    getLogger().error("{}", failMessages.get(i));
                }
            }
            if(responseEntity.has("export")){
                // The returned name is logged without its first character, which is expected to be
                // a leading separator.
                String fileName = fileUtility.createExcelFromHttpResponse(modal,responseEntity.get("export").toString());
                getLogger().info(fileName.substring(1) + " file successfully created.");
            }
        }catch (IOException e){
            getLogger().info("Err008: Could not upload file. Something went wrong while sending " + modal.getFileName().replace("\\", "") + " file (generated from " + modal.getSourceName() + ") of '" + modal.getJobName() + "' job to server. Server's response could not parse. ", e);
            throw new SomethingWentWrong("Err008: Could not upload file.\n\nSomething went wrong while sending " + modal.getFileName().replace("\\", "") + " file (generated from " + modal.getSourceName() + ") of '" + modal.getJobName() + "' job to server. Server's response could not parse. \n" + e.getLocalizedMessage());
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            getLogger().info("Err008: Could not upload file. Something went wrong while sending " + modal.getFileName().replace("\\", "") + " file (generated from " + modal.getSourceName() + ") of '" + modal.getJobName() + "' job to server. Server's response could not parse to JSON. ", jsonException);
            throw new SomethingWentWrong("Err008: Could not upload file.\n\nSomething went wrong while sending " + modal.getFileName().replace("\\", "") + " file (generated from " + modal.getSourceName() + ") of '" + modal.getJobName() + "' job to server. Server's response could not parse to JSON. \n" + jsonException.getLocalizedMessage());
        } catch (SomethingWentWrong e){
            throw e;
        } catch (Exception e){
            getLogger().info("Err008: Could not upload file. Something went wrong while sending " + modal.getFileName().replace("\\", "") + " file (generated from " + modal.getSourceName() + ") of '" + modal.getJobName() + "' job to server. Unexpected error occurred. ", e);
            throw new SomethingWentWrong("Err008: Could not upload file.\n\nSomething went wrong while sending " + modal.getFileName().replace("\\", "") + " file (generated from " + modal.getSourceName() + ") of '" + modal.getJobName() + "' job to server. Unexpected error occurred.\n" + e.getLocalizedMessage());
        }

        // True only when the server replied that the file was already processed; every other
        // successful path returns false.
        return hasFileAlreadySeen;
    }

    /**
     * Private method for setting the client's headers.
     *
     * @return the given request with its headers set
     */
    private HttpRequestBase setHeaders(HttpRequestBase request, String requestMethod, String connection, String contentType) throws SomethingWentWrong {

        ResourceBundle properties = projectProperties.getProperties();

        // Runs before the try, so decryption errors are not converted into Err013.
        String clientPassword = decryptClientPassword(properties);
        try {
            InetAddress ip = InetAddress.getLocalHost();
            // "get" casts to HttpGet, "post" casts to HttpPost, and any other value casts to
            // HttpPut. A request whose type does not match throws ClassCastException, which the
            // Exception catch reports as Err013.
            switch (requestMethod) {
                case "get":
                    HttpGet httpGet = (HttpGet) request;
                    httpGet.setHeader("Content-Type", contentType);
                    httpGet.setHeader("Connection", connection);
                    httpGet.setHeader("username", properties.getString("client_name"));
                    httpGet.setHeader("password", encryptionService.doRSAEncryption(clientPassword));
                    httpGet.setHeader("client_id", encryptionService.encryptIP(ip.getHostAddress()));
                    return httpGet;
                case "post":
                    HttpPost httpPost = (HttpPost) request;
                    httpPost.setHeader("Content-Type", contentType);
                    httpPost.setHeader("Connection", connection);
                    httpPost.setHeader("username", properties.getString("client_name"));
                    httpPost.setHeader("password", encryptionService.doRSAEncryption(clientPassword));
                    httpPost.setHeader("client_id", encryptionService.encryptIP(ip.getHostAddress()));
                    return httpPost;
                default:
                    HttpPut httpPut = (HttpPut) request;
                    httpPut.setHeader("Content-Type", contentType);
                    httpPut.setHeader("Connection", connection);
                    httpPut.setHeader("username", properties.getString("client_name"));
                    httpPut.setHeader("password", encryptionService.doRSAEncryption(clientPassword));
                    httpPut.setHeader("client_id", encryptionService.encryptIP(ip.getHostAddress()));
                    return httpPut;
            }

        }catch (UnknownHostException e){
            getLogger().info("Err011: Failed to obtain IP address. Something went wrong while obtaining the autoupdate host's ip address.", e);
            throw new SomethingWentWrong("Err011: Failed to obtain IP address.\n\nSomething went wrong while obtaining the autoupdate host's ip address. " + e.getLocalizedMessage());
        }catch (Exception e ){
            getLogger().info("Err013: Encryption Error. An error occurred while encrypting the password. ", e);
            throw new SomethingWentWrong("Err013: Encryption Error.\n\nAn error occurred while encrypting the password." + e.getLocalizedMessage());
        }
    }

    // Decrypt the password
    private String decryptClientPassword(ResourceBundle properties) {

        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();

        // The environment variable serves as the PBE password. Decryption happens only when it is
        // set and the stored value starts with "ENC("; otherwise the property value is returned as
        // it stands.
        String salt = System.getenv("JASYPT_ENCRYPTOR_PASSWORD");
        String clientPassword = properties.getString("client_password");
        if (salt != null && clientPassword.startsWith("ENC(")) {
            // The prefix is removed first and then everything from the last ")" onward, so
            // "ENC(abc)" becomes "abc)" and then "abc".
            clientPassword = clientPassword.replace("ENC(", "");
            clientPassword = clientPassword.substring(0, clientPassword.lastIndexOf(")"));
            encryptor.setPassword(salt);
            // The algorithm and the random IV generator must match the settings used when the
            // value was encrypted, since the IV is read back from the ciphertext.
            encryptor.setAlgorithm("PBEWITHHMACSHA512ANDAES_256");
            encryptor.setIvGenerator(new RandomIvGenerator());
            clientPassword = encryptor.decrypt(clientPassword);
        }
        return clientPassword;
    }

    /**
     * Maps source type codes "1" to "6" to name fragments; any other code also yields "_FILE_",
     * and a null code throws in the switch.
     */
    private String getSourceTypeString(String sourceType){
        switch (sourceType){
            case "1":
                return "_FILE_";
            case "2":
                return "_LDAP_";
            case "3":
                return "_CUCM_";
            case "4":
                return "_GrandStream_";
            case "5":
                return "_MsSQL_";
            case "6":
                return "_MySQL_";
            default:
                return "_FILE_";
        }
    }

    /**
     * Turns the "timeout" property into milliseconds: "3000" gives 3000, "90s" gives 90000 and
     * "5m" gives 300000. A value that fails to parse and has no s or m suffix keeps the 20-minute
     * default of 1,200,000.
     */
    private Integer getTimeout(){
        ResourceBundle properties = projectProperties.getProperties();
        String timeoutString = properties.getString("timeout");
        Integer timeout = 20*60*1000;
        try{
            timeout = Integer.parseInt(timeoutString);
        }catch(NumberFormatException numberFormatException){
            if(timeoutString.endsWith("M")|timeoutString.endsWith("m")){
                // Every M and m is removed before parsing, and the minute count is converted
                // through Duration to milliseconds.
                Long milis = Duration.ofMinutes(Long.parseLong(timeoutString.replace("M","").replace("m",""))).toMillis();
                timeout = Integer.parseInt(milis.toString());
            }else if(timeoutString.endsWith("S")|timeoutString.endsWith("s")){
                Long milis = Duration.ofSeconds(Long.parseLong(timeoutString.replace("S","").replace("s",""))).toMillis();
                timeout = Integer.parseInt(milis.toString());
            }
        }catch (NullPointerException nullPointerException){
            // keep the default timeout
        }
        return timeout;
    }

    /**
     * Constructor injection gives Spring the four collaborators this bean needs before any request
     * method runs.
     */
    public HttpUtility(final FileUtility fileUtility, final CsvChecksumUtil csvChecksumUtil,
            final EncryptionUtility encryptionService, final ProjectProperties projectProperties) {
        this.fileUtility = fileUtility;
        this.csvChecksumUtil = csvChecksumUtil;
        this.encryptionService = encryptionService;
        this.projectProperties = projectProperties;
    }
}

/*
 * Fetches the auto-update job list from the application server and maps the JSON reply to a
 * JobListResponse. The server address comes from the server_url entry of the ProjectProperties
 * bundle, and the request goes through HttpUtility.httpGetJobList. Status 401 and 403 become
 * Err001, any other non-200 status becomes a status error, and only a 200 reply is parsed.
 * Failures to read or map the body are logged and yield null, so callers get a parsed response,
 * null or a SomethingWentWrong.
 */
package com.evberex.OrganizationUpdater.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.OrganizationUpdater.configuration.ProjectProperties;
import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;
import com.evberex.OrganizationUpdater.model.JobListResponse;
import com.evberex.OrganizationUpdater.utility.HttpUtility;
import com.evberex.OrganizationUpdater.utility.LoggerSupport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import org.apache.commons.compress.archivers.dump.UnrecognizedFormatException;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class ServerService implements LoggerSupport {
   private HttpUtility httpUtility;
   private ProjectProperties projectProperties;

   public ServerService(final HttpUtility httpUtility, final ProjectProperties projectProperties){
      this.httpUtility = httpUtility;
      this.projectProperties = projectProperties;
   }

   public JobListResponse getJobList() throws SomethingWentWrong {
      ResourceBundle properties = projectProperties.getProperties();
      JobListResponse response = null;

      // Try-with-resources closes the response on every exit, including the exceptions thrown
      // inside the block.
      try (CloseableHttpResponse httpResponse = httpUtility.httpGetJobList(properties.getString("server_url")+"/api/auto-update/job-list/get","keep-alive")){
         // 401 and 403 are tested before the general non-200 branch so that an authentication
         // failure reports Err001 rather than a bare status code.
         if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED){
            getLogger().info("Err001: Failed to login to application server.");
            throw new SomethingWentWrong("Err001: Failed to login to application server.");
         }else if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
            getLogger().info("An error occurred while processing the job list.  Server returns an exception. Status code: "+httpResponse.getStatusLine().getStatusCode());
            throw new SomethingWentWrong("An error occurred while processing the job list. Server returns an exception. Status code: "+httpResponse.getStatusLine().getStatusCode());
         }else{
            ObjectMapper objectMapper = new ObjectMapper();
            // The body is read as UTF-8 and parsed by JSONObject first, so a reply that is not a
            // JSON object fails here with a runtime JSONException. The last catch logs it and the
            // result stays null. The object's text is then mapped by Jackson.
            JSONObject responseEntity = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8));
            response = objectMapper.readValue(responseEntity.toString(), JobListResponse.class);
         }
      } catch (UnrecognizedFormatException unrecognizedFormatException) {
         unrecognizedFormatException.printStackTrace();
         try {
            InetAddress ip = InetAddress.getLocalHost();
            getLogger().info("Err007: Source and server parameter mismatch."+"\n\nSource type does not match with the source parameters from the server(("+properties.getString("client_name")+")"+ip+")");
            throw new SomethingWentWrong("Err007: Source and server parameter mismatch."+"\n\nSource type does not match with the source parameters from the server(("+properties.getString("client_name")+")"+ip+")");
         } catch (UnknownHostException unknownHostException) {
            unknownHostException.printStackTrace();
            getLogger().info("Err011: Failed to obtain IP address. Something went wrong while obtaining the autoupdate host's ip address.", unknownHostException);
            throw new SomethingWentWrong("Err011: Failed to obtain IP address."+"\n\nSomething went wrong while obtaining the autoupdate host's ip address. "+unknownHostException.getLocalizedMessage());
         }
      } catch (IOException ioException){
         ioException.printStackTrace();
         getLogger().info("An error occurred while processing the job list. The response json has unexpected content");
      } catch (SomethingWentWrong somethingWentWrong){
         throw somethingWentWrong;
      } catch (Exception exception){
         exception.printStackTrace();
         getLogger().info("An error occurred while processing the job list",exception);
      }
      return response;
   }
}

package com.evberex.OrganizationUpdater.scheduled;

import com.evberex.OrganizationUpdater.exception.SomethingWentWrong;
import com.evberex.OrganizationUpdater.utility.HttpUtility;
import com.evberex.OrganizationUpdater.utility.LoggerSupport;

import java.io.IOException;
import java.util.Objects;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.springframework.stereotype.Service;

/**
 * <h1>This class updates version number of Organization Updater.</h1>
 */
@Service
public class VersionUpdate implements LoggerSupport {

    /**
     * This object send http request.
     * @see HttpUtility
     */
    private HttpUtility httpUtility;

    /**
     * This method does not have parameter and return value.
     * Sends a request to update version of Organization Updater using HttpUtility object.
     */
    public void update() throws SomethingWentWrong {

        // Response object of server.
        CloseableHttpResponse response = null;

        // If the application server is down, it will try to connect 10 times every 60 second.
        for (int i = 0; i < 10; i++) {
            // A null response means no answer at all. There are at most 10 attempts, and the first
            // non-null response ends the loop.
            response = httpUtility.sendUpdateVersionRequest();
            if (Objects.nonNull(response)) {
                break;
            }
            // The loop also sleeps after the tenth failure, so a server that never answers costs
            // about 10 minutes before the exception.
            getLogger().info("A new request will send in 1 min. (" + (9-i) + " try left)");
            try {
                // An interrupt, as at shutdown, ends the retries and keeps the interrupt flag.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // It will throw an exception if application server can not be found.
        if (Objects.isNull(response)) {
            throw new SomethingWentWrong("Something went wrong while connecting to the server. Server might be down" +
                    " or address is wrong. System is shutting down.");
        }

        // This block of code checks the login result of application server.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED ||
                response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
            // Both 401 and 403 count as bad credentials and stop the run. The response is closed
            // before throwing so the connection is released.
            try {
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            throw new SomethingWentWrong("Err001: Failed to login to application server. Please check credentials.");
        } else {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                getLogger().info("Organization Updater version updated successfully.");
            } else {
                // Any other status is only logged, and the method returns normally.
                getLogger().info("Organization Updater version could not be updated.");
            }
            try {
                // A failure to close is printed and not rethrown, so it never changes the outcome.
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This is constructor of the VersionUpdate class.
     * @see HttpUtility
     */
    public VersionUpdate(final HttpUtility httpUtility) {
        this.httpUtility = httpUtility;
    }
}

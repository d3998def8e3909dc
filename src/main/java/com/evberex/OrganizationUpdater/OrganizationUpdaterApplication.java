package com.evberex.OrganizationUpdater;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the service. The scheduled jobs are OrganizationUpdater (every minute) and Archive
 * (00:00). Each SQL source builds its own pool, so the application has no DataSource of its own.
 */
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
@EnableScheduling
public class OrganizationUpdaterApplication {

    public static void main(String[] args) {
        SpringApplication.run(OrganizationUpdaterApplication.class, args);
    }
}

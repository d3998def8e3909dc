/*
 * Builds a Hikari connection pool from an SQLModal's URL, user and driver class, with the password
 * passed separately.
 */
package com.evberex.OrganizationUpdater.utility;

import com.evberex.OrganizationUpdater.model.dataSource.SQLModal;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.stereotype.Service;

@Service
public class DataSourceUtility {
    /**
     * Each call makes a new pool of at most one connection that keeps none idle. An idle
     * connection is closed after 10 s, any connection is retired after 30 min, and a caller waits
     * up to 30 s for one.
     */
    public DataSource dataSource(SQLModal sqlModal, String password){
      HikariConfig config = new HikariConfig();
      config.setJdbcUrl(sqlModal.getUrl());
      config.setUsername(sqlModal.getUser());
      config.setPassword(password);
      config.setDriverClassName(sqlModal.getDriver());
      config.setMinimumIdle(0);
      config.setMaximumPoolSize(1);
      config.setIdleTimeout(10000);
      config.setMaxLifetime(1800000);
      config.setConnectionTimeout(30000);
      return new HikariDataSource(config);
   }
}

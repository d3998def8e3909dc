package com.evberex.OrganizationUpdater.utility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives every service the logger of its own class, and a separate logger for stack traces.
 */
public interface LoggerSupport {

    default Logger getLogger() {
        return LoggerFactory.getLogger(getClass());
    }

    default Logger getTraceLogger() {
        return LoggerFactory.getLogger("trace." + getClass().getName());
    }
}

package com.melrelix.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Log4j2 loggers, and lines that are both printed on the console and logged.
 */
public class LogUtils
{
    public static Logger getLogger(Class<?> type)
    {
        return LogManager.getLogger(type);
    }

    public static Logger getLogger(String name)
    {
        return LogManager.getLogger(name);
    }

    /**
     * Prints a line on the console and logs it at INFO.
     */
    public static void consolePrint(Logger logger, String text)
    {
        System.out.println(text);
        logger.info(text);
    }

    /**
     * Prints where the logging configuration was loaded from.
     */
    public static void consolePrintConfigURL(Logger logger)
    {
        String location = LoggerContext.getContext(false).getConfiguration().getConfigurationSource().getLocation();

        consolePrint(logger, "Log configuration: " + (location != null ? location : "default"));
    }
}

/*
 * Translates a message format by looking it up as a key in the registered resource bundles, then
 * fills arguments with String.format in the calling thread's locale. The bundle list is shared by
 * all threads under the class lock, while the locale is per thread. The log helpers format only
 * when the logger's level is enabled.
 */
package com.melrelix.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Formats messages in the locale of the thread, taking the format from the added resource
 * bundles where one holds it as a key, and logs them.
 */
public class Localise
{
    /**
     * Bundle base names in the order added; translate takes the first that holds the key, so
     * earlier bundles win.
     */
    private static final List<String> bundles = new ArrayList<>();
    /**
     * Each thread starts at the JVM default locale and keeps whatever setThreadLocale last set on
     * it.
     */
    private static final ThreadLocal<Locale> threadLocale = ThreadLocal.withInitial(Locale::getDefault);

    public static synchronized void addBundle(String name)
    {
        if (!bundles.contains(name))
            bundles.add(name);
    }

    public static void setThreadLocale(Locale locale)
    {
        // Null resets this thread to the JVM default rather than storing null.
        threadLocale.set(locale != null ? locale : Locale.getDefault());
    }

    /**
     * Formats with java.util.Formatter; with no arguments the text is returned as it stands.
     */
    public static String format(String format, Object... args)
    {
        String text = translate(format);

        // With no arguments the text is not passed through String.format, so a literal '%' in it
        // stays as written.
        return args == null || args.length == 0 ? text : String.format(threadLocale.get(), text, args);
    }

    private static synchronized String translate(String format)
    {
        for (String name : bundles)
        {
            try
            {
                // getBundle throws MissingResourceException when no bundle of that name can be
                // found; that is caught below and the next name is tried.
                ResourceBundle bundle = ResourceBundle.getBundle(name, threadLocale.get());
                if (bundle.containsKey(format))
                    return bundle.getString(format);
            }
            catch (MissingResourceException e)
            {
                // No such bundle: the format is used as it is
            }
        }
        return format;
    }

    private static void log(Logger logger, Level level, Throwable e, String format, Object... args)
    {
        // Checking the level first skips the bundle lookup and formatting for disabled levels.
        if (logger.isEnabled(level))
            logger.log(level, format(format, args), e);
    }

    public static void logTrace(Logger logger, String format, Object... args)
    {
        log(logger, Level.TRACE, null, format, args);
    }

    public static void logDebug(Logger logger, String format, Object... args)
    {
        log(logger, Level.DEBUG, null, format, args);
    }

    public static void logDebug(Logger logger, Throwable e, String format, Object... args)
    {
        log(logger, Level.DEBUG, e, format, args);
    }

    public static void logInfo(Logger logger, String format, Object... args)
    {
        log(logger, Level.INFO, null, format, args);
    }

    public static void logWarn(Logger logger, String format, Object... args)
    {
        log(logger, Level.WARN, null, format, args);
    }


    public static void logError(Logger logger, String format, Object... args)
    {
        log(logger, Level.ERROR, null, format, args);
    }

    public static void logError(Logger logger, Throwable e, String format, Object... args)
    {
        log(logger, Level.ERROR, e, format, args);
    }

    public static void logFatal(Logger logger, String format, Object... args)
    {
        log(logger, Level.FATAL, null, format, args);
    }

    public static void logFatal(Logger logger, Throwable e, String format, Object... args)
    {
        log(logger, Level.FATAL, e, format, args);
    }
}

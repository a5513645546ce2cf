/*
 * Chooses, once per class loader, whether SCM logging goes to Slf4j or to java.util.logging, and
 * builds loggers for either side. The static block settles the choice at load time when it can: a
 * system property of "false" forces java.util.logging, a missing Logmon class means plain Slf4j,
 * and a reflection failure falls back to java.util.logging. When Logmon is present, the choice
 * stays open and useSlf4j rereads Logmon's initialized flag on each call, returning false until
 * the flag is true. Logger asks useSlf4j before every log call, so output moves from the console
 * handler to Slf4j once Logmon starts, and never moves back.
 */
package com.miroro.platform.services.scm.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * LoggerFactory class that determines the appropriate logger to use and
 * returns the respective Slf4j/Java Logger objects.
 *
 */
public final class LoggerFactory {

  /**
   * Constant field
   */
  private static final String INITIALIZED = "initialized";

  /**
   * slf4jEnabled
   */
  private static boolean slf4jEnabled = true;

  /**
   * logmonExists
   */
  private static boolean logmonExists = false;

  /**
   * logmonError
   */
  private static boolean logmonError = false;

  /**
   * logmonInitialized
   */
  private static boolean logmonInitialized = false;

  /**
   * decisionMade
   */
  private static boolean decisionMade = false;

  /**
   * useSlf4j
   */
  private static boolean useSlf4j = false;

  /**
   * field
   */
  private static Field field = null;

  /**
   * logmonGlobalContextClass
   */
  private static Class<?> logmonGlobalContextClass = null;

  /**
   * private constructor for LoggerFactory
   */
  private LoggerFactory() {

  }

  // Decides up front whether Slf4j (via Logmon) or java.util.logging is used
  static {

    String flag = System.getProperty("com.miroro.platform.scm.slf4j.enabled");

    // Only the value "false", in any case, disables Slf4j; an unset property or any other value
    // leaves it enabled.
    if ("false".equalsIgnoreCase(flag)) {
      slf4jEnabled = false;
      decisionMade = true;
      useSlf4j = false;
    }

    if (slf4jEnabled) {
      try {
        // A ClassNotFoundException here means Logmon is absent, so Slf4j is used at once without
        // waiting for any initialization.
        logmonGlobalContextClass =
                Thread.currentThread().getContextClassLoader()
                        .loadClass("com.miroro.platform.logmonimpl.context.GlobalLogMonContext");
        logmonExists = true;
      } catch (ClassNotFoundException e) {
        logmonExists = false;
        decisionMade = true;
        useSlf4j = true;
      } catch (Throwable e) { //NOPMD
        logmonError = true;
        System.err.println("ERROR !!! While determining if Logmon exists on classpath or not : "
                + e.getMessage());
        decisionMade = true;
        useSlf4j = false;
      }

      // Reached only when the class loaded; decisionMade is left false on success so that useSlf4j
      // decides later.
      if (logmonExists) {
        try {
          field = logmonGlobalContextClass.getDeclaredField(INITIALIZED);
          field.setAccessible(true);
        } catch (Throwable e) { //NOPMD
          System.err
                  .println("ERROR !!! Unable to determine if logmon is available for SCM Logging : "
                          + e.getMessage());
          logmonError = true;
          decisionMade = true;
          useSlf4j = false;
        }
      }

      System.out.println("INFO !!! Initializing LoggerFactory for SCM Logging - logmonExists : "
              + logmonExists + ", logmonError : " + logmonError);
    } else {
      System.out.println("INFO !!! Going to use Java Util Logger for SCM Logging");
    }

    // The final fields df and NEW_LINE are declared further down the class but must be assigned in
    // this static block.
    df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    NEW_LINE = System.getProperty("line.separator");
  }

  /**
   * @param clazz Class
   * @return Logger
   */
  public static Logger getLogger(Class<?> clazz) {

    return Logger.getLogger(clazz);
  }

  /**
   * @return boolean
   */
  public static boolean useSlf4j() {

    // Once decisionMade is true the cached answer is returned and no reflection runs again.
    if (!decisionMade) {
      try {
        // The flag is read from the first enum constant; if the class has no enum constants this
        // yields null, the decision stays open, and every call returns false.
        Object enums[] = logmonGlobalContextClass.getEnumConstants();
        if (enums != null) {
          logmonInitialized = field.getBoolean(enums[0]);
          // A false flag leaves decisionMade unset, so calls made before Logmon starts log through
          // java.util.logging and later calls through Slf4j.
          if (logmonInitialized) {
            decisionMade = true;
            useSlf4j = true;
            System.out.println("INFO !!! Logmon initialized successfully for SCM Logging");
          }
        }
      } catch (Throwable e) { //NOPMD
        System.err
                .println("ERROR !!! While accessing GlobalLogmonContext.INSTANCE.initialized field for SCM Logging: "
                        + e.getMessage());
        // Any reflection failure here fixes the choice at java.util.logging for good.
        logmonError = true;
        decisionMade = true;
        useSlf4j = false;
        System.out.println("INFO !!! Finalized LoggerFactory for SCM Logging - logmonExists : "
                + logmonExists + ", logmonError : " + logmonError);
      }
    }

    return useSlf4j;
  }

  /**
   * @param clazz Class<?>
   * @return org.slf4j.Logger
   */
  public static org.slf4j.Logger getSlf4jLogger(Class<?> clazz) {

    return org.slf4j.LoggerFactory.getLogger(clazz);
  }

  /**
   * @param clazz Class<?>
   * @return java.util.logging.Logger
   */
  public static java.util.logging.Logger getJavaLogger(Class<?> clazz) {

    // Named by simple class name, so classes sharing a simple name share one logger, which gets
    // one ConsoleHandler.
    java.util.logging.Logger javaLogger =
            java.util.logging.Logger.getLogger(clazz.getSimpleName());
    // Handlers already present mean an earlier call configured this logger; adding another
    // ConsoleHandler would print each record twice.
    if (javaLogger.getHandlers().length > 0) {
      return javaLogger;
    }
    // Keeps records from also reaching the root logger's handlers, which would duplicate console
    // output.
    javaLogger.setUseParentHandlers(false);
    ConsoleHandler handler = new ConsoleHandler();
    // The handler copies the logger's level at this moment, or INFO when unset; later level
    // changes on the logger are not copied to it.
    Level logLevel = javaLogger.getLevel() == null ? Level.INFO : javaLogger.getLevel();
    handler.setLevel(logLevel);
    handler.setFormatter(new SimpleFormatter() {
      @Override
      public String format(LogRecord record) {

        // Each call formats with its own clone because SimpleDateFormat holds mutable state and is
        // shared across threads; lines read as time - LEVEL - [thread] logger - message.
        StringBuilder builder = new StringBuilder(1000).append(((DateFormat) df.clone()).format(new Date(record.getMillis()))).append(REC_SEPARATOR)
                .append(record.getLevel()).append(REC_SEPARATOR).append("[")
                .append(Thread.currentThread().getName()).append("]").append(" ")
                .append(record.getLoggerName()).append(REC_SEPARATOR);
        builder.append(formatMessage(record));
        String throwable = "";
        if (record.getThrown() != null) {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          // The stack trace starts on a new line after the message.
          pw.println();
          record.getThrown().printStackTrace(pw);
          pw.close();
          throwable = sw.toString();
          builder.append(throwable);
        }
        return builder.append(NEW_LINE).toString();
      }

      @Override
      public String getHead(Handler h) {

        return super.getHead(h);
      }

      @Override
      public String getTail(Handler h) {

        return super.getTail(h);
      }
    });
    javaLogger.addHandler(handler);

    return javaLogger;
  }

  /**
   * DateFormat
   */
  private static final DateFormat df;

  /**
   * NEW_LINE
   */
  private static final String NEW_LINE;

  private static final String REC_SEPARATOR = " - ";


}

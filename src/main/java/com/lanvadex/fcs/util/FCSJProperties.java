/*
 * Reads the library's int settings from a java.util.Properties file. getConfigProps reads the file
 * again on every call and returns null when the file is absent or unreadable, so callers must
 * check the result before asking for values. Both getIntValue forms look the key up in the loaded
 * Properties and share parse, which trims the text and turns a bad number into FCSJPropsException.
 * They differ only in whether a missing key throws or falls back to a default.
 */
package com.lanvadex.fcs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * The library's configuration, a java.util.Properties file: the file named by the system property
 * "fcsj.config", else "fcsj.properties" in the working directory.
 */
public class FCSJProperties
{
   public static final String PROP_MIN_THREADS = "fcsj.tpool.minThreads";

   public static final String PROP_MAX_THREADS = "fcsj.tpool.maxThreads";

   public static final String PROP_MAX_IDLE = "fcsj.tpool.maxIdleTime";

   public static final String PROP_MAX_IO_QUEUE_SIZE = "fcsj.tpool.maxIOQueueSize";

   public static final String PROP_MAX_WORKER_QUEUE_SIZE = "fcsj.tpool.maxWorkerQueueSize";

   private final Properties _props;

   private FCSJProperties(Properties props)
   {
      _props = props;
   }

   /**
    * Reads the configuration file anew. Returns null when there is no such file or it cannot be
    * read.
    */
   public static FCSJProperties getConfigProps()
   {
      String path = System.getProperty("fcsj.config");
      File file = new File(path != null ? path : "fcsj.properties");
      // A directory and a missing path both fail isFile, and either one yields null rather than an
      // exception.
      if (!file.isFile())
         return null;

      Properties props = new Properties();
      try (InputStream in = new FileInputStream(file))
      {
         // Properties.load throws IllegalArgumentException on a malformed unicode escape, which is
         // why the catch takes it together with IOException.
         props.load(in);
      }
      catch (IOException | IllegalArgumentException e)
      {
         LoggerFactory.getLogger(FCSJProperties.class).warn("Cannot read config " + file + ": " + e);
         return null;
      }
      return new FCSJProperties(props);
   }

   /**
    * The value of key as an int; throws when it is missing or not a whole number.
    */
   public int getIntValue(String key) throws FCSJPropsException
   {
      String value = _props.getProperty(key);
      if (value == null)
         throw new FCSJPropsException("Missing config value: " + key);
      return parse(key, value);
   }

   /**
    * The value of key as an int, or def when it is missing; throws when it is not a whole number.
    */
   public int getIntValue(String key, int def) throws FCSJPropsException
   {
      String value = _props.getProperty(key);
      // A key that is present with an empty value is not null, so it reaches parse and throws
      // instead of returning def.
      if (value == null)
         return def;
      return parse(key, value);
   }

   private static int parse(String key, String value) throws FCSJPropsException
   {
      try
      {
         // Trimming lets " 8 " parse as 8, while "8.0" or an empty value still throws
         // NumberFormatException.
         return Integer.parseInt(value.trim());
      }
      catch (NumberFormatException e)
      {
         throw new FCSJPropsException("Malformed config value for " + key + ": " + value);
      }
   }
}

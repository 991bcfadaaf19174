/*
 * Checks that ThreadPool sizes pools from a properties file named by the fcsj.config system
 * property when a named pool is obtained through get. config writes the text to a temporary file
 * and points the property at it. runsTask submits a latch countdown and waits up to 5 s for a pool
 * thread to run it.
 */
package com.lanvadex.fcs.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest
{
   static void config(String text) throws Exception
   {
      File f = File.createTempFile("fcsj", ".properties");
      f.deleteOnExit();
      Files.write(f.toPath(), text.getBytes("UTF-8"));
      System.setProperty("fcsj.config", f.getPath());
   }

   static void runsTask(ThreadPool pool) throws Exception
   {
      CountDownLatch done = new CountDownLatch(1);
      pool.addTask(done::countDown);
      assertTrue(done.await(5, TimeUnit.SECONDS));
   }

   @Test
   public void poolsWithoutConfigRunTasks() throws Exception
   {
      System.clearProperty("fcsj.config");
      runsTask(ThreadPool.get());
      runsTask(ThreadPool.get("mine"));
      runsTask(new ThreadPool(2, 4, 1000));
   }

   @Test
   public void configSetsPoolSizes() throws Exception
   {
      // Sizes come from fcsj.tpool.minThreads.<name> and maxThreads.<name>, falling back to the
      // .default pair. FCSj_Worker gets 3/7 and cfgOther gets 2/4, while FCSj_Ping is expected at
      // 1/5 despite the defaults.
      config("fcsj.tpool.minThreads.FCSj_Worker=3\nfcsj.tpool.maxThreads.FCSj_Worker=7\n"
         + "fcsj.tpool.minThreads.default=2\nfcsj.tpool.maxThreads.default=4\n");
      ThreadPool worker = ThreadPool.get("FCSj_Worker");
      ThreadPool other = ThreadPool.get("cfgOther");
      ThreadPool ping = ThreadPool.get("FCSj_Ping");
      assertEquals(3, worker.getCorePoolSize());
      assertEquals(7, worker.getMaximumPoolSize());
      assertEquals(2, other.getCorePoolSize());
      assertEquals(4, other.getMaximumPoolSize());
      assertEquals(1, ping.getCorePoolSize());
      assertEquals(5, ping.getMaximumPoolSize());
      runsTask(other);
   }

   @Test
   public void malformedNumberIsLoggedAndPoolStillWorks() throws Exception
   {
      config("fcsj.tpool.maxThreads.default=many\n");
      PrintStream err = System.err;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ThreadPool pool;
      // System.err is swapped only around get, so the message naming the unparsable key must come
      // from creating the pool, and that pool must still run tasks.
      System.setErr(new PrintStream(out, true));
      try
      {
         pool = ThreadPool.get("cfgBad");
      }
      finally
      {
         System.setErr(err);
      }
      assertTrue(out.toString(), out.toString().contains("fcsj.tpool.maxThreads.default"));
      runsTask(pool);
   }

   @Test
   public void shutdownAllStopsEveryPool() throws Exception
   {
      System.clearProperty("fcsj.config");
      ThreadPool a = ThreadPool.get("stopA");
      ThreadPool b = ThreadPool.get("stopB");
      // Pools obtained before shutdownAll must reject new tasks with RejectedExecutionException.
      ThreadPool.shutdownAll();
      for (ThreadPool p : new ThreadPool[] { a, b })
      {
         try
         {
            p.addTask(() -> { });
            fail("task accepted after shutdownAll");
         }
         catch (RejectedExecutionException expected)
         {
         }
      }
   }
}

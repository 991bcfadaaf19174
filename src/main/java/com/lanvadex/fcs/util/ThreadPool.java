/*
 * Wraps a ThreadPoolExecutor whose thread counts, idle time and queue come either from
 * configuration looked up by pool name or from constructor arguments. Named pools are cached in a
 * static WeakHashMap through get and createPool, both synchronized on the class, so a given name
 * maps to one pool at a time. makeExecutor picks the queue type from the sizes and the name, and
 * the executor is built once in every constructor. shutdownAll halts every cached pool, and the
 * getters report live executor figures.
 */
package com.lanvadex.fcs.util;

import com.lanvadex.fcs.client.NetConnection;

import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPool
{
    
   /**
    * Defaults kept when configuration is absent, fails, or the pool is the ping pool.
    */
   int _minThreads = 1;
   int _maxThreads = 5;
   int _maxIdleTime = 5000;
   int _maxIOQueueSize = 4000;
   int _maxWorkerQueueSize = 50;
   /**
    * Not read from configuration; the ping pool's queue always has this size.
    */
   int _maxPingQueueSize = 10;
    String _name = null;
    private static Logger _log = null;

   /**
    * Snapshot of queue length and thread count taken by getStats.
    */
   public static class Stats
   {
      public int pending = 0;
      public int threads = 0;
   }
   
   /**
    * Cache of named pools, including the null-named default one, since WeakHashMap accepts a null
    * key.
    */
   static WeakHashMap <String,ThreadPool> _pools = new WeakHashMap <String,ThreadPool> ();

   private ThreadPoolExecutor _pool;
   
   
   
   public static ThreadPool get()
   {
      return get( null );
   }
   public static synchronized ThreadPool get( String name )
   {
      // The lookup is under the class lock, as createPool's is, since a WeakHashMap read also
      // purges entries; racing callers share one pool.
      ThreadPool pool = _pools.get( name );
      if ( pool == null )
      {
     return createPool( name );
      }
      return pool;
   }
   /**
    * Checks the map again under the class lock so callers that both saw no entry end up with one
    * pool.
    */
   private final static synchronized ThreadPool createPool( String name )
   {
     ThreadPool pool = _pools.get( name );
      if ( pool == null)
      {
         _pools.put( name, pool = new ThreadPool( name ) );
      }
      return pool;
   }
   
   
   
   public ThreadPool()
   {
     setFromConfig();
   }
 public ThreadPool( String name )
 {
    _name = name;
    setFromConfig();
 }
   /**
    * Changes only this object's fields and wakes threads waiting on its monitor; halt calls it
    * after shutting down the executor.
    */
   public synchronized void
   shutdown()
   {
      
      _minThreads = 0;
      _maxIdleTime = 0;
      
      notifyAll();
   }
   
   
    public void setFromConfig()
    {
    if (_log==null)
        _log = LoggerFactory.getLogger(NetConnection.class);
    
        // Configuration applies to every pool except the one named FCSj_Ping.
        FCSJProperties props = FCSJProperties.getConfigProps();
    
        try {
            if ((props!=null) && !"FCSj_Ping".equals(_name))
            {
                // Thread counts and idle time are looked up per pool name first, then under a
                // shared default key.
                _minThreads = getIntFromConfig( props, FCSJProperties.PROP_MIN_THREADS, 1 ); 
                _maxThreads = getIntFromConfig( props, FCSJProperties.PROP_MAX_THREADS, 5 );
                _maxIdleTime = getIntFromConfig( props, FCSJProperties.PROP_MAX_IDLE, 5000 );
                _maxIOQueueSize = props.getIntValue( FCSJProperties.PROP_MAX_IO_QUEUE_SIZE, 4000 );
                _maxWorkerQueueSize = props.getIntValue( FCSJProperties.PROP_MAX_WORKER_QUEUE_SIZE, 50 );
                
                _log.info("Loading ThreadPool (" + _name + ") config; minThreads: " + _minThreads 
                    + " maxThreads: " + _maxThreads 
                    + " maxIdleTime: " + _maxIdleTime 
                    + " maxIOQueueSize: " + _maxIOQueueSize 
                    + " maxWorkerQueueSize: " + _maxWorkerQueueSize);
            }
        } catch (FCSJPropsException ex) {
            _log.error(ex.getMessage(), ex);
        }
        
      makeExecutor();
    }
    
    private void makeExecutor()
    {
      BlockingQueue<Runnable> queue = null;
        
        //
        // A fixed number of threads in the pool uses an unbounded queue
        //
        if (_maxThreads == _minThreads) 
        {
            queue = new LinkedBlockingQueue<Runnable>();
      } 
        else if ("FCSj_IO".equals(_name)) 
        {
         // Bounded queue for the IO pool
         _log.info("Setting io threadpool queue size to: " + _maxIOQueueSize);
            // With a bounded queue, ThreadPoolExecutor grows past the core size only once the
            // queue is full, and refuses tasks once both queue and threads are at their limits.
            queue = new ArrayBlockingQueue<Runnable>(_maxIOQueueSize);
      } else if ("FCSj_Worker".equals(_name))
        {
         _log.info("Setting worker threadpool queue size to: " + _maxWorkerQueueSize);
            queue = new ArrayBlockingQueue<Runnable>(_maxWorkerQueueSize);
      } else if ("FCSj_Ping".equals(_name))
        {
         _log.info("Setting ping threadpool queue size to: " + _maxPingQueueSize);
            queue = new ArrayBlockingQueue<Runnable>(_maxPingQueueSize);
      } 
      else
      {
         // Every other pool, the default one among them, gets a bounded queue of the worker size.
         queue = new ArrayBlockingQueue<Runnable>(_maxWorkerQueueSize);
      }
      
      _pool = new ThreadPoolExecutor( _minThreads, _maxThreads, _maxIdleTime, TimeUnit.MILLISECONDS, queue, 
                new FCSjThreadFactory( _name ) );
    }
    
    /**
     * For prefix p and pool FCSj_IO it reads p.FCSj_IO; any exception, such as a missing key,
     * falls back to p.default and then to default_value.
     */
    private final int getIntFromConfig(FCSJProperties props, final String prefix, int default_value) throws FCSJPropsException
    {
        try {
            return props.getIntValue(prefix + "." + _name);
        } catch(Exception ex) {
            return props.getIntValue(prefix + ".default", default_value);
        }
    }
    
   public synchronized void
   halt()
   {   
     // The executor stops taking new tasks but lets queued ones finish before shutdown updates the
     // fields.
     _pool.shutdown();
     shutdown();
   }

   
   public ThreadPool(int minThreads, int maxThreads, int maxIdleTimeMs)
   {
      // Negative inputs are corrected: (-2, 5, -1) gives 0 threads minimum and 100 ms idle time,
      // and a maximum below the minimum becomes twice the minimum, so (3, 1) gives 6.
      _minThreads = minThreads < 0 ? 0 : minThreads;
      _maxThreads = maxThreads < _minThreads ? 2 * _minThreads : maxThreads;
      _maxIdleTime = maxIdleTimeMs < 0 ? 100 : maxIdleTimeMs;
      if (_log==null)
         _log = LoggerFactory.getLogger(NetConnection.class);
      // _name stays null here, so the default bounded queue is used unless the counts are equal.
      makeExecutor();
   }
   
   
   
   public synchronized void
   addTask(Runnable job)
   {
      if ( _log.isDebugEnabled())
   _log.info(_name + " Adding Task;  Current pending: " + getStats().pending 
      + " poolSize: " + getStats().threads + " remainCapacity: " + _pool.getQueue().remainingCapacity());
      // When the queue and threads are both full, the executor's default policy throws
      // RejectedExecutionException to the caller.
      _pool.execute( job );
      
   }

   public synchronized Stats
   getStats()
   {
      Stats stats = new Stats();

      stats.pending = _pool.getQueue().size();
      stats.threads = _pool.getPoolSize();
      
      return stats;
   }

    /**
     * Gives each new thread the pool name plus a running count, for example FCSj_IO:1 then
     * FCSj_IO:2, or null:1 for an unnamed pool.
     */
    private class FCSjThreadFactory implements ThreadFactory {
      private String name;
      private int count;
      public FCSjThreadFactory( String name ) {
         this.name = name;
         count = 0;
      }
      public Thread newThread(Runnable r) {
         Thread thread = new Thread( r );
         thread.setName( name + ":" + ++count );
         return thread;
      }
    }

    /**
     * A failure while halting one pool is logged and does not stop the rest from being halted.
     */
    public static void shutdownAll()
    {
        for (ThreadPool pool : _pools.values()) {
            try {
                pool.halt();
            } catch (Exception e) {
                if (null != _log) {
                    _log.error("ThreadPool shutdown", e);
                }
            }
        }
    }
    public int getPoolSize() {
      return _pool.getPoolSize();
    }
    public int getActiveCount() {
      return _pool.getActiveCount();
    }
    public long getTaskCount() {
      return _pool.getTaskCount();
    }
    public long getCompletedTaskCount() {
      return _pool.getCompletedTaskCount();
    }
    public int getQueuedTasks() {
      return _pool.getQueue().size();
    }
   public String getQueuedTaskNames() {
    return _pool.getQueue().toString();
    }
    public int getMaximumPoolSize() {
      return _pool.getMaximumPoolSize();
    }
    public int getCorePoolSize() {
      return _pool.getCorePoolSize();
    }
    public long getMaxIdleTimeInSeconds() {
      // Truncates to whole seconds, so a 5000 ms idle time reports 5 and 500 ms reports 0.
      return _pool.getKeepAliveTime( TimeUnit.SECONDS);
    }
    public int getQueueCapacity() {
      // Reports space still free, not total size; an unbounded queue gives close to
      // Integer.MAX_VALUE.
      return _pool.getQueue().remainingCapacity();
    }
    
}

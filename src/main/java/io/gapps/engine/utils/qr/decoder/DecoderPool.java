/*
 * Runs decoding work on one shared thread pool built when the class loads. The static block
 * creates the controller first and then the single pool. The pool's constructor stores the thread
 * limit in a static field through that controller, then reads it back to size the executor.
 * Callers submit or drop work through the public helper, whose methods lock on that one
 * controller.
 */
package io.gapps.engine.utils.qr.decoder;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DecoderPool {
  private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();

  private final ThreadPoolExecutor executor;
  private static int maxThreads;
  private static final long keepAliveTime = 0L;
  public static final DecoderPool.PoolController helper;
  private static DecoderPool instance;

  private DecoderPool() {
    // Core pool size follows the CPU count; the upper limit is twice that.
    int numOfCores = Runtime.getRuntime().availableProcessors();
    // This must run before the executor is built, because the maximum pool size is read from the
    // static field it sets; 4 cores gives a core size of 4 and a maximum of 8.
    PoolController.applyMaxThreads(helper, numOfCores * 2);
    // A keep-alive of 0 ends threads above the core count as soon as they go idle; the queue is
    // unbounded, so tasks wait in it once all core threads are busy.
    this.executor = new ThreadPoolExecutor(numOfCores, PoolController.threadLimitOf(helper), PoolController.keepAliveOf(helper), TimeUnit.SECONDS, taskQueue);
  }

  public static final DecoderPool getInstance() {
    return instance;
  }

  public static final ThreadPoolExecutor executorOf(DecoderPool pool) {
    return pool.executor;
  }

  public static final void setMaxThreads(int maxThreads) {
    DecoderPool.maxThreads = maxThreads;
  }

  public static final int getMaxThreads() {
    return maxThreads;
  }

  public static final long getKeepAliveTime() {
    return keepAliveTime;
  }

  static {
    // This must come before the pool is created, since the constructor calls through helper, which
    // would otherwise still be null.
    helper = new DecoderPool.PoolController();
    instance = new DecoderPool();
  }

  public static final class PoolController {
    public static final int threadLimitOf(PoolController controller) {
      return controller.getMaxThreads();
    }

    private final void setMaxThreads(int limit) {
      DecoderPool.setMaxThreads(limit);
    }

    public static final void applyMaxThreads(PoolController controller, int limit) {
      controller.setMaxThreads(limit);
    }

    public static final long keepAliveOf(PoolController controller) {
      return controller.getKeepAliveTime();
    }

    private final DecoderPool getPool() {
      return DecoderPool.getInstance();
    }

    private final int getMaxThreads() {
      return DecoderPool.getMaxThreads();
    }

    private final long getKeepAliveTime() {
      return DecoderPool.getKeepAliveTime();
    }

    /**
     * Drops queued tasks that have not started; tasks already running are left to finish.
     */
    public final synchronized void purgeQueue() {
      DecoderPool.executorOf(this.getPool()).getQueue().clear();
      DecoderPool.executorOf(this.getPool()).purge();
    }

    public final synchronized void execute(Runnable runnable) {
      Intrinsics.checkParameterIsNotNull(runnable, "runnable");
      DecoderPool.executorOf(this.getPool()).execute(runnable);
    }

    private PoolController() {
    }
  }
}

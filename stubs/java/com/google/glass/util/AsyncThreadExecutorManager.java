// Stand-in for the Glass platform's AsyncThreadExecutorManager, written from its callers.
package com.google.glass.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Holds the one executor shared for background work. */
public class AsyncThreadExecutorManager {

  private static final int POOL_SIZE = 4;
  private static final long KEEP_ALIVE_SECONDS = 30;

  private static final ThreadPoolExecutor EXECUTOR =
      new ThreadPoolExecutor(
          POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

  static {
    EXECUTOR.allowCoreThreadTimeOut(true);
  }

  private AsyncThreadExecutorManager() {}

  public static ThreadPoolExecutor getThreadPoolExecutor() {
    return EXECUTOR;
  }
}

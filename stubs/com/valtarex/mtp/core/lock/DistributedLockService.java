package com.valtarex.mtp.core.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the host platform's cluster-wide lock service: one lock a name, within this process.
 */
public class DistributedLockService
{
  private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

  public void lock(String name)
  {
    locks.computeIfAbsent(name, key -> new ReentrantLock()).lock();
  }

  public void unlock(String name)
  {
    locks.get(name).unlock();
  }
}

package lmu.utils;

import java.util.Vector;

/**
 * Queues tasks until their owner is ready; run executes the queued tasks in order and forgets them.
 */
public class TaskDelayer {

  Vector<Runnable> tasks = new Vector<Runnable>();

  public void add(Runnable task) {
    tasks.add(task);
  }

  public void run() {
    Vector<Runnable> todo = tasks;
    tasks = new Vector<Runnable>();
    for(Runnable r : todo) {
      r.run();
    }
  }
}

package lmu.utils;

import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** runs jobs on a pool of threads */
public class ThreadUtils {

	/**
	 * Runs job on every element with nthreads threads. With wait it blocks until all are done,
	 * looking every pollMillis ms (progress, if given, gets the number done at each look), gives up
	 * after timeoutSec seconds unless that is negative, and rethrows the first failure of a job.
	 */
	public static <A> void runLambdas(Collection<A> jobs, Consumer<A> job, int nthreads, int pollMillis,
			boolean wait, int timeoutSec, Consumer<Integer> progress) {
		ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, nthreads));
		Vector<Future<?>> futures = new Vector<>();
		for (A a : jobs) {
			futures.add(pool.submit(() -> job.accept(a)));
		}
		pool.shutdown();
		if (!wait) {
			return;
		}
		long end = System.currentTimeMillis() + 1000L * timeoutSec;
		try {
			while (!pool.awaitTermination(Math.max(1, pollMillis), TimeUnit.MILLISECONDS)) {
				if (progress != null) {
					progress.accept(ObjectGetter.filteredSize(futures, f -> f.isDone()));
				}
				if (timeoutSec >= 0 && System.currentTimeMillis() > end) {
					pool.shutdownNow();
					throw new FRuntimeException("jobs not done after %d s", timeoutSec);
				}
			}
			for (Future<?> f : futures) {
				f.get();
			}
		} catch (InterruptedException e) {
			pool.shutdownNow();
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
		}
	}
}

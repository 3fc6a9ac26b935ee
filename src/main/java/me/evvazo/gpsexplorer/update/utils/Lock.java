/*
 * One thread waits in get() while another completes it once with done() or error(); the latch
 * countdown makes the stored fields visible to the waiter.
 */
package me.evvazo.gpsexplorer.update.utils;

import java.util.concurrent.CountDownLatch;

// a one-shot latch: get() blocks until done() or error()
public class Lock<T> {
    private final CountDownLatch latch = new CountDownLatch(1);
    private T value;
    private Throwable error;

    public void done(T value) {
        this.value = value;
        latch.countDown();
    }

    public void error(Throwable error) {
        this.error = error;
        latch.countDown();
    }

    public T get() throws Exception {
        latch.await();
        // Exceptions are rethrown as they are and other Throwables are wrapped; if both done and
        // error were called, the error wins.
        if (error instanceof Exception) {
            throw (Exception) error;
        }
        if (error != null) {
            throw new Exception(error);
        }
        return value;
    }
}

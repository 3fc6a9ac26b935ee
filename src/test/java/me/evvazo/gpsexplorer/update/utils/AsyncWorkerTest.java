/*
 * Checks with Robolectric that AsyncWorker runs a call's work off the main thread and hands its
 * success, fail and always callbacks back on the main looper, that any gathers named results into
 * one map, and that a cancelled call delivers nothing. Every callback goes through onMain, which
 * asserts it is on the main looper and records the value. awaitDelivered then waits for those
 * values.
 */
package me.evvazo.gpsexplorer.update.utils;

import static org.junit.Assert.*;

import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AsyncWorkerTest {
    private final List<Object> delivered = new ArrayList<>();

    private void awaitDelivered(int count) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, for about 5 s in all. Each pass runs the tasks
        // queued on the main looper so that posted callbacks get delivered. It fails if the count
        // is still wrong at the end.
        for (int i = 0; i < 500 && delivered.size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, delivered.size());
    }

    private void onMain(Object value) {
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        delivered.add(value);
    }

    @Test
    public void runsOffTheMainThreadAndDeliversOnIt() throws Exception {
        Thread main = Thread.currentThread();
        AsyncWorker.Call<Thread> call = AsyncWorker.call(Thread::currentThread).success(this::onMain).always(() -> onMain("always"));
        assertSame(call, call.run());
        awaitDelivered(2);
        // The first delivered value is the Thread the work ran on, and success is delivered before
        // always.
        assertNotSame(main, delivered.get(0));
        assertEquals("always", delivered.get(1));
        assertTrue(call.isFinished());
    }

    @Test
    public void deliversErrorsOnTheMainThread() throws Exception {
        AsyncWorker.call(() -> { throw new IOException("offline"); })
                .success(this::onMain).fail(e -> onMain(e.getMessage())).always(() -> onMain("always")).run();
        awaitDelivered(2);
        assertEquals("offline", delivered.get(0));
        assertEquals("always", delivered.get(1));
    }

    @Test
    public void anyHandsOnEveryResultByName() throws Exception {
        // The first lambda takes the map of results keyed by each call's name. It is the only
        // thing delivered, so one value is awaited.
        AsyncWorker.any(res -> onMain(res), this::onMain,
                AsyncWorker.call(() -> 1).name("one"), AsyncWorker.call(() -> "two").name("two"));
        awaitDelivered(1);
        Map<?, ?> results = (Map<?, ?>) delivered.get(0);
        assertEquals(1, results.get("one"));
        assertEquals("two", results.get("two"));
    }

    @Test
    public void cancelledCallDeliversNothing() throws Exception {
        AsyncWorker.Call<Integer> call = AsyncWorker.call(() -> 1).success(this::onMain).run();
        call.cancel();
        // Drains the main looper for about 250 ms, so any delivery that the cancel did not stop
        // would show up in delivered.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(delivered.isEmpty());
    }
}

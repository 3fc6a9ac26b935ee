/*
 * A Call wraps a Task with optional callbacks set through chained setters; run() executes the task
 * on a shared pool, and deliver() posts the outcome to the main looper, where success or fail
 * fires and then always. any() folds several calls into one outer call whose worker runs them in
 * turn.
 */
package me.evvazo.gpsexplorer.update.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

// runs a task off the main thread and hands its result or error to callbacks on the main thread
public class AsyncWorker {
    /**
     * A cached pool starts threads on demand and reuses idle ones, with no upper limit on how many
     * run at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public interface Task<T> {
        T call() throws Exception;
    }

    public static <T> Call<T> call(Task<T> task) {
        return new Call<>(task);
    }

    // runs all calls and hands their results to onSuccess by name, or the first error to onFail
    public static void any(Consumer<Map<String, Object>> onSuccess, Consumer<Throwable> onFail, Call<?>... calls) {
        // The inner calls run one after another on the outer worker thread through blockingGet, so
        // their own callbacks never fire and a failure stops the remaining calls. Results are
        // keyed by name, so unnamed or equally named calls overwrite each other and the last one
        // wins.
        call(() -> {
            Map<String, Object> results = new HashMap<>();
            for (Call<?> call : calls) {
                results.put(call.name, call.blockingGet());
            }
            return results;
        }).success(onSuccess).fail(onFail).run();
    }

    public static class Call<T> {
        private final Task<T> task;
        private String name;
        private Consumer<T> onSuccess;
        private Consumer<Throwable> onFail;
        private Runnable onAlways;
        private volatile boolean finished;
        private volatile boolean cancelled;

        Call(Task<T> task) {
            this.task = task;
        }

        public Call<T> name(String name) {
            this.name = name;
            return this;
        }

        public Call<T> success(Consumer<T> onSuccess) {
            this.onSuccess = onSuccess;
            return this;
        }

        public Call<T> fail(Consumer<Throwable> onFail) {
            this.onFail = onFail;
            return this;
        }

        public Call<T> always(Runnable onAlways) {
            this.onAlways = onAlways;
            return this;
        }

        /**
         * Each run() submits the task again, so calling it twice runs the task twice.
         */
        public Call<T> run() {
            EXECUTOR.execute(() -> {
                T result = null;
                Throwable error = null;
                try {
                    result = task.call();
                } catch (Throwable e) {
                    error = e;
                }
                deliver(result, error);
            });
            return this;
        }

        private void deliver(T result, Throwable error) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // finished is set before the cancel check, so a cancelled call still reports
                // finished once its task ends; a cancelled call also skips onAlways.
                finished = true;
                if (cancelled) {
                    return;
                }
                // A null result without an error still counts as success.
                if (error == null && onSuccess != null) {
                    onSuccess.accept(result);
                } else if (error != null && onFail != null) {
                    onFail.accept(error);
                }
                if (onAlways != null) {
                    onAlways.run();
                }
            });
        }

        // runs the task on the calling thread
        public T blockingGet() throws Exception {
            // Unlike run, this invokes none of the callbacks and lets the task's exception
            // propagate; finished is set even when the task throws.
            try {
                return task.call();
            } finally {
                finished = true;
            }
        }

        public boolean isFinished() {
            return finished;
        }

        /**
         * Only suppresses the callbacks; a task that is already running continues to completion.
         */
        public void cancel() {
            cancelled = true;
        }
    }
}

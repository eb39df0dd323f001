package com.alvolor.boilerplate.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * AsyncTask that each subclass runs on the executor it prefers.
 */
public abstract class AsyncTaskV2<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public static class EXECUTORS {
        /** Shared pool for API calls and image work. */
        public static final Executor PARALLEL = AsyncTask.THREAD_POOL_EXECUTOR;
        /** Separate unbounded pool, so downloads and transliteration never wait behind PARALLEL. */
        public static final Executor SIMULTANEOUS = Executors.newCachedThreadPool();
    }

    protected abstract Executor getPreferredExecutor();

    /**
     * Each subclass decides how cancellation maps onto AsyncTask.cancel.
     */
    public abstract void cancelAsyncTask(boolean mayInterruptIfRunning);

    @SafeVarargs
    public final void executeOnPreferredExecutor(Params... params) {
        executeOnExecutor(getPreferredExecutor(), params);
    }
}

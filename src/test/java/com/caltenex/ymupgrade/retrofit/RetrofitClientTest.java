/*
 * Checks the RxJava global error handler that RetrofitClient installs. Network-style and
 * unsupported-operation errors must be swallowed, while programming errors must reach the thread's
 * uncaught exception handler.
 */
package com.caltenex.ymupgrade.retrofit;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RetrofitClientTest {

    @Test
    public void errorHandlerDropsNetworkErrorsAndRaisesBugs() throws Exception {
        // Called only for its side effect of installing the handler read below.
        RetrofitClient.getRetrofit();
        List<Throwable> raised = new ArrayList<>();
        List<Throwable> bugs = Arrays.asList(new IllegalStateException(), new NullPointerException(),
                new IllegalArgumentException());
        Thread.UncaughtExceptionHandler previous = Thread.currentThread().getUncaughtExceptionHandler();
        // Replaced so that raised errors are collected instead of going to the default handler. It
        // is restored afterward so later tests keep the default.
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> raised.add(error));
        // The first four must be dropped, including an IOException wrapped in
        // UndeliverableException; only the three bugs may come through.
        for (Throwable error : Arrays.asList(new IOException(), new InterruptedException(),
                new UndeliverableException(new IOException()), new UnsupportedOperationException(),
                bugs.get(0), bugs.get(1), bugs.get(2))) {
            RxJavaPlugins.getErrorHandler().accept(error);
        }
        Thread.currentThread().setUncaughtExceptionHandler(previous);
        // The same instances must come through in the order they were thrown, so nothing extra was
        // raised and none was wrapped.
        assertEquals(bugs, raised);
    }
}

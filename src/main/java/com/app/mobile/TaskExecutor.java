/*
 * Holds two separate single-thread executors, so tasks submitted to either run one at a time in
 * submission order.
 */
package com.app.mobile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TaskExecutor {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
}

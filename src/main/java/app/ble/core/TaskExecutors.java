/*
 * Shared direct executor: callbacks run on the thread completing the future.
 */
package app.ble.core;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

public class TaskExecutors {
    public static final Executor executor = MoreExecutors.directExecutor();
}

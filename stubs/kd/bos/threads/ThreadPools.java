// Stand-in for the host platform's ThreadPools: a fixed pool of daemon threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {

    public static ExecutorService newExecutorService(String name, int size) {
        return Executors.newFixedThreadPool(size, runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}

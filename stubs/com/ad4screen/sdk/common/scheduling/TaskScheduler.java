// Stand-in for the push SDK's TaskScheduler, which no registry serves: runs tasks later, one at a time, on a
// background thread; a Task scheduled while one with the same class key is still waiting is merged into it.
package com.ad4screen.sdk.common.scheduling;

import android.content.Context;

import com.ad4screen.sdk.common.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskScheduler
{
    private static TaskScheduler instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Tasks queued but not started yet, by class key.
     */
    private final Map<String, Task> waiting = new HashMap<String, Task>();

    private TaskScheduler()
    {
    }

    public static synchronized TaskScheduler getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new TaskScheduler();
        }
        return instance;
    }

    /**
     * Queues the task and returns at once; it runs after the tasks queued before it.
     */
    public void schedule(Runnable task)
    {
        if (!(task instanceof Task))
        {
            executor.execute(task);
            return;
        }
        final String key = ((Task) task).getClassKey();
        synchronized (waiting)
        {
            Task queued = waiting.get(key);
            if (queued != null)
            {
                waiting.put(key, queued.merge((Task) task));
                return;
            }
            waiting.put(key, (Task) task);
        }
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Task next;
                synchronized (waiting)
                {
                    next = waiting.remove(key);
                }
                next.run();
            }
        });
    }
}

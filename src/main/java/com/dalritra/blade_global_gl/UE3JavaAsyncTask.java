package com.dalritra.blade_global_gl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance registers itself on construction. A tick runs its callback once, then drops it.
 */
public class UE3JavaAsyncTask 
{
    /** If all the callbacks to this task have been completed and are ready to be executed, run this on the game thread. */
    CallbackInterface GameThreadCallback;

    /** List of currently registered tasks */
    private static List<UE3JavaAsyncTask> RunningTasks = new ArrayList<UE3JavaAsyncTask>();
    /**
     * Flag set by the User or the intent to let the game know that the task is completed and is ready to execute the callback on
     * the game thread.
     */
    private AtomicInteger IsReadyForGameThread = new AtomicInteger(0);

    /**
     * Uses the same class lock as TickAsyncTasks, so the list never changes mid-iteration from
     * another thread.
     */
    UE3JavaAsyncTask()
    {
        synchronized(UE3JavaAsyncTask.class)
        {
            RunningTasks.add(this);
        }
    }
    /**
     * Let the game know that the task has been completed. The callback runs when the module ticks
     */
    public void FinishedTask()
    {
        // Any count above zero means finished. Extra calls have no effect once the task is
        // removed.
        IsReadyForGameThread.incrementAndGet();
    }
    /**
     * Check if a task is completed and run the callback.
     * @return true if the task is completed and the callback has been run.
     */
    private boolean CheckForCompletion()
    {
        boolean bRan = false;
        if (IsReadyForGameThread.get()>0)
        {
            // A task with no callback still counts as completed and is removed.
            if (null!=GameThreadCallback)
            {
                // Runs under the class lock while RunningTasks is being iterated, so a callback
                // must not construct a new task.
                GameThreadCallback.Execute();
            }
            bRan = true;
        }
        return bRan;
    }

    /** Called from the module to allow corutines to run */
    public static void TickAsyncTasks()
    {
        synchronized(UE3JavaAsyncTask.class)
        {
            // Removal is deferred because removing inside the for-each would throw
            // ConcurrentModificationException.
            List<UE3JavaAsyncTask> removeTasks = new ArrayList<UE3JavaAsyncTask>();
            for (UE3JavaAsyncTask Task : RunningTasks)
            {
                if (Task.CheckForCompletion()) 
                {
                    removeTasks.add(Task);
                }
            }
            RunningTasks.removeAll(removeTasks);
        }
    }
    /** Implement callbacks using this */
    public interface CallbackInterface
    {
        public abstract void Execute();
    };
}

/*
 * Stand-in for the magazine engine's task (the engine's task library is not served). A task runs
 * process() on the task manager's thread; tasks linked to it run after it, in order, given its
 * result when so linked. Events of a task reach its own listeners and those of the first task of
 * its chain (head()). A finished task adds its weight to the chain's GlobalProgress.
 */
package com.aquafadas.tasks;

import com.aquafadas.events.EventArgs;
import com.aquafadas.events.GenericEvent;
import com.aquafadas.events.SimpleEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Task<Params, Progress, Result> {
    private final List<Task<?, ?, ?>> next = new CopyOnWriteArrayList<Task<?, ?, ?>>();
    private final List<Boolean> passResult = new CopyOnWriteArrayList<Boolean>();
    private final List<SimpleEvent> cancelListeners = new CopyOnWriteArrayList<SimpleEvent>();
    private final List<SimpleEvent> allCompleteListeners = new CopyOnWriteArrayList<SimpleEvent>();
    private final List<GenericEvent<Exception>> exceptionListeners = new CopyOnWriteArrayList<GenericEvent<Exception>>();
    private final List<GenericEvent<GlobalProgress>> progressListeners = new CopyOnWriteArrayList<GenericEvent<GlobalProgress>>();
    private final List<GenericEvent<Result>> completeListeners = new CopyOnWriteArrayList<GenericEvent<Result>>();
    private final GlobalProgress globalProgress = new GlobalProgress();
    private volatile Task<?, ?, ?> previous;
    private volatile boolean cancelled;
    private Object tag;
    private double progressWeight;
    private Task<?, ?, ?> playBackHead;

    protected abstract Result process(Params param) throws Exception;

    public Task<?, ?, ?> head() {
        Task<?, ?, ?> t = this;
        while (t.previous != null) {
            t = t.previous;
        }
        return t;
    }

    public void linkedTo(Task<?, ?, ?> task) {
        linkedTo(task, false);
    }

    /** Runs task after this one; with passResult, this one's result is its parameter. */
    public void linkedTo(Task<?, ?, ?> task, boolean passResult) {
        task.previous = this;
        next.add(task);
        this.passResult.add(passResult);
    }

    public void setPlayBackHead(Task<?, ?, ?> task) {
        playBackHead = task;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public double getProgressWeight() {
        return progressWeight;
    }

    public void setProgressWeight(double weight) {
        progressWeight = weight;
    }

    public GlobalProgress getGlobalProgress() {
        return head() == this ? globalProgress : head().getGlobalProgress();
    }

    public boolean isCancelled() {
        return cancelled || head().cancelled;
    }

    public void cancel(boolean mayInterruptIfRunning) {
        if (!cancelled) {
            cancelled = true;
            for (Task<?, ?, ?> t : targets()) {
                for (SimpleEvent e : t.cancelListeners) {
                    e.performed(this);
                }
            }
        }
    }

    private List<Task<?, ?, ?>> targets() {
        List<Task<?, ?, ?>> list = new ArrayList<Task<?, ?, ?>>();
        list.add(this);
        if (head() != this) {
            list.add(head());
        }
        return list;
    }

    /** Reports the running task's progress, a percentage. */
    protected void publishProgress(int percent) {
        getGlobalProgress().setProgress(new SimpleProgress(percent));
        for (Task<?, ?, ?> t : targets()) {
            for (GenericEvent<GlobalProgress> e : t.progressListeners) {
                e.performed(this, new EventArgs<GlobalProgress>(getGlobalProgress()));
            }
        }
    }

    /** Runs this task, then the tasks linked to it; stops at a failure or a cancel. */
    @SuppressWarnings("unchecked")
    void execute(Object param) {
        if (isCancelled()) {
            return;
        }
        Result result;
        try {
            result = process((Params) param);
        } catch (Exception ex) {
            for (Task<?, ?, ?> t : targets()) {
                for (GenericEvent<Exception> e : t.exceptionListeners) {
                    e.performed(this, new EventArgs<Exception>(ex));
                }
            }
            return;
        }
        if (isCancelled()) {
            return;
        }
        publishProgress(100);
        getGlobalProgress().addGlobalProgress(progressWeight);
        for (GenericEvent<Result> e : completeListeners) {
            e.performed(this, new EventArgs<Result>(result));
        }
        if (next.isEmpty()) {
            for (SimpleEvent e : head().allCompleteListeners) {
                e.performed(this);
            }
            return;
        }
        for (int i = 0; i < next.size(); i++) {
            next.get(i).execute(passResult.get(i) ? result : null);
        }
    }

    public void addWeakCancelListener(SimpleEvent e) {
        cancelListeners.add(e);
    }

    public void removeWeakCancelListener(SimpleEvent e) {
        cancelListeners.remove(e);
    }

    public void addWeakAllTasksCompleteListener(SimpleEvent e) {
        allCompleteListeners.add(e);
    }

    public void removeWeakAllTasksCompleteListener(SimpleEvent e) {
        allCompleteListeners.remove(e);
    }

    public void addWeakExceptionListener(GenericEvent<Exception> e) {
        exceptionListeners.add(e);
    }

    public void removeWeakExceptionListener(GenericEvent<Exception> e) {
        exceptionListeners.remove(e);
    }

    public void addWeakGlobalProgressListener(GenericEvent<GlobalProgress> e) {
        progressListeners.add(e);
    }

    public void removeWeakGlobalProgressListener(GenericEvent<GlobalProgress> e) {
        progressListeners.remove(e);
    }

    public void addWeakCompleteListener(GenericEvent<Result> e) {
        completeListeners.add(e);
    }
}

/*
 * Delivers events to subscribers off the posting thread, in order, with at most one executor task
 * at a time. enqueue wraps the subscription and event in a pending post, queues it and submits run
 * to the bus's executor only when no task is active. run drains the queue until a poll comes back
 * empty twice, the second time under the lock that enqueue also holds.
 */
package com.ralravel.zalo.libevenbus;

import com.ralravel.zalo.zalosdk.core.log.Log;

final class BackgroundPoster implements Runnable {

    private final PendingPostQueue queue;
    private final EventBus eventBus;

    /**
     * Guarded by this object's lock in enqueue and in the empty-queue exit, so a post cannot be
     * queued while no task is left to run it.
     */
    private volatile boolean executorRunning;

    BackgroundPoster(EventBus eventBus) {
        this.eventBus = eventBus;
        queue = new PendingPostQueue();
    }

    public void enqueue(Subscription subscription, Object event) {
        PendingPost pendingPost = PendingPost.obtainPendingPost(subscription, event);
        synchronized (this) {
            queue.enqueue(pendingPost);
            if (!executorRunning) {
                executorRunning = true;
                eventBus.getExecutorService().execute(this);
            }
        }
    }

    @Override
    public void run() {
        try {
            try {
                while (true) {
                    PendingPost pendingPost = queue.poll(1000);
                    if (pendingPost == null) {
                        // Re-polls under the lock so that a post enqueued after the first poll is
                        // delivered and not left without a task.
                        synchronized (this) {
                            // Check again, this time in synchronized
                            pendingPost = queue.poll();
                            if (pendingPost == null) {
                                executorRunning = false;
                                return;
                            }
                        }
                    }
                    eventBus.invokeSubscriber(pendingPost);
                }
            } catch (InterruptedException e) {
                Log.w("Event", Thread.currentThread().getName() + " was interruppted", e);
            }
        } finally {
            // Also clears the flag if delivery throws or the thread is interrupted, so a later
            // enqueue starts a new task.
            executorRunning = false;
        }
    }
}

package com.ralravel.zalo.libevenbus;

import com.ralravel.zalo.zalosdk.core.log.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The part of the event bus that the background poster uses: the threads it runs on and the call
 * of a subscriber with its event.
 */
public class EventBus {
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Calls the subscription's method on its subscriber with the post's event. An exception thrown
     * by the subscriber is logged and the delivery of later events goes on.
     */
    void invokeSubscriber(PendingPost pendingPost) {
        Subscription subscription = pendingPost.subscription;
        try {
            subscription.method.invoke(subscription.subscriber, pendingPost.event);
        } catch (InvocationTargetException e) {
            Log.e(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unexpected exception", e);
        }
    }
}

package com.ralravel.zalo.libevenbus;

/**
 * An event waiting to be handed to one subscription.
 */
final class PendingPost {
    final Object event;
    final Subscription subscription;

    private PendingPost(Object event, Subscription subscription) {
        this.event = event;
        this.subscription = subscription;
    }

    static PendingPost obtainPendingPost(Subscription subscription, Object event) {
        return new PendingPost(event, subscription);
    }
}

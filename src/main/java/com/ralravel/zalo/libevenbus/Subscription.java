package com.ralravel.zalo.libevenbus;

import java.lang.reflect.Method;

/**
 * A subscriber object and the method of it that receives an event.
 */
final class Subscription {
    final Object subscriber;
    final Method method;

    Subscription(Object subscriber, Method method) {
        this.subscriber = subscriber;
        this.method = method;
    }
}

package com.ralravel.zalo.libevenbus;

import java.util.ArrayDeque;

/**
 * A first-in first-out queue of pending posts, safe to use from several threads.
 */
final class PendingPostQueue {
    private final ArrayDeque<PendingPost> posts = new ArrayDeque<PendingPost>();

    synchronized void enqueue(PendingPost pendingPost) {
        posts.addLast(pendingPost);
        notifyAll();
    }

    /**
     * The oldest post, or null when the queue is empty.
     */
    synchronized PendingPost poll() {
        return posts.pollFirst();
    }

    /**
     * Waits up to maxMillisToWait for a post when the queue is empty; null if none came.
     */
    synchronized PendingPost poll(int maxMillisToWait) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillisToWait;
        while (posts.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(left);
        }
        return poll();
    }
}

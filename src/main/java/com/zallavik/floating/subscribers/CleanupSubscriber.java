/*
 * Receives the outcome of FloatingService.cleanupAsync on that method's worker thread.
 */
package com.zallavik.floating.subscribers;

public interface CleanupSubscriber {
    void onSuccess();
    void onError(Exception e);
}

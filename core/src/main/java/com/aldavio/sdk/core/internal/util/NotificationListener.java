/*
 * A callback for named notifications. Its userInfo payload is free-form, and its type depends on
 * the notification.
 */
package com.aldavio.sdk.core.internal.util;

/**
 * Receives the notifications posted through {@link NotificationCenter} under the names it was
 * added for, on the thread it was added from.
 */
public interface NotificationListener {
    void handleNotification(String notificationName, Object userInfo);
}

/*
 * Delivers named notifications to listeners on the thread each listener was registered from.
 * addNotificationListener stores a weak reference to the listener under the name in listenerMap,
 * and maps that same reference to the calling thread's Handler in handlerMap. postNotification
 * walks the name's list, looks up each reference's Handler and queues a NotificationRunnable on
 * it. handleNotification therefore runs later on that thread's Looper, not on the poster's thread.
 */
package com.aldavio.sdk.core.internal.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

public class NotificationCenter
{
    //  ========================================================================
    //  Class Members
    //  ========================================================================
    private static volatile NotificationCenter instance;

    //  ========================================================================
    //  Static Methods
    //  ========================================================================
    public static NotificationCenter getInstance()
    {
        // Double-checked locking: volatile makes other threads see a fully built instance, and the
        // second check under the lock stops two threads from each creating one.
        if(instance == null)
        {
            synchronized (NotificationCenter.class)
            {
                if(instance == null)
                    instance = new NotificationCenter();
            }
        }

        return instance;
    }

    //  ========================================================================
    //  Instance Members
    //  ========================================================================
    private Hashtable<String, ArrayList<WeakReference<NotificationListener>>> listenerMap;
    /**
     * Keys are WeakReference objects, which compare by identity, so only the exact reference
     * stored in listenerMap finds its Handler.
     */
    private Hashtable<WeakReference<NotificationListener>, Handler> handlerMap;

    private ThreadLocal<NotificationHandler> handlerLocal;

    private NotificationCenter()
    {
        this.listenerMap = new Hashtable<String, ArrayList<WeakReference<NotificationListener>>>();
        this.handlerMap = new Hashtable<WeakReference<NotificationListener>, Handler>();
        this.handlerLocal = new ThreadLocal<NotificationHandler>();
    }

    public void addNotificationListener(String notificationName, NotificationListener listener)
    {
        // Creates at most one Handler per thread, bound to the calling thread's Looper. On a
        // thread without a Looper the Handler constructor throws, so registration must come from a
        // Looper thread such as the main thread.
        NotificationHandler handler = handlerLocal.get();
        if(handler == null)
        {
            handler = new NotificationHandler();
            handlerLocal.set(handler);
        }

        //  Get a list of listeners for this notification
        ArrayList<WeakReference<NotificationListener>> listeners = listenerMap.get(notificationName);
        if(listeners == null)
        {
            listeners = new ArrayList<WeakReference<NotificationListener>>();
            listenerMap.put(notificationName, listeners);
        }

        boolean found = false;
        for(WeakReference<NotificationListener> curr : listeners)
        {
            if(curr.get() == null)
                continue;

            // Equal listeners register once per name. A repeat call keeps the first handler, if
            // a removal under another name has not cleared it.
            if(curr.get().equals(listener) && handlerMap.containsKey(curr))
            {
                found = true;
                break;
            }
        }

        if(!found)
        {
            // Only a weak reference is held, so the caller must keep the listener strongly
            // reachable to go on receiving notifications. Once it is collected, postNotification
            // skips it.
            WeakReference<NotificationListener> ref = new WeakReference<NotificationListener>(listener);
            handlerMap.put(ref, handler);
            listeners.add(ref);
        }
    }

    public void removeNotificationListener(String notificationName, NotificationListener listener)
    {
        ArrayList<WeakReference<NotificationListener>> remove = new ArrayList<WeakReference<NotificationListener>>();
        // Scans every registered reference, not only those under notificationName. The listener
        // therefore loses its Handler under all names, and cleared references of any listener are
        // swept too.
        for(WeakReference<NotificationListener> curr: handlerMap.keySet())
        {
            if(curr.get() == null || curr.get().equals(listener))
                remove.add(curr);
        }
        // Removal happens after the scan so handlerMap is not changed while its key set is being
        // iterated.
        for(WeakReference<NotificationListener> curr : remove)
        {
            handlerMap.remove(curr);
        }

        ArrayList<WeakReference<NotificationListener>> listeners = listenerMap.get(notificationName);
        if(listeners == null)
            return;

        // Matches by reference identity, so only this name's list is pruned. The listener's
        // references under other names remain, but they have no Handler and postNotification skips
        // them.
        listeners.removeAll(remove);
    }

    public void postNotification(String notificationName, Object userInfo)
    {
        ArrayList<WeakReference<NotificationListener>> listeners = listenerMap.get(notificationName);
        if(listeners == null)
            return;

        for(WeakReference<NotificationListener> curr : listeners)
        {
            // The strong local keeps the listener alive until the queued runnable has run.
            NotificationListener l = curr.get();
            if(l == null)
                continue;

            Handler handler = handlerMap.get(curr);
            if(handler == null)
                continue;

            // The runnable becomes the message's callback. Every listener gets the same userInfo
            // object, possibly on different threads.
            Message toRun = Message.obtain(handler, new NotificationRunnable(l, notificationName, userInfo));
            handler.sendMessage(toRun);
        }
    }

    //  ========================================================================
    //  Internal Class for Handling the Notification
    //  ========================================================================
    private static class NotificationRunnable implements Runnable
    {
        private NotificationListener listener;
        private String name;
        private Object userInfo;

        private NotificationRunnable(NotificationListener listener, String name, Object userInfo)
        {
            this.listener = listener;
            this.name = name;
            this.userInfo = userInfo;
        }

        @Override
        public void run()
        {
            listener.handleNotification(name, userInfo);
        }
    }

    //  ========================================================================
    //  Internal Class for handling Notifications
    //  ========================================================================
    private static class NotificationHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.v("MMNotificationHandler", "Executing Callback");
            msg.getCallback().run();
        }
    }
}

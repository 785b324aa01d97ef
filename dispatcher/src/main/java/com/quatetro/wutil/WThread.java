package com.quatetro.wutil;

import com.quatetro.logging.Log;
import com.quatetro.logging.LogFactory;

/**
 * A thread whose body is {@link #runThread()}: subclasses override it, and by default it runs the
 * {@link Runnable} given to the constructor. A throwable escaping the body is logged.
 */
public class WThread extends Thread {

    private static final Log logger = LogFactory.getLog("wutil");

    public WThread() {
        super();
    }

    public WThread(String name) {
        super(name);
    }

    public WThread(ThreadGroup group, Runnable target, String name) {
        super(group, target, name);
    }

    @Override
    public final void run() {
        try {
            runThread();
        } catch (Throwable t) {
            logger.error("Uncaught exception in thread " + getName(), t, new Object[0]);
        }
    }

    /** The body of the thread: runs the target given to the constructor, if any. */
    public void runThread() {
        super.run();
    }
}

package com.dallavo.frigg.signapplet.server;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Effect {

    static Logger logger = LoggerFactory.getLogger(Effect.class);

    /**
     * notifyCallback receives the monitor object so another thread can later pass it to
     * notifyWaitObject. Returns on notify, interrupt or after timeout_ms. The monitor is held from
     * before the callback until the wait, so a notify from another thread cannot come in between.
     */
    static void waitForCallback(Consumer<Object> notifyCallback, int timeout_ms) {
        Object obj = new Object();
        synchronized (obj) {
            notifyCallback.accept(obj);
            wait(obj, timeout_ms);
        }
    }

    static void notifyWaitObject(Object obj) {
        synchronized (obj) {
            obj.notifyAll();
        }
    }

    /**
     * timeout_ms of 0 waits until notified. An interrupt is logged and ends the wait early; the
     * thread keeps its interrupt status.
     */
    static void wait(Object obj, int timeout_ms) {
        synchronized (obj) {
            try {
                obj.wait(timeout_ms);
            } catch (InterruptedException ex) {
                logger.warn("", ex);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * An interrupt is logged and ends the sleep early; the thread keeps its interrupt status.
     */
    static void sleep(int milliSeconds) {
        try {
            Thread.sleep(milliSeconds);
        } catch (InterruptedException ex) {
            logger.error("", ex);
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Contract taking a call name, its argument values and a Continuation that accepts a JSON
 * response.
 */
package com.dallavo.frigg.signapplet.server;

public interface CallAndContinue {
    void f(String name, Object[] values, Continuation conti);
}

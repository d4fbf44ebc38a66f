/*
 * Sends a JSON message, returning a Future that completes without a value.
 */
package com.dallavo.frigg.signapplet.server;

import java.util.concurrent.Future;

import org.json.JSONObject;

public interface Send {
    Future<Void> f(JSONObject message);
    
}

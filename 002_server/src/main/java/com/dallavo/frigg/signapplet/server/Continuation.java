/*
 * Callback that is given a JSON response object.
 */
package com.dallavo.frigg.signapplet.server;

import org.json.JSONObject;

public interface Continuation {

    void f(JSONObject response);
}

/*
 * Stand-in for the callback type of the Peppermint sign-in and social hub SDK, which the project
 * lacks. The hub stand-in (Peppermint) answers every request through it, on the UI thread.
 */
package com.daldavel.peppermint;

import org.json.JSONObject;

public interface PeppermintCallback {
    /** The reply: "type" (the request's name), "error_code" (0 on success) and its payload. */
    void run(JSONObject jsonObject);
}

package com.dradalix.pbx.interfaces;

/**
 * Answer of a RequestHandler call, delivered on the main thread. On failure the message is the
 * server's message when it sent one.
 */
public interface VolleyStringCallBack {
    void completion(boolean success, String message);
}

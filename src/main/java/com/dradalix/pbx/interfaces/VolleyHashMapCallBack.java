package com.dradalix.pbx.interfaces;

import java.util.HashMap;

/**
 * Answer of a RequestHandler call that gives several values, delivered on the main thread.
 */
public interface VolleyHashMapCallBack {
    void completion(boolean success, HashMap response);
}

package com.dradalix.pbx.interfaces;

/**
 * Told whether merging the calls into a conference finished.
 */
public interface MergeCallsCallback {
    void completion(boolean finished);
}

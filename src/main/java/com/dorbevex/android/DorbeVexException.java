/*
 * Unchecked exception of the SDK, with a factory for the error thrown when the SDK has not been
 * initialised.
 */
package com.dorbevex.android;

public class DorbeVexException extends RuntimeException {

    public DorbeVexException(String message) {
        super(message);
    }

    public static DorbeVexException newNotInitializedInstance() {
        return new DorbeVexException("DorbeVex is not initialized: call DorbeVex.init(context) first");
    }
}

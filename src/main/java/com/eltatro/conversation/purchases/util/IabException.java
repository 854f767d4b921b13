/*
 * Checked exception that carries an IabResult; each constructor funnels into the (IabResult,
 * Exception) one, which takes the exception message from the result.
 */
package com.eltatro.conversation.purchases.util;

/**
 * Exception carrying an {@link IabResult}.
 */
public class IabException extends Exception {

    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult result, Exception cause) {
        // The result must not be null, since its message is read before the field is set.
        super(result.getMessage(), cause);
        mResult = result;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns an IabResult associated with this instance of IabException.
     */
    public IabResult getResult() {
        return mResult;
    }
}

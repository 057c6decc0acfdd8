/*
 * Exception for the broadcast package built on OckException, with a no-argument form, a message
 * form, and a form taking an integer code plus message.
 */
package com.huawei.ock.ucache.broadcast.exception;

import com.huawei.ock.common.exception.OckException;

public class BroadcastException extends OckException {
    /**
     * An explicit id keeps the serialized form stable when the class changes.
     */
    private static final long serialVersionUID = 7303596943486090209L;

    /**
     * BroadcastException
     */
    public BroadcastException() {
    }

    /**
     * BroadcastException
     *
     * @param message message
     */
    public BroadcastException(String message) {
        super(message);
    }

    /**
     * BroadcastException
     *
     * @param code code
     * @param message message
     */
    public BroadcastException(int code, String message) {
        super(code, message);
    }
}

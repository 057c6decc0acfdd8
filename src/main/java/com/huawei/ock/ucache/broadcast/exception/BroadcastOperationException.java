/*
 * Another OckException subclass with the same three constructors; as a distinct type it can be
 * caught apart from the other two broadcast exceptions.
 */
package com.huawei.ock.ucache.broadcast.exception;

import com.huawei.ock.common.exception.OckException;

public class BroadcastOperationException extends OckException {
    /**
     * Each of these exception classes declares its own distinct serialVersionUID.
     */
    private static final long serialVersionUID = 5353654595565691973L;

    /**
     * BroadcastOperationException
     */
    public BroadcastOperationException() {
    }

    /**
     * BroadcastOperationException
     * @param message message
     */
    public BroadcastOperationException(String message) {
        super(message);
    }

    /**
     * BroadcastOperationException
     * @param code code
     * @param message message
     */
    public BroadcastOperationException(int code, String message) {
        super(code, message);
    }
}

/*
 * Unchecked OckException subtype for resource failures; its constructors forward an optional
 * message and integer code, and the code is 0 when not supplied.
 */
package com.huawei.ock.common.exception;

/**
 * <p>资源异常</p>
 *
 */
public class ResourceException extends OckException {
    private static final long serialVersionUID = 729437650381204864L;

    public ResourceException() {
        super();
    }

    public ResourceException(String message) {
        super(message);
    }

    public ResourceException(int code, String message) {
        super(code, message);
    }
}

/*
 * Unchecked OckException subtype for application failures; its constructors pass an optional
 * message and integer code straight up, and the code stays 0 when omitted.
 */
package com.huawei.ock.common.exception;

/**
 * <p>应用异常</p>
 *
 */
public class ApplicationException extends OckException {
    private static final long serialVersionUID = 763783234924529717L;

    public ApplicationException() {
        super();
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(int code, String message) {
        super(code, message);
    }
}

/*
 * Unchecked OckException subtype for runtime process failures; its constructors forward an
 * optional message and integer code, and the code is 0 when omitted.
 */
package com.huawei.ock.common.exception;

/**
 * <p>运行时异常</p>
 *
 */
public class ProcessException extends OckException {
    private static final long serialVersionUID = 918268547307317300L;

    public ProcessException() {
        super();
    }

    public ProcessException(String message) {
        super(message);
    }

    public ProcessException(int code, String message) {
        super(code, message);
    }
}

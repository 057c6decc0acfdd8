/*
 * Unchecked OckException subtype for common failures; its constructors forward an optional message
 * and integer code to the base class, and the code is left at 0 when omitted.
 */
package com.huawei.ock.common.exception;

/**
 * <p>Common异常</p>
 *
 */
public class CommonException extends OckException {
    private static final long serialVersionUID = 4594612735322900341L;

    public CommonException() {
        super();
    }

    public CommonException(String message) {
        super(message);
    }

    public CommonException(int code, String message) {
        super(code, message);
    }
}

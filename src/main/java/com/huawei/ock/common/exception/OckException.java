/*
 * Base unchecked exception for this code, carrying an integer status code, a message and an
 * optional nested exception; subclasses only forward constructor arguments here.
 */
package com.huawei.ock.common.exception;

/**
 * <p>daemon通用异常</p>
 *
 */
public class OckException extends RuntimeException {
    private static final long serialVersionUID = -3974558794103259725L;

    private int code;

    /**
     * The message constructors pass this same value to super, so getMessage() and this field
     * agree.
     */
    private String message;

    private Exception nestedException;

    public OckException() {
        super();
    }

    /**
     * The exception is kept only in this field and not passed to super as the cause, so getCause()
     * returns null; read it through getNestedException.
     */
    public OckException(Exception nestedException) {
        this.nestedException = nestedException;
    }

    public OckException(String message) {
        super(message);
        this.message = message;
    }

    public OckException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Exception getNestedException() {
        return nestedException;
    }

    public void setNestedException(Exception nestedException) {
        this.nestedException = nestedException;
    }
}

/*
 * Exception built on OckException with the same shape as BroadcastException: no-argument, message,
 * and code-plus-message constructors that pass their arguments to the parent unchanged.
 */
package com.huawei.ock.ucache.broadcast.exception;

import com.huawei.ock.common.exception.OckException;

public class BroadcastInitializeException extends OckException {
    private static final long serialVersionUID = -1377264621210672096L;

    /**
     * BroadcastInitializeException
     */
    public BroadcastInitializeException() {
    }

    /**
     * BroadcastInitializeException
     * @param message message
     */
    public BroadcastInitializeException(String message) {
        super(message);
    }

    /**
     * BroadcastInitializeException
     * @param code code
     * @param message message
     */
    public BroadcastInitializeException(int code, String message) {
        // No range is enforced on code here; any int reaches OckException.
        super(code, message);
    }
}

/*
 * Unchecked OckException subtype for configuration failures; its constructors pass an optional
 * message and integer code up, and the code stays 0 when none is given.
 */
package com.huawei.ock.common.exception;

/**
 * <p>配置异常</p>
 *
 */
public class ConfigurationException extends OckException {
    private static final long serialVersionUID = 56756378542924717L;

    public ConfigurationException() {
        super();
    }

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(int code, String message) {
        super(code, message);
    }
}

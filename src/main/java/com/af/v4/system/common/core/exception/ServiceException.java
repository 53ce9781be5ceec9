/*
 * Signals an error meant for the user, with an optional numeric code that callers can read back;
 * the tests expect 400 for bad input and ResourceIndexer uses 404.
 */
package com.af.v4.system.common.core.exception;

/**
 * 业务异常：用户可见的错误信息与错误码
 */
public class ServiceException extends RuntimeException {

    private final Integer code;

    /**
     * This form leaves the code null.
     */
    public ServiceException(String message) {
        this(message, null);
    }

    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}

/*
 * Result codes: positive values mean success and zero or below mean error.
 */
package com.jalrevex.sun.request;

/**
 * HTTP返回/自定义码
 */
public interface ResponseCode {

    int SUCCESS = 1;

    int SUCCESS_WITH_TOAST = 2;

    int ERROR = 0;

    int ERROR_WITH_TOAST = -1;

}

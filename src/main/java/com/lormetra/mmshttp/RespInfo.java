/*
 * Holds an HTTP status and the response text, both set only by the constructor and read through
 * the two getters.
 */
package com.lormetra.mmshttp;

/**
 * 彩信接口响应结果：HTTP状态码，以及响应内容（非200时为状态行，连接异常时为"连接异常"，彩信内容读取失败时为"彩信内容读取失败"）
 */
public class RespInfo {

    private int httpStatus;
    private String responseVal;

    public RespInfo(int iHttpStatus, String iResponseVal) {
        this.httpStatus = iHttpStatus;
        this.responseVal = iResponseVal;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getResponseVal() {
        return responseVal;
    }
}

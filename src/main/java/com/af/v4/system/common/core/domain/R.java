package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * 服务间调用的响应：状态码、消息与数据
 */
public class R<T> {

    private final int code;

    private final String msg;

    private final T data;

    private R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> R<T> ok(T data) {
        return new R<>(200, "success", data);
    }

    /**
     * 响应转为JSONObject：code、msg、data
     */
    public JSONObject parseResponseJson() {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        json.put("data", JSONObject.wrap(data));
        return json;
    }
}

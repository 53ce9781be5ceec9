/*
 * Helpers shared across modules.
 */
package com.af.v4.system.common.plugins.core;

import java.util.StringJoiner;

import org.json.JSONArray;

/**
 * 通用工具
 */
public class CommonTools {

    /**
     * 数组拼成 IN (...) 所用的列表：'a', 'b'
     */
    public static String union(JSONArray array) {
        // Every item is quoted, numbers too: [1, "a'b"] gives '1', 'a''b'. An empty array gives an
        // empty string.
        StringJoiner joiner = new StringJoiner(", ");
        array.forEach(item -> joiner.add("'" + String.valueOf(item).replace("'", "''") + "'"));
        return joiner.toString();
    }
}

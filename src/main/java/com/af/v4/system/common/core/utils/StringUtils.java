/*
 * Tells apart a null or zero-length string from one with any characters, including blanks.
 */
package com.af.v4.system.common.core.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * 是否为null或空串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}

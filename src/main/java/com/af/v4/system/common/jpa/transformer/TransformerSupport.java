/*
 * Holds a per-thread switch for value conversion, which is off unless open was called on the
 * current thread.
 */
package com.af.v4.system.common.jpa.transformer;

import java.util.Objects;

/**
 * 用于在代码中开启对map对象值转化的开关
 */
public class TransformerSupport {
    
    private static final ThreadLocal<Boolean> TransformerThreadLocal = new ThreadLocal<>();
	
	/**
     * 获取值转化开关
     */
	public static boolean get() {
		return Objects.requireNonNullElse(TransformerThreadLocal.get(), false);
	}
	
	/**
     * 开启值转化
     */
	public static void open() {
		TransformerThreadLocal.set(true);
	}
	
	 /**
     * 关闭值转化
     */
	public static void close() {
		// Removes the thread's entry instead of storing false, and get then reports false.
		TransformerThreadLocal.remove();
	}
	
}

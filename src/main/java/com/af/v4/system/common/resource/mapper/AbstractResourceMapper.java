/*
 * Keeps a registry from alias to resource path that subclasses fill through register. Lookups
 * never return null: an unknown alias gives a resource with a null path.
 */
package com.af.v4.system.common.resource.mapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 资源注册表：别名->资源路径
 */
public abstract class AbstractResourceMapper<T> {

    private final Map<String, CommonResource<T>> resourceMap = new HashMap<>();

    protected void register(String alias, String path) {
        // A duplicate alias replaces the earlier path.
        resourceMap.put(alias, new CommonResource<>(alias, path));
    }

    /**
     * 获取资源，未注册时路径为null
     */
    public CommonResource<T> getValue(String alias) {
        // The fallback object is not stored, so each miss builds a new one, and callers must check
        // getPath for null.
        return resourceMap.getOrDefault(alias, new CommonResource<>(alias, null));
    }

    public static class CommonResource<T> {

        private final String alias;

        private final String path;

        public CommonResource(String alias, String path) {
            this.alias = alias;
            this.path = path;
        }

        public String getAlias() {
            return alias;
        }

        public String getPath() {
            return path;
        }
    }
}

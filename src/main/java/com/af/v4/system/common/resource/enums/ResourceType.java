/*
 * Resource categories; ResourceIndexer puts the constant's name into its not-found messages.
 */
package com.af.v4.system.common.resource.enums;

/**
 * 资源类型
 */
public enum ResourceType {
    SQL
}

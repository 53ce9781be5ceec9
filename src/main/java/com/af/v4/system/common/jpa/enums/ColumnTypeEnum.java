/*
 * Maps the type words used in entity metadata to constants, and turns any unknown word into
 * COL_NOT_SUPPORTED.
 */
package com.af.v4.system.common.jpa.enums;

import java.util.Arrays;

/**
 * 实体属性的列类型
 */
public enum ColumnTypeEnum {
    COL_STRING("string"),
    COL_DATE("date"),
    COL_TIME("time"),
    COL_BOOLEAN("boolean"),
    COL_INTEGER("integer"),
    COL_LONG("long"),
    COL_DOUBLE("double"),
    COL_DECIMAL("decimal"),
    COL_NOT_SUPPORTED("notsupported");

    private final String value;

    ColumnTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ColumnTypeEnum toType(String value) {
        // Exact, case-sensitive match: a null or unknown word such as String gives
        // COL_NOT_SUPPORTED and never throws.
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(COL_NOT_SUPPORTED);
    }
}

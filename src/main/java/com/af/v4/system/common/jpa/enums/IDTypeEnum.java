/*
 * Maps each primary key generation word to a constant, and rejects unknown words.
 */
package com.af.v4.system.common.jpa.enums;

import java.util.Arrays;

/**
 * 实体主键的生成方式
 */
public enum IDTypeEnum {
    ID_GUID("guid"),
    ID_SEQ("sequence"),
    ID_AUTO("identity"),
    ID_ASSIGNED("assigned"),
    ID_FOREIGNER("foreign");

    private final String value;

    IDTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static IDTypeEnum toType(String value) {
        // Unlike ColumnTypeEnum, an unmatched or null word throws NoSuchElementException here, so
        // entity metadata must use one of these five words.
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElseThrow();
    }
}

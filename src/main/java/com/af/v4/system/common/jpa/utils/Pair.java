/*
 * Holds two public, mutable strings. In entity column metadata col is the column name and type the
 * column type word.
 */
package com.af.v4.system.common.jpa.utils;

import java.io.Serializable;

/**
 * 二元组：列名（或实体名）与类型（或外键名）
 */
public class Pair implements Serializable {

    public String col;

    public String type;

    public Pair(String col, String type) {
        this.col = col;
        this.type = type;
    }
}

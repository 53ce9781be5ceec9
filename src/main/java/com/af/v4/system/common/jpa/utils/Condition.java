/*
 * Builds a SQL WHERE fragment as text by appending comparisons and AND joins in call order.
 * Strings and other non-numeric values are quoted with rules that depend on the thread's current
 * database type. and() does no checking, so the caller must alternate eq and and.
 */
package com.af.v4.system.common.jpa.utils;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.alibaba.druid.DbType;

/**
 * 查询条件：Condition.build().eq("a", 1).and().eq("b", "x")
 */
public class Condition {

    private final StringBuilder value = new StringBuilder();

    public static Condition build() {
        return new Condition();
    }

    public Condition eq(String key, Object val) {
        // Example: eq("a", 1) appends a = 1 and eq("b", "x") appends b = 'x'. A null value becomes
        // the quoted text 'null', not SQL NULL.
        value.append(key).append(" = ").append(val instanceof Number || val instanceof Boolean ? val : quote(val));
        return this;
    }

    public Condition and() {
        value.append(" AND ");
        return this;
    }

    public String getValue() {
        return value.toString();
    }

    private static String quote(Object val) {
        String text = String.valueOf(val);
        // Read when eq is called, so build the condition under the same data source the query will
        // run on.
        DbType dbType = DynamicDataSource.getDbType();
        if (dbType == DbType.mysql || dbType == DbType.mariadb) {
            // Backslash is doubled only for MySQL and MariaDB. Example: O'Brien \ Co becomes
            // 'O''Brien \\ Co' there, and 'O''Brien \ Co' elsewhere.
            text = text.replace("\\", "\\\\");
        }
        return "'" + text.replace("'", "''") + "'";
    }
}

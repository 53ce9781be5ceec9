/*
 * Writes rows for one entity in a single JDBC batch on the current session's connection. Table
 * name, id name, id column and the property-to-column map come from EntityService's metadata for
 * the entity. Only the first row's keys decide the columns, and every row is then bound in that
 * order.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.utils.Pair;

import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * ClickHouse数据源的保存：所有行一次批量插入
 */
@Service
public class ClickhouseService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClickhouseService.class);

    private final SessionPool sessionPool;

    public ClickhouseService(SessionPool sessionPool) {
        this.sessionPool = sessionPool;
    }

    /**
     * 批量插入，列取自第一行中属于实体的属性，值以参数绑定
     */
    @SuppressWarnings("unchecked")
    public void save(String entityName, JSONArray rowArray) {
        // Entity metadata for the current data source, read under the keys columns, idName,
        // idColName and tableName.
        Map<String, Object> md = EntityService.getMetaMapItemByKey(entityName);
        Map<String, Pair> columns = (Map<String, Pair>) md.get("columns");
        String idName = (String) md.get("idName");
        // The array needs at least one row, because an empty array makes getJSONObject(0) throw.
        // Keys that are neither the id nor a mapped property, such as nested children, are
        // dropped.
        List<String> attrs = rowArray.getJSONObject(0).keySet().stream()
                .filter(attr -> attr.equals(idName) || columns.containsKey(attr)).toList();
        // Keeps the attrs order, so column i and parameter i + 1 refer to the same property.
        List<String> cols = attrs.stream().map(attr -> attr.equals(idName) ? (String) md.get("idColName") : columns.get(attr).col).toList();
        // One placeholder per column: three columns give VALUES (?, ?, ?).
        String sql = "INSERT INTO " + md.get("tableName") + " (" + String.join(", ", cols) + ") VALUES ("
                + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")";
        LOGGER.info("批量插入{}行：{}", rowArray.length(), sql);
        sessionPool.getSession().doWork(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object item : rowArray) {
                    JSONObject row = (JSONObject) item;
                    for (int i = 0; i < attrs.size(); i++) {
                        // A key missing from a later row, or set to JSONObject.NULL, binds SQL
                        // NULL, and keys that only later rows have are ignored.
                        statement.setObject(i + 1, row.isNull(attrs.get(i)) ? null : row.get(attrs.get(i)));
                    }
                    statement.addBatch();
                }
                // The batch goes through the session's connection, so it commits or rolls back
                // with the surrounding transaction.
                statement.executeBatch();
            }
        });
    }
}

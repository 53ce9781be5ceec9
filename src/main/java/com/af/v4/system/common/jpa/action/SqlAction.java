/*
 * Executes hand-written SQL on the JDBC connection of the current Hibernate session, so the SQL
 * joins whatever transaction holds that connection. Queries can be paged: the dialect of the
 * current data source's SessionFactory rewrites the SQL and binds the limit values. Each result
 * row becomes a JSONObject keyed by column label. Updates return the affected row count.
 */
package com.af.v4.system.common.jpa.action;

import cn.hutool.core.date.DateUtil;

import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.transformer.TransformerSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Date;

import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.engine.spi.RowSelection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 在当前事务的Session上执行SQL，查询结果每行一个JSONObject
 */
@Component
public class SqlAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlAction.class);

    private final SessionPool sessionPool;

    public SqlAction(SessionPool sessionPool) {
        this.sessionPool = sessionPool;
    }

    /**
     * 查询全部
     */
    public JSONArray queryAll(String name, String sql) {
        // Null selection skips both the rewrite and the limit binding, so the SQL runs unchanged
        // and every row comes back.
        return select(name, sql, null);
    }

    /**
     * 分页查询
     *
     * @param pageNo 页码，从0开始
     */
    public JSONArray query(String name, String sql, Integer pageNo, Integer pageSize) {
        RowSelection selection = new RowSelection();
        // Zero-based pages: page 2 of size 10 starts at row 20. A null pageNo or pageSize throws
        // NullPointerException when unboxed.
        selection.setFirstRow(pageNo * pageSize);
        selection.setMaxRows(pageSize);
        return select(name, sql, selection);
    }

    /**
     * 查询第一页，每页1000条
     */
    public JSONArray query(String name, String sql) {
        return query(name, sql, 0, 1000);
    }

    /**
     * 执行增删改，返回影响行数
     */
    public Integer exec(String name, String sql) {
        LOGGER.info("执行SQL[{}]：{}", name, sql);
        // Runs on the session's connection, so a rollback of the surrounding transaction also
        // undoes this update.
        return sessionPool.getSession().doReturningWork(connection -> {
            try (Statement statement = connection.createStatement()) {
                // Takes the SQL as plain text with nothing bound, and returns the row count from
                // executeUpdate.
                return statement.executeUpdate(sql);
            }
        });
    }

    private JSONArray select(String name, String sql, RowSelection selection) {
        //分页按当前数据源的方言改写
        LimitHandler limitHandler = sessionPool.getSessionFactory().getJdbcServices().getDialect().getLimitHandler();
        // A rewritten query gets JDBC placeholders for the limit values, which the block below
        // fills.
        String pageSql = selection == null ? sql : limitHandler.processSql(sql, selection);
        LOGGER.info("执行SQL[{}]：{}", name, pageSql);
        // Read once per query, and the same value applies to every row.
        boolean transform = TransformerSupport.get();
        return sessionPool.getSession().doReturningWork(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(pageSql)) {
                if (selection != null) {
                    // The caller's SQL has no placeholders, so binding starts at 1. The
                    // start-of-query call returns how many values it bound. For a dialect that
                    // binds only at the end it returns 0, so offset and limit then go to indexes 1
                    // and 2.
                    int index = 1 + limitHandler.bindLimitParametersAtStartOfQuery(selection, statement, 1);
                    limitHandler.bindLimitParametersAtEndOfQuery(selection, statement, index);
                    // Sets the statement's own row cap when the dialect calls for one, on top of
                    // the SQL rewrite.
                    limitHandler.setMaxRows(selection, statement);
                }
                JSONArray array = new JSONArray();
                try (ResultSet rs = statement.executeQuery()) {
                    ResultSetMetaData metaData = rs.getMetaData();
                    while (rs.next()) {
                        JSONObject row = new JSONObject();
                        // Two columns with the same label share one key, and the later column's
                        // value wins.
                        for (int i = 1; i <= metaData.getColumnCount(); i++) {
                            Object value = rs.getObject(i);
                            //开启值转化时，日期时间转为文本
                            if (transform && value instanceof Date date) {
                                value = DateUtil.formatDateTime(date);
                            }
                            // org.json drops a key when it is put with Java null, so
                            // JSONObject.NULL keeps SQL NULL columns present in the row.
                            row.put(metaData.getColumnLabel(i), value == null ? JSONObject.NULL : value);
                        }
                        array.put(row);
                    }
                }
                return array;
            }
        });
    }
}

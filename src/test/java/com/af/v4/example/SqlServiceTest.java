/*
 * Tests SqlService on registered SQL names and on raw SQL text. Before each test an order with
 * three items is saved through EntityService, and its id becomes the only query parameter. The
 * tests check paging, totals, exec row counts, the choice of SQL by database type, and timestamp
 * conversion. After each test, transformer support is closed and the master data source is
 * selected again, because some tests change both and later tests expect the defaults.
 */
package com.af.v4.example;

import static com.af.v4.example.EntityServiceTest.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.jpa.service.SqlService;

import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class SqlServiceTest {

    @Autowired
    private SqlService sqlService;

    @Autowired
    private EntityService entityService;

    /**
     * Holds only orderId and is rebuilt for each test, so each test sees its own fresh order.
     */
    private JSONObject params;

    @BeforeEach
    void saveOrderWithThreeItems() throws Exception {
        // Items go in as c, a, b with quantities 3, 1, 2. Results reading "abc" therefore show the
        // SQL's sort by name, and the quantities sum to 6.
        JSONObject order = new JSONObject().put("f_no", "Q").put("items",
                new JSONArray().put(item("c", 3)).put(item("a", 1)).put(item("b", 2)));
        // The id comes from the map that partialSave returns for the saved order.
        params = new JSONObject().put("orderId", entityService.partialSave("t_order", order).get("id"));
    }

    @AfterEach
    void backToMaster() {
        // Runs even when a test fails between open and close, so conversion does not leak into the
        // next test.
        sqlService.closeTransformerSupport();
        DynamicDataSource.setDataSource("master");
    }

    /**
     * Joins f_name from each row in result order, so a result of "ab" means exactly those two rows
     * in that order.
     */
    private static String names(JSONArray rows) {
        StringBuilder names = new StringBuilder();
        rows.forEach(row -> names.append(((JSONObject) row).getString("f_name")));
        return names.toString();
    }

    @Test
    void getSqlRendersRegisteredFileOnly() {
        // The registered template puts orderId straight into the SQL text; trim drops whitespace
        // around the rendered file.
        assertEquals("select f_name, f_qty from t_order_item where f_order_id = 7 order by f_name",
                sqlService.getSQL("orderItems", new JSONObject().put("orderId", 7)).trim());
        // A name that is not registered throws, and the message ends with that name.
        ServiceException e = assertThrows(ServiceException.class, () -> sqlService.getSQL("nope", new JSONObject()));
        assertEquals("sql语句未注册！nope", e.getMessage());
    }

    @Test
    void queryPagesFromOneAndGivesAllForPageSizeZero() {
        // Pages start at 1. With page size 2, page 1 holds a and b, and page 2 holds the remaining
        // c.
        assertEquals("ab", names(sqlService.query("orderItems", params, 1, 2)));
        assertEquals("c", names(sqlService.query("orderItems", params, 2, 2)));
        // Page size 0, or no paging arguments at all, returns every row.
        assertEquals("abc", names(sqlService.query("orderItems", params, 0)));
        assertEquals("abc", names(sqlService.query("orderItems", params)));
    }

    @Test
    void queryTotalCountsAndSumsWithoutOrderBy() {
        // When sums is an array, each column is summed under its own name, and n holds the row
        // count: 3 rows, 3+1+2 = 6.
        JSONObject byArray = sqlService.queryTotal("orderItems",
                new JSONObject().put("data", params).put("sums", new JSONArray().put("f_qty")));
        assertEquals(3, byArray.getInt("n"));
        assertEquals(6, byArray.getInt("f_qty"));
        // When sums is an object, each key names a result and its value is the expression to sum:
        // (3+1+2) × 10 = 60.
        JSONObject byObject = sqlService.queryTotal("orderItems",
                new JSONObject().put("data", params).put("sums", new JSONObject().put("total", "f_qty * 10")));
        assertEquals(60, byObject.getInt("total"));
        // The overload with a string parameter still gives a row count; dbName yields one row.
        assertEquals(1, sqlService.queryTotal("dbName", "").getInt("n"));
    }

    @Test
    void querySqlPagesAndExecGivesRowsAffected() {
        String sql = "select f_name from t_order_item where f_order_id = " + params.get("orderId") + " order by f_name";
        // Page 2 with page size 1 holds only the second sorted row, b.
        assertEquals("b", names(sqlService.querySQL("page", sql, 2, 1)));
        // A negative page size, like 0 in query, returns all rows.
        assertEquals("abc", names(sqlService.querySQL("all", sql, -1)));
        // Works on a copy of params, so adding name does not change the shared object; all 3 items
        // are renamed.
        assertEquals(3, sqlService.exec("renameItems", new JSONObject(params.toString()).put("name", "x")));
        assertEquals("xxx", names(sqlService.querySQL("renamed", sql)));
        // execSQL returns the number of rows deleted, here the three renamed items.
        assertEquals(3, sqlService.execSQL("delete", "delete from t_order_item where f_order_id = " + params.get("orderId")));
    }

    @Test
    void sqlIsResolvedForTheCurrentDatabase() {
        // The master source is PostgreSQL, and dbName picks its PostgreSQL text, which yields
        // "pg".
        assertEquals("postgresql", sqlService.getDbTypeName());
        assertEquals("pg", sqlService.query("dbName", new JSONObject()).getJSONObject(0).getString("db"));
        // Switching the source changes both the reported type and the SQL variant chosen.
        DynamicDataSource.setDataSource("mariadb");
        assertEquals("mariadb", sqlService.getDbTypeName());
        assertEquals("maria", sqlService.query("dbName", new JSONObject()).getJSONObject(0).getString("db"));
        // Only an oracle entry is given while MariaDB is current, so nothing matches and
        // resolveSQL throws.
        assertThrows(ServiceException.class, () -> sqlService.resolveSQL(new JSONObject().put("oracle", "select 1")));
    }

    @Test
    void transformerSupportTurnsDatesIntoTextOnThisThread() {
        String sql = "select cast('2026-01-02 03:04:05' as timestamp) t";
        sqlService.openTransformerSupport();
        // While support is open, the timestamp comes back as text in that format.
        assertEquals("2026-01-02 03:04:05", sqlService.querySQL("time", sql).getJSONObject(0).get("t"));
        sqlService.closeTransformerSupport();
        // Once closed, the same query returns a java.sql.Timestamp again.
        assertInstanceOf(Timestamp.class, sqlService.querySQL("time", sql).getJSONObject(0).get("t"));
    }
}

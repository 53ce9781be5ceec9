/*
 * Runs EntityService against the example application's real databases and checks the results of
 * saves and reads. The cases cover metadata loaded for master, mariadb and clickhouse, lookups,
 * conditions, counts and deletes, generated ids and child keys, version checks on update,
 * assigned-id upserts, many-to-one and one-to-one links, subclass rows, saveByKey and batch saves
 * on clickhouse. The thread's data source name is a ThreadLocal, so tests that switch it rely on
 * the reset after each test. Rows are not removed between tests, so the checks use unique keys or
 * counts taken relative to a starting value.
 */
package com.af.v4.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.service.EntityService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Starts the full example context, so tables.sql runs on every data source before the first test.
 */
@SpringBootTest(classes = ExampleApplication.class)
class EntityServiceTest {

    @Autowired
    private EntityService entityService;

    @AfterEach
    void backToMaster() {
        // The ThreadLocal outlives a test on the shared thread, and without this a failed
        // switching test would leave later tests on mariadb or clickhouse.
        DynamicDataSource.setDataSource("master");
    }

    static JSONObject customer(String id, String name) {
        return new JSONObject().put("f_customer_id", id).put("f_name", name);
    }

    static JSONObject item(String name, int qty) {
        return new JSONObject().put("f_name", name).put("f_qty", qty);
    }

    /**
     * Every data source must see the same six entities, and t_employee must report t_person from
     * getEntityLiftValueByKey. The sub-class map must also contain the example key.
     */
    @Test
    void initLoadsMetadataAndSubclassesOfEachDataSource() {
        for (String name : List.of("master", "mariadb", "clickhouse")) {
            DynamicDataSource.setDataSource(name);
            assertEquals(Set.of("t_customer", "t_card", "t_order", "t_order_item", "t_person", "t_employee"),
                    EntityService.getMetaMap().keySet(), name);
            assertEquals("t_person", EntityService.getEntityLiftValueByKey("t_employee"), name);
        }
        assertTrue(EntityService.getSubClassMap().containsKey("example"));
    }

    /**
     * Covers single and field-limited lookups, conditions, id lists, counts and deletes on
     * t_customer.
     */
    @Test
    void readsFindsCountsAndDeletes() throws Exception {
        entityService.partialSave("t_customer", new JSONArray()
                .put(customer("R1", "Read")).put(customer("R2", "Read")).put(customer("R3", "Other")));
        assertEquals("Read", entityService.getById("t_customer", "R1").getString("f_name"));
        // With a field name in front, the returned row holds only f_name.
        assertEquals(Set.of("f_name"), entityService.getById("f_name", "t_customer", "R1").keySet());
        // An unknown id gives null rather than an exception.
        assertNull(entityService.getById("t_customer", "none"));
        JSONArray found = entityService.getByCondition("t_customer",
                EntityService.getCondition().eq("f_name", "Read").and().eq("f_customer_id", "R2"));
        assertEquals("R2", found.getJSONObject(0).getString("f_customer_id"));
        assertEquals(1, found.length());
        assertEquals(2, entityService.findAllByIds("t_customer", new JSONArray().put("R1").put("R3")).length());
        // The count is taken first because other tests also add t_customer rows; the three deletes
        // then lower it by exactly 3.
        long count = entityService.getCount("t_customer");
        assertEquals(count, entityService.findAll("t_customer").length());
        assertEquals(1, entityService.delete("t_customer", "R1"));
        assertEquals(2, entityService.deleteAllByIds("t_customer", new JSONArray().put("R2").put("R3")));
        assertEquals(count - 3, entityService.getCount("t_customer"));
        ServiceException unknown = assertThrows(ServiceException.class, () -> entityService.getById("t_none", 1));
        // An unknown entity name is reported as bad input with code 400.
        assertEquals(400, unknown.getCode());
    }

    /**
     * Saves two orders in one call, the first with two items.
     */
    @Test
    void insertGivesGeneratedIdsVersionAndChildrenWithParentKey() throws Exception {
        JSONArray ids = entityService.partialSave("t_order", new JSONArray()
                .put(new JSONObject().put("f_no", "G-1").put("items", new JSONArray().put(item("a", 1)).put(item("b", 2))))
                .put(new JSONObject().put("f_no", "G-2")));
        long first = ids.getJSONObject(0).getLong("id");
        // Ids from one batch are consecutive, since the second order's id is the first plus 1.
        assertEquals(first + 1, ids.getJSONObject(1).getLong("id"));
        // A new row starts at version 1.
        assertEquals(1, entityService.getById("t_order", first).getInt("f_version"));
        JSONArray items = entityService.getByCondition("t_order_item", EntityService.getCondition().eq("f_order_id", first));
        assertEquals(2, items.length());
        // Child ids are 32 characters long, and each child gets the parent's id in f_order_id.
        assertEquals(32, items.getJSONObject(0).getString("id").length());
        // A column the input left out is saved as NULL.
        assertTrue(items.getJSONObject(0).isNull("f_employee_id"));
    }

    /**
     * Checks version-guarded updates on t_order.
     */
    @Test
    void updateChecksAndRaisesVersion() throws Exception {
        Object id = entityService.partialSave("t_order", new JSONObject().put("f_no", "V-1")).get("id");
        entityService.partialSave("t_order", new JSONObject().put("id", id).put("f_version", 1).put("f_no", "V-2"));
        JSONObject row = entityService.getById("t_order", id);
        // An update sent with the current version, 1, succeeds and raises the version to 2.
        assertEquals(2, row.getInt("f_version"));
        assertEquals("V-2", row.getString("f_no"));
        JSONObject stale = new JSONObject().put("id", id).put("f_version", 1).put("f_no", "V-3");
        // Resending version 1 is rejected, and the assertion after it shows the row kept V-2.
        assertThrows(ServiceException.class, () -> entityService.partialSave("t_order", stale));
        assertEquals("V-2", entityService.getById("t_order", id).getString("f_no"));
    }

    /**
     * A t_customer id supplied by the caller makes a second save with the same id an update,
     * leaving one row.
     */
    @Test
    void assignedIdInsertsWhenNewAndUpdatesWhenPresent() throws Exception {
        entityService.partialSave("t_customer", customer("A1", "First"));
        entityService.partialSave("t_customer", customer("A1", "Second"));
        assertEquals("Second", entityService.getById("t_customer", "A1").getString("f_name"));
        assertEquals(1, entityService.findAllByIds("t_customer", new JSONArray().put("A1")).length());
    }

    /**
     * A nested customer object is saved itself and its id is written to the order's f_customer_id.
     * A plain id string only links.
     */
    @Test
    void manyToOneObjectIsSavedAndLinked() throws Exception {
        JSONObject order = new JSONObject().put("f_no", "M-1").put("customer", customer("M1", "Linked"));
        Object id = entityService.partialSave("t_order", order).get("id");
        assertEquals("M1", entityService.getById("t_order", id).getString("f_customer_id"));
        assertEquals("Linked", entityService.getById("t_customer", "M1").getString("f_name"));
        Object byId = entityService.partialSave("t_order", new JSONObject().put("f_no", "M-2").put("customer", "M1")).get("id");
        assertEquals("M1", entityService.getById("t_order", byId).getString("f_customer_id"));
    }

    /**
     * Checks that a one-to-one child takes the parent's key and is removed when unlinked.
     */
    @Test
    void oneToOneTakesTheParentIdAndANullLinkDeletesIt() throws Exception {
        JSONObject card = new JSONObject().put("f_no", "C-1");
        entityService.partialSave("t_customer", customer("O1", "Card").put("t_card", card));
        // The caller's card JSONObject itself is changed and gets the parent key, which is also
        // the card's id.
        assertEquals("O1", card.get("f_customer_id"));
        assertEquals("C-1", entityService.getById("t_card", "O1").getString("f_no"));
        // Setting the link to JSONObject.NULL deletes the card row.
        entityService.partialSave("t_customer", customer("O1", "Card").put("t_card", JSONObject.NULL));
        assertNull(entityService.getById("t_card", "O1"));
    }

    /**
     * Checks that the discriminator decides which table gets a subclass row.
     */
    @Test
    void subclassRowGoesToTheChildTableItsDiscriminatorPicks() throws Exception {
        // f_type 11 makes an employee: the name goes to t_person and the salary to t_employee
        // under the same id.
        JSONObject employee = new JSONObject().put("f_type", "11").put("f_name", "Li").put("f_salary", 1200.5);
        Object id = entityService.partialSave("t_employee", employee).get("id");
        assertEquals("Li", entityService.getById("t_person", id).getString("f_name"));
        // compareTo ignores decimal scale, so 1200.5 and 1200.50 count as equal.
        assertEquals(0, new BigDecimal("1200.5").compareTo(entityService.getById("t_employee", id).getBigDecimal("f_salary")));
        // An update through t_employee still changes the t_person column.
        entityService.partialSave("t_employee", new JSONObject().put("id", id).put("f_type", "11").put("f_name", "Lee"));
        assertEquals("Lee", entityService.getById("t_person", id).getString("f_name"));
        // f_type 1 makes a plain person, with no t_employee row.
        Object visitor = entityService.partialSave("t_person", new JSONObject().put("f_type", "1").put("f_name", "Wang")).get("id");
        assertNull(entityService.getById("t_employee", visitor));
    }

    /**
     * Checks saveByKey, which matches existing rows on the listed key fields.
     */
    @Test
    void saveByKeyInsertsUpdatesOrRefuses() throws Exception {
        JSONArray keys = new JSONArray().put("f_name");
        // Without the flag, no match means an insert.
        Object id = entityService.saveByKey("t_person", new JSONObject().put("f_name", "K1").put("f_type", "a"), keys).get("id");
        // With true, the match on f_name K1 is updated in place and keeps its id.
        Object same = entityService.saveByKey("t_person", new JSONObject().put("f_name", "K1").put("f_type", "b"), keys, true).get("id");
        assertEquals(id, same);
        assertEquals("b", entityService.getById("t_person", id).getString("f_type"));
        ServiceException exists = assertThrows(ServiceException.class,
                () -> entityService.saveByKey("t_person", new JSONObject().put("f_name", "K1"), keys, false));
        assertEquals(400, exists.getCode());
        entityService.partialSave("t_person", new JSONObject().put("f_name", "K1"));
        ServiceException many = assertThrows(ServiceException.class,
                () -> entityService.saveByKey("t_person", new JSONObject().put("f_name", "K1"), keys));
        // Once a second K1 row exists, the match is ambiguous and the message must end with the
        // actual count, 2.
        assertTrue(many.getMessage().endsWith("实际：2"), many.getMessage());
    }

    /**
     * Checks batch saves through the clickhouse data source.
     */
    @Test
    void clickhouseSaveInsertsAllRowsWithBoundValues() throws Exception {
        DynamicDataSource.setDataSource("clickhouse");
        // A clickhouse batch save returns an empty array, and a single save an empty object, so no
        // ids come back.
        assertEquals(0, entityService.partialSave("t_customer",
                new JSONArray().put(customer("CH1", "it's")).put(customer("CH2", "b"))).length());
        assertTrue(entityService.partialSave("t_customer", customer("CH3", "c")).isEmpty());
        DynamicDataSource.setDataSource("master");
        // The rows are then read back through master; it's checks that the quote survives
        // parameter binding.
        assertEquals("it's", entityService.getById("t_customer", "CH1").getString("f_name"));
        assertEquals(3, entityService.findAllByIds("t_customer", new JSONArray().put("CH1").put("CH2").put("CH3")).length());
    }

    /**
     * Checks that a mariadb save is read back there and does not appear on master.
     */
    @Test
    void switchedDataSourceSavesAndReadsThereAndLeavesMasterAlone() throws Exception {
        // A quote and a backslash exercise MariaDB's quoting in Condition.
        String name = "O'Brien \\ Co";
        DynamicDataSource.setDataSource("mariadb");
        JSONObject order = new JSONObject().put("f_no", name).put("items", new JSONArray().put(item(name, 1)));
        Object id = entityService.partialSave("t_order", order).get("id");
        assertEquals(name, entityService.getById("t_order", id).getString("f_no"));
        JSONArray items = entityService.getByCondition("t_order_item", EntityService.getCondition().eq("f_name", name));
        // Both sides are compared as text because the id and the column value can be different
        // Java types.
        assertEquals(String.valueOf(id), items.getJSONObject(0).get("f_order_id").toString());
        DynamicDataSource.setDataSource("master");
        // The same condition on master finds nothing.
        assertTrue(entityService.getByCondition("t_order", EntityService.getCondition().eq("f_no", name)).isEmpty());
    }
}

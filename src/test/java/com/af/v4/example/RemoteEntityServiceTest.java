/*
 * Drives every remote* method of EntityService against the "example" service and checks that each
 * answer is a response JSON with a code and a data part. The steps share rows and must run in
 * order. Customers X1 to X3 are saved, X1 is saved again by key, and the rows are read and
 * counted. Finally all three are deleted and the count is checked again.
 */
package com.af.v4.example;

import static com.af.v4.example.EntityServiceTest.customer;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.af.v4.system.common.jpa.service.EntityService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class RemoteEntityServiceTest {

    private static final String SERVICE = "example";

    @Autowired
    private EntityService entityService;

    @Test
    void remoteCallsRunAndAnswerAsResponseJson() {
        // A single saved row comes back under data, with code 200 on success.
        JSONObject saved = entityService.remotePartialSave(SERVICE, "t_customer", customer("X1", "one"));
        assertEquals(200, saved.getInt("code"));
        assertEquals("X1", saved.getJSONObject("data").getString("f_customer_id"));
        JSONArray ids = new JSONArray().put("X2").put("X3");
        // A batch save gives one result per entity in data, so two rows give length 2.
        JSONObject batch = entityService.remotePartialSave(SERVICE, "t_customer",
                new JSONArray().put(customer("X2", "two")).put(customer("X3", "three")));
        assertEquals(2, batch.getJSONArray("data").length());
        // f_customer_id is the key here, so X1 is saved again under the name "uno"; the read below
        // expects the new name, and the later delete of X1 expects one row.
        JSONObject byKey = entityService.remoteSaveByKey(SERVICE, "t_customer", customer("X1", "uno"),
                new JSONArray().put("f_customer_id"));
        assertEquals("X1", byKey.getJSONObject("data").getString("f_customer_id"));

        assertEquals("uno", entityService.remoteGetById(SERVICE, "t_customer", "X1").getJSONObject("data").getString("f_name"));
        // The overload that takes a column list first returns only those columns, so the object
        // holds just f_name.
        JSONObject nameOnly = entityService.remoteGetById(SERVICE, "f_name", "t_customer", "X2").getJSONObject("data");
        assertEquals("two", nameOnly.getString("f_name"));
        assertEquals(1, nameOnly.length());
        long count = entityService.remoteGetCount(SERVICE, "t_customer").getJSONObject("data").getLong("count");
        // count was taken after the three saves, so findAll must return that many rows.
        assertEquals(count, entityService.remoteFindAll(SERVICE, "t_customer").getJSONArray("data").length());
        assertEquals(2, entityService.remoteFindAllByIds(SERVICE, "t_customer", ids).getJSONArray("data").length());

        assertEquals(1, entityService.remoteDelete(SERVICE, "t_customer", "X1").getJSONObject("data").getInt("count"));
        // Deletes X2 and X3 through the same ids array used for findAllByIds.
        assertEquals(2, entityService.remoteDeleteAllByIds(SERVICE, "t_customer", ids).getJSONObject("data").getInt("count"));
        // This count is read locally, not remotely, and is three lower because X1, X2 and X3 were
        // removed.
        assertEquals(count - 3, entityService.getCount("t_customer"));
    }
}

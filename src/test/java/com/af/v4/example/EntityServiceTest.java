package com.af.v4.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.service.EntityService;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class EntityServiceTest {

    @AfterEach
    void backToMaster() {
        DynamicDataSource.setDataSource("master");
    }

    @Test
    void initLoadsMetadataOfEachDataSource() {
        for (String name : List.of("master", "mariadb", "clickhouse")) {
            DynamicDataSource.setDataSource(name);
            assertEquals(Set.of("t_customer", "t_order", "t_order_item", "t_person", "t_employee"),
                    EntityService.getMetaMap().keySet(), name);
        }
    }
}

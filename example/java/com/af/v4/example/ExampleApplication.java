/*
 * Runs a demo that saves an order carrying two item rows, reads it back by its generated id, and
 * runs the named query orderItems with that id. Startup first needs a DynamicDataSource built from
 * the db settings, and SessionPool and SqlMapper read the routed pools and the sql/ files when
 * they are created. The runner below rebuilds tables.sql on every configured pool inside
 * SpringApplication.run, so the tables exist before main makes any calls. All calls use the
 * thread's default data source, master.
 */
package com.af.v4.example;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.jpa.service.SqlService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * 示例：保存一张带明细的订单，按id读回，再用sql/orderItems.sql查询明细
 */
@SpringBootApplication(scanBasePackages = "com.af.v4", exclude = HibernateJpaAutoConfiguration.class)
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        // Try-with-resources closes the context, and with it every Druid pool, once the three
        // printouts are done.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            EntityService entityService = context.getBean(EntityService.class);
            SqlService sqlService = context.getBean(SqlService.class);
            JSONObject order = new JSONObject().put("f_no", "A-001").put("items", new JSONArray()
                    .put(new JSONObject().put("f_name", "pen").put("f_qty", 2))
                    .put(new JSONObject().put("f_name", "ink").put("f_qty", 5)));
            // The returned object carries the generated id, which the next two calls use as the
            // key and as the orderId query parameter.
            JSONObject saved = entityService.partialSave("t_order", order);
            System.out.println("partialSave: " + saved);
            System.out.println("getById: " + entityService.getById("t_order", saved.get("id")));
            // orderItems is the alias under which SqlMapper registers sql/orderItems.sql.
            System.out.println("query: " + sqlService.query("orderItems", new JSONObject().put("orderId", saved.get("id"))));
        }
    }

    /**
     * 启动时在每个数据源上重建示例的表
     */
    @Bean
    public ApplicationRunner createTables() {
        // The script runs on each pool in DATA_SOURCE_LIST, not through the router, so every
        // database gets the same tables whatever data source the thread has selected.
        return args -> DynamicDataSource.getDataSourceList().values().forEach(dataSource ->
                new ResourceDatabasePopulator(new ClassPathResource("tables.sql")).execute(dataSource));
    }
}

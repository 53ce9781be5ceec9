/*
 * Binds the db settings, then builds the routing data source and a single transaction manager over
 * it. Building the DynamicDataSource bean fills the static pool list, and SessionPool and the
 * example runner read that list. Spring's binder fills dataSourceList through its setter before
 * the bean method runs.
 */
package com.af.v4.system.common.datasource.config;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.MyDruidDataSource;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * 数据源配置：读取 db.dataSourceList（名称->Druid配置，其中一个名为master）与 db.subClass
 */
@Configuration
@ConfigurationProperties(prefix = "db")
public class DynamicDataSourceConfig {

    /**
     * The map keys become the routing names, and the Druid settings under each key configure that
     * pool.
     */
    private Map<String, MyDruidDataSource> dataSourceList;

    //子类模块
    private List<String> subClass;

    @Bean
    public DynamicDataSource dynamicDataSource() {
        // A missing db.dataSourceList leaves this null, and the constructor then throws
        // NullPointerException.
        return new DynamicDataSource(dataSourceList);
    }

    /**
     * 路由数据源上唯一的事务管理器：一次事务内的SQL使用同一个连接
     */
    @Bean
    public DataSourceTransactionManager transactionManager(DynamicDataSource dynamicDataSource) {
        // The routing source picks its target when the transaction takes its connection, so
        // switching data sources in the middle of a transaction does not move the SQL already
        // bound to that connection.
        return new DataSourceTransactionManager(dynamicDataSource);
    }

    public void setDataSourceList(Map<String, MyDruidDataSource> dataSourceList) {
        this.dataSourceList = dataSourceList;
    }

    public List<String> getSubClass() {
        return subClass;
    }

    public void setSubClass(List<String> subClass) {
        this.subClass = subClass;
    }
}

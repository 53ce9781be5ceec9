/*
 * Routes every JDBC connection request to the pool whose name the calling thread has set, and uses
 * master when none is set. The name lives in a ThreadLocal, so it lasts on that thread until it is
 * changed. Other classes read it to choose a pool, its database type, the SessionFactory and the
 * quoting rules.
 */
package com.af.v4.system.common.datasource;

import com.alibaba.druid.DbType;
import com.alibaba.druid.util.JdbcUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源：按当前线程的数据源名称（默认master）路由连接
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

    /**
     * Never cleared here, so a name set on a pooled thread stays for that thread's later work.
     */
    private static final ThreadLocal<String> DATA_SOURCE_NAME = new ThreadLocal<>();

    //数据源名称->数据源
    private static final Map<String, MyDruidDataSource> DATA_SOURCE_LIST = new LinkedHashMap<>();

    public DynamicDataSource(Map<String, MyDruidDataSource> dataSourceList) {
        //未配置dbType时由url得出，首次连接前即可知道数据库类型
        dataSourceList.values().stream().filter(dataSource -> dataSource.getDbType() == null).forEach(dataSource ->
                dataSource.setDbType(JdbcUtils.getDbTypeRaw(dataSource.getUrl(), dataSource.getDriverClassName())));
        // The map is static, so a new instance replaces the list that every caller sees.
        DATA_SOURCE_LIST.clear();
        DATA_SOURCE_LIST.putAll(dataSourceList);
        // The routing map is keyed by the same names that setDataSource takes.
        setTargetDataSources(new HashMap<>(dataSourceList));
    }

    public static void setDataSource(String name) {
        DATA_SOURCE_NAME.set(name);
    }

    public static String getDataSource() {
        // Both an unset thread and setDataSource(null) resolve to master.
        return Objects.requireNonNullElse(DATA_SOURCE_NAME.get(), "master");
    }

    public static Map<String, MyDruidDataSource> getDataSourceList() {
        return DATA_SOURCE_LIST;
    }

    public static MyDruidDataSource getDruidDataSource() {
        return DATA_SOURCE_LIST.get(getDataSource());
    }

    public static DbType getDbType() {
        // A thread name missing from the list makes getDruidDataSource return null, and this call
        // then throws NullPointerException.
        return DbType.of(getDruidDataSource().getDbType());
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return getDataSource();
    }
}

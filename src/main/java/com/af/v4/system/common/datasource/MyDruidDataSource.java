package com.af.v4.system.common.datasource;

import com.alibaba.druid.pool.DruidDataSource;

/**
 * 配置中的一个具名数据源（Druid连接池）
 */
public class MyDruidDataSource extends DruidDataSource {
}

/*
 * Builds one Hibernate SessionFactory per configured data source name, with every hbm.xml mapping
 * on the classpath and that source's dialect. Every factory takes its connections from the same
 * transaction-aware proxy over the routing data source, so the pool used is whichever the thread
 * has selected at the time. Callers get the factory, and its current session, for the thread's
 * data source name. Taking DynamicDataSource in the constructor means the static pool list is
 * filled before it is read here.
 */
package com.af.v4.system.common.jpa.session;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.alibaba.druid.DbType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.dialect.MariaDB103Dialect;
import org.hibernate.dialect.MySQL8Dialect;
import org.hibernate.dialect.Oracle12cDialect;
import org.hibernate.dialect.PostgreSQL10Dialect;
import org.hibernate.dialect.SQLServer2012Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.stereotype.Component;

/**
 * 每个数据源一个SessionFactory，映射取自classpath上所有的*.hbm.xml
 */
@Component
public class SessionPool {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionPool.class);

    /**
     * Written only in the constructor, and read afterwards by data source name.
     */
    private final Map<String, SessionFactoryImplementor> sessionFactoryMap = new HashMap<>();

    public SessionPool(DynamicDataSource dynamicDataSource) throws IOException {
        // classpath*: with ** searches every jar and directory at any depth, so all matching
        // mappings go into every factory.
        Resource[] mappings = new PathMatchingResourcePatternResolver().getResources("classpath*:**/*.hbm.xml");
        //经事务感知代理取连接：得到当前Spring事务在路由数据源上绑定的连接
        DataSource dataSource = new TransactionAwareDataSourceProxy(dynamicDataSource);
        DynamicDataSource.getDataSourceList().forEach((name, druidDataSource) -> {
            LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
            for (Resource mapping : mappings) {
                try {
                    // A mapping that cannot be turned into a URL stops startup with an unchecked
                    // exception, because the lambda cannot throw IOException.
                    builder.addURL(mapping.getURL());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            builder.setProperty(AvailableSettings.DIALECT, getDialect(DbType.of(druidDataSource.getDbType())));
            // Stops Hibernate from opening a connection at startup to read JDBC metadata, which
            // here would go through the routing proxy to the master pool.
            builder.setProperty("hibernate.temp.use_jdbc_metadata_defaults", "false");
            //事务由Spring的事务管理器在连接上开启，Hibernate自身不开启事务
            builder.setProperty(AvailableSettings.ALLOW_UPDATE_OUTSIDE_TRANSACTION, "true");
            // Cast so callers can reach getJdbcServices for the dialect's limit handler.
            sessionFactoryMap.put(name, (SessionFactoryImplementor) builder.buildSessionFactory());
            LOGGER.info("数据源[{}]加载了{}个映射文件", name, mappings.length);
        });
    }

    private static String getDialect(DbType dbType) {
        // DbType.of gives null for a type name it does not know, and switching on null throws
        // NullPointerException.
        return switch (dbType) {
            case mysql -> MySQL8Dialect.class.getName();
            case mariadb -> MariaDB103Dialect.class.getName();
            case sqlserver -> SQLServer2012Dialect.class.getName();
            case oracle -> Oracle12cDialect.class.getName();
            //postgresql；clickhouse同样接受 limit ? offset ?
            default -> PostgreSQL10Dialect.class.getName();
        };
    }

    /**
     * 当前数据源的SessionFactory
     */
    public SessionFactoryImplementor getSessionFactory() {
        // A thread name with no factory gives null here, and getSession then throws
        // NullPointerException.
        return sessionFactoryMap.get(DynamicDataSource.getDataSource());
    }

    /**
     * 当前Spring事务的Session，事务结束时关闭
     */
    public Session getSession() {
        return getSessionFactory().getCurrentSession();
    }
}

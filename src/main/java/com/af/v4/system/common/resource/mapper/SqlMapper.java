/*
 * Registers every .sql file found directly under sql/ on the classpath, including inside jars,
 * using its name without the extension as the alias.
 */
package com.af.v4.system.common.resource.mapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * SQL资源：classpath目录sql/下的每个文件，以去掉.sql的文件名注册
 */
@Component
public class SqlMapper extends AbstractResourceMapper<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlMapper.class);

    public SqlMapper() throws IOException {
        // Only files directly under sql/ match, and subfolders are not searched.
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:sql/*.sql")) {
            String fileName = resource.getFilename();
            // Example: orderItems.sql is registered as alias orderItems with path
            // sql/orderItems.sql. Two jars with the same file name leave the one found last.
            register(fileName.substring(0, fileName.length() - ".sql".length()), "sql/" + fileName);
            LOGGER.info("注册sql：{}", fileName);
        }
    }
}

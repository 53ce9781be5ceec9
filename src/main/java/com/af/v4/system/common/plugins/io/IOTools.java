/*
 * Opens a classpath resource through this class's class loader and passes the stream to a
 * consumer, closing it afterwards. A path with or without a leading slash finds the same resource.
 */
package com.af.v4.system.common.plugins.io;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

/**
 * 读取classpath资源
 */
public class IOTools {

    /**
     * 读取资源，资源不存在时抛出异常
     */
    public static void getStream(String path, Consumer<InputStream> consumer) {
        getStream(path, consumer, notFindPath -> {
            // Without a handler, a missing resource becomes a ServiceException with no code.
            throw new ServiceException("资源不存在：" + notFindPath);
        });
    }

    /**
     * 读取资源，路径可带或不带开头的/
     *
     * @param notFound 资源不存在时以路径调用
     */
    public static void getStream(String path, Consumer<InputStream> consumer, Consumer<String> notFound) {
        // ClassLoader lookup does not accept a leading slash, so /sql/a.sql is looked up as
        // sql/a.sql.
        String name = path.startsWith("/") ? path.substring(1) : path;
        try (InputStream stream = IOTools.class.getClassLoader().getResourceAsStream(name)) {
            if (stream == null) {
                // The handler gets the path as the caller wrote it, slash included, and
                // try-with-resources accepts the null stream.
                notFound.accept(path);
            } else {
                consumer.accept(stream);
            }
        } catch (IOException e) {
            // Failures while closing the stream come out unchecked, so callers need no throws
            // clause.
            throw new UncheckedIOException(e);
        }
    }
}

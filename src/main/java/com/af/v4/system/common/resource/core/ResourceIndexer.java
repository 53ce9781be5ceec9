/*
 * Reads a registered resource's whole file as UTF-8 text, and raises a 404 ServiceException naming
 * the resource when the file is absent.
 */
package com.af.v4.system.common.resource.core;

import cn.hutool.core.io.IoUtil;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.plugins.io.IOTools;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.nio.charset.StandardCharsets;

/**
 * 读取已注册资源的内容
 */
public class ResourceIndexer {

    /**
     * 资源文件的文本
     */
    public static String getString(ResourceType type, String name, String path) {
        StringBuilder text = new StringBuilder();
        IOTools.getStream(path, stream -> text.append(IoUtil.read(stream, StandardCharsets.UTF_8)),
                notFindPath -> {
                    // Message example: SQL资源[orderItems]不存在：sql/orderItems.sql. A null path, as an
                    // unregistered alias has, throws NullPointerException in IOTools before this
                    // handler can run.
                    throw new ServiceException(type + "资源[" + name + "]不存在：" + notFindPath, 404);
                });
        return text.toString();
    }
}

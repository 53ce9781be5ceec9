/*
 * Declares entity operations that run on a named service and return an R wrapper. Ids are passed
 * as plain strings, and lists, filters and entity bodies as JSON text, so a caller serializes its
 * JSONArray or JSONObject before the call. Every method also takes the caller's source.
 */
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import java.util.List;
import java.util.Map;

/**
 * 远程实体服务：在服务serviceName上执行实体操作，参数为JSON文本，source为调用来源
 */
public interface RemoteEntityService {

    R<Map<String, Object>> deleteById(String serviceName, String entityName, String id, String source);

    R<Map<String, Object>> deleteAllByIds(String serviceName, String entityName, String params, String source);

    R<List<Object>> findAllByIds(String serviceName, String entityName, String params, String source);

    R<Map<String, Object>> getCount(String serviceName, String entityName, String source);

    R<List<Object>> findAll(String serviceName, String entityName, String params, String source);

    /**
     * Only this lookup takes both an id and params, so params can narrow what is returned for that
     * single row.
     */
    R<Map<String, Object>> getById(String serviceName, String entityName, String id, String params, String source);

    R<Map<String, Object>> saveByKey(String serviceName, String entityName, String params, String source);

    R<Map<String, Object>> save(String serviceName, String entityName, String entity, String source);

    R<List<Object>> saveBatch(String serviceName, String entityName, String entities, String source);
}

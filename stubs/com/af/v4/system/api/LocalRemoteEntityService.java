/*
 * Each method parses its JSON string argument for ids, columns (default "*"), entity, keyArray or
 * isCover (default true). Checked exceptions are wrapped in IllegalStateException, and runtime
 * ones are rethrown unchanged.
 */
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.jpa.service.EntityService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 替身（stand-in）：远程实体服务是另一台服务器，这里无法获得。
 * 本类代替它注册为RemoteEntityService：每个调用都在本进程的EntityService上执行，结果包成R。
 * serviceName与source在这里不起作用。
 */
@Service
public class LocalRemoteEntityService implements RemoteEntityService {

    private final EntityService entityService;

    public LocalRemoteEntityService(@Lazy EntityService entityService) {
        this.entityService = entityService;
    }

    @Override
    public R<Map<String, Object>> deleteById(String serviceName, String entityName, String id, String source) {
        return answer(() -> Map.of("count", entityService.delete(entityName, id)));
    }

    @Override
    public R<Map<String, Object>> deleteAllByIds(String serviceName, String entityName, String params, String source) {
        JSONArray ids = new JSONObject(params).getJSONArray("ids");
        return answer(() -> Map.of("count", entityService.deleteAllByIds(entityName, ids)));
    }

    @Override
    public R<List<Object>> findAllByIds(String serviceName, String entityName, String params, String source) {
        JSONObject json = new JSONObject(params);
        return answer(() -> entityService.findAllByIds(columns(json), entityName, json.getJSONArray("ids")).toList());
    }

    @Override
    public R<Map<String, Object>> getCount(String serviceName, String entityName, String source) {
        return answer(() -> Map.of("count", entityService.getCount(entityName)));
    }

    @Override
    public R<List<Object>> findAll(String serviceName, String entityName, String params, String source) {
        return answer(() -> entityService.findAll(columns(new JSONObject(params)), entityName).toList());
    }

    @Override
    public R<Map<String, Object>> getById(String serviceName, String entityName, String id, String params, String source) {
        return answer(() -> {
            JSONObject row = entityService.getById(columns(new JSONObject(params)), entityName, id);
            return row == null ? null : row.toMap();
        });
    }

    @Override
    public R<Map<String, Object>> saveByKey(String serviceName, String entityName, String params, String source) {
        JSONObject json = new JSONObject(params);
        return answer(() -> entityService.saveByKey(entityName, json.getJSONObject("entity"),
                json.getJSONArray("keyArray"), json.optBoolean("isCover", true)).toMap());
    }

    @Override
    public R<Map<String, Object>> save(String serviceName, String entityName, String entity, String source) {
        return answer(() -> entityService.partialSave(entityName, new JSONObject(entity)).toMap());
    }

    @Override
    public R<List<Object>> saveBatch(String serviceName, String entityName, String entities, String source) {
        return answer(() -> entityService.partialSave(entityName, new JSONArray(entities)).toList());
    }

    private static String columns(JSONObject params) {
        return params.optString("columns", "*");
    }

    private static <T> R<T> answer(Callable<T> call) {
        try {
            return R.ok(call.call());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

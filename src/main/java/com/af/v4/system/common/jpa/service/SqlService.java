/*
 * Builds SQL text from registered SQL templates, using the caller's parameters, and passes it to
 * SqlAction for paged queries, full queries, count queries or updates. Every method that takes a
 * name and parameters goes through getSQLByFile, which resolves the name, loads the template and
 * evaluates it. The querySQL and execSQL variants run the given text directly. Class-level
 * transactional settings roll each public method back on any Exception.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.transformer.TransformerSupport;
import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper;
import com.af.v4.system.common.resource.mapper.SqlMapper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用于在代码中处理sql的通用方法
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class SqlService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlService.class);
    private final SqlMapper sqlMapper;
    private final SqlAction sqlAction;
    
    public SqlService(SqlMapper sqlMapper, SqlAction sqlAction){
        this.sqlMapper = sqlMapper;
        this.sqlAction = sqlAction;
    }
    
    /**
     * 获取sql
     * @param name sql名称
     * @param params sql变量
     * @return String
     */
    public String getSQL(String name, JSONObject params) {
        // As a side effect, params gains a "sql" entry that holds this service.
        return getSQLByFile(name, params);
    }
	
    /**
     * 查询指定名称的sql的总记录数
     * 
     * @param name sql名
     * @param params sql变量和汇总字段数组sums 等信息
     * @return JSONObject单笔记录json
     */
    public JSONObject queryTotal(String name, JSONObject params) {
        Object sums = null;
        JSONObject param;
        // Template variables come from the nested "data" object; without it, the template is
        // evaluated with no caller variables.
        if (params.has("data")) {
            param = params.getJSONObject("data");
        } else {
            param = new JSONObject();
        }
        if (params.has("sums")) {
            //汇总字段
            sums = params.get("sums");
        }
        String sql = getSQLByFile(name, param);
        //获取总数时，需要移除order by 
        sql = filterOutOrderBy(sql, sums);
        // The count query returns a single row, so only the first object is returned, with n,
        // placeholder and any sum columns.
        JSONArray array = sqlAction.query(name, sql);
        return array.getJSONObject(0);    
    }
    
    public JSONObject queryTotal(String name, String paramsJson) {
        // A null or empty string is treated as an empty parameter object.
        return queryTotal(name, StringUtils.isEmpty(paramsJson) ? new JSONObject() : new JSONObject(paramsJson));
    }
   
    /**
     * 查询指定名称的sql
     * 
     * @param name sql名
     * @param params sql变量
     * @param pageNo 查询页码
     * @param pageSize 每页查询数量，不大于0时查询全部
     * @return JSONArray
     */
    public JSONArray query(String name, JSONObject params, Integer pageNo, Integer pageSize) {
        // pageNo counts from 1 and is passed to SqlAction one lower, so page 2 of size 20 passes 1
        // and 20. Both Integers are unboxed, so null values throw NullPointerException.
        String sql = getSQLByFile(name, params);
        // pageSize不大于0时查询全部，否则分页
        return (pageSize <= 0) ? sqlAction.queryAll(name, sql)
            : sqlAction.query(name, sql, pageNo - 1, pageSize);
    }
    
    /**
     * 查询指定名称的sql
     * 
     * @param name sql名
     * @param params sql变量
     * @param pageSize 每页查询数量，不大于0时查询全部
     * @return JSONArray
     */
    public JSONArray query(String name, JSONObject params, Integer pageSize) {
        return query(name, params, 1, pageSize);  
    }
    
    /**
     * 查询指定名称的sql,默认分页第一页
     * 
     * @param name sql名
     * @param params sql变量
     * @return JSONArray
     */
    public JSONArray query(String name, JSONObject params) {
        // Without an explicit size, only the first 1000 rows are returned; pass a pageSize of 0 or
        // less to get every row.
        return query(name, params, 1, 1000);    
    }
    
    
    /**
     * 执行sql语句，默认分页第一页
     * 
     * @param name sql名
     * @param sql sql语句
     * @return JSONArray
     */
    public JSONArray querySQL(String name, String sql) {
      return querySQL(name, sql, 1, 1000);    
    }
    
    /**
     * 执行sql语句
     * 
     * @param name sql名
     * @param sql sql语句
     * @param pageSize 每页查询数量，不大于0时查询全部
     * @return JSONArray
     */
    public JSONArray querySQL(String name, String sql, Integer pageSize) {
        return querySQL(name, sql, 1, pageSize);    
    }
    
    /**
     * 执行sql语句
     * 
     * @param name sql名
     * @param sql sql语句
     * @param pageNo 页码
     * @param pageSize 每页查询数量，不大于0时查询全部
     * @return JSONArray
     */
    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize) {
        // Runs sql exactly as given, with no template lookup or expression evaluation.
        return (pageSize <= 0) ? sqlAction.queryAll(name, sql)
                : sqlAction.query(name, sql, pageNo - 1, pageSize);
    }
    
    /**
     * 新增或更新sql语句
     * @param name sql名称
     * @param params sql变量
     * @return Integer 执行结果
     */
    public Integer exec(String name, JSONObject params) {  
        String sql = getSQLByFile(name,params);
        return execSQL(name, sql);
    }
    
    /**
     * 执行sql语句
     * @param name sql名称
     * @param sql sql语句
     * @return Integer 执行结果
     */
    public Integer execSQL(String name, String sql) {  
        return sqlAction.exec(name, sql);
    }
  
    /**
     * 从配置中获取sql语句并进行表达式替换
     * @param sqlName sql名称
     * @param json 需要对sql语句动态替换的key-value结构
     * @return 替换后的sql
     */
    private String getSQLByFile(String sqlName, JSONObject json) {
        //通过别名获取实际的sql名称
        AbstractResourceMapper.CommonResource<String> commonResource = sqlMapper.getValue(sqlName);
        // The mapper may map the requested name to an alias; that alias replaces sqlName for the
        // lookup and for the error message.
        sqlName = commonResource.getAlias();
        String path = commonResource.getPath();
        // A null path means the name is not registered; the error carries status 400.
        if (path == null) {
            throw new ServiceException("sql语句未注册！" + sqlName, 400);
        }

        String sql = ResourceIndexer.getString(ResourceType.SQL, sqlName, path);
        // Rewrites every "${" to "{" before evaluation, so both placeholder spellings reach
        // Expression in the same form.
        if (sql.contains("${")) {
            sql = sql.replace("${","{");
        }
        
        //将当前服务作为sql参数传入表达式
        json.put("sql", this);
        
        // The caller's json now holds this service under "sql", so templates can call methods such
        // as resolveSQL. The whole map becomes the expression's variables, and the result is
        // turned into a string.
        sql = Expression.run(sql,json.toMap()).toString();
        
        return sql;
    }
    
    /**
     * 过滤掉sql中的order by语句
     * @param source 原生sql
     * @param sums 汇总字段 JSONArray或JSONObject
     * @return 替换后的sql
     */
    private String filterOutOrderBy(String source, Object sums){
        // Finds the last "order by" without regard to case; if none is found, the whole source is
        // wrapped.
        int idx = source.toLowerCase().lastIndexOf("order by");
        if (idx == -1) {
            idx = source.length();
        }
        
        // For example, "select a, b from t order by a" with sums ["b"] becomes "select sum(b) b,
        // count(*) n, 1 placeholder from ( select a, b from t ) t_".
        StringBuilder sql = new StringBuilder("select ");
        //如果有汇总字段，则增加汇总
        if (sums != null) {
            if (sums instanceof JSONArray) {
                JSONArray arraySums = (JSONArray) sums;
                for (int i = 0; i < arraySums.length(); i++) {
                    String name =  (String) arraySums.get(i);
                    sql.append("sum(").append(name).append(") ").append(name).append(", ");
                }
            } else if (sums instanceof JSONObject) {
                JSONObject objSums = (JSONObject) sums;
                Iterator<String> keys = objSums.keys();
                while (keys.hasNext()) {
                    // The object form maps an alias (key) to the summed expression (value), so
                    // {"total":"amount"} yields "sum(amount) total, ".
                    String name =  keys.next();
                    String value = objSums.getString(name);
                    sql.append("sum(").append(value).append(") ").append(name).append(", ");
                }
            }
        }
    
        //加占位符
        if (idx != -1) {
            // Every sum column ends in ", ", so count(*) must follow to complete the select list.
            sql.append("count(*) n, 1 placeholder from ( ").append(source, 0, idx).append(") t_");
        }

        return sql.toString();
    }
   
    /**
     * 获取当前数据源的类型
     * @return string
     */
    public String getDbTypeName() {
        return DynamicDataSource.getDbType().name();
    }
    
    /**
     * @param sqlList JSONObject格式
     * {"mysql":"select * from table_a", "postgre":"select * from table_a"}
     * @return 符合当前数据源的sql sql.mysql、sql.postgre等,不存在符合数据源的sql,则抛出异常
     */
    public String resolveSQL(JSONObject sqlList) {
        String dbType = getDbTypeName();
        // The key must match the enum name exactly, because JSONObject keys are case-sensitive; a
        // missing key yields null through the explicit default.
        String sqlStr = sqlList.optString(dbType, null);

        if (sqlStr == null) {
            throw new ServiceException("未找到符合数据源[" + dbType + "]的SQL");
        }
        
        return sqlStr;
    }
    
    /**
     * 开启值转化
     */
	public void openTransformerSupport() {
		// Sets the flag only for the calling thread, so pair it with closeTransformerSupport on
		// the same thread.
		TransformerSupport.open();
	}
	
	 /**
     * 关闭值转化
     */
	public void closeTransformerSupport() {
		TransformerSupport.close();
	}
   
}

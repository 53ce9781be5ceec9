/*
 * Turns Hibernate mapping metadata into hand-built SQL so that mapped entities can be read,
 * deleted and saved as JSON rows, and forwards the same operations to a remote entity service. At
 * startup init records the subclass module names, then loadMetaData visits every dynamic data
 * source and builds a metadata map for each entity. That map holds the table, id column, id
 * generator, version, plain columns, child links, parent associations, many-to-one references and
 * discriminator subclasses, and all of it lives in static maps keyed by the current data source.
 * Saves enter partialSave, which chooses SQL Server bulk copy, the ClickHouse service, or per-row
 * INSERT or UPDATE statements that recurse into nested child objects and pass the parent id and
 * entity name down so foreign key columns get filled. Every metadata lookup reads
 * DynamicDataSource's current data source, so that must be set before any call.
 */
package com.af.v4.system.common.jpa.service;

import cn.hutool.core.date.DateUtil;

import com.af.v4.system.api.RemoteEntityService;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.MyDruidDataSource;
import com.af.v4.system.common.datasource.config.DynamicDataSourceConfig;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;
import com.af.v4.system.common.jpa.enums.IDTypeEnum;
import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.utils.Condition;
import com.af.v4.system.common.jpa.utils.Pair;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.io.IOTools;
import com.alibaba.druid.DbType;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.id.Assigned;
import org.hibernate.id.ForeignGenerator;
import org.hibernate.id.GUIDGenerator;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.UUIDGenerator;
import org.hibernate.id.UUIDHexGenerator;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metamodel.spi.MetamodelImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.Type;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Public methods invoked through the Spring proxy run in one transaction that rolls back on any
 * Exception, so a child row that fails after its parent was written also undoes the parent. Calls
 * between methods of this class run inside whatever transaction the caller already has.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class EntityService {
    private static final Logger LOGGER = LoggerFactory.getLogger(EntityService.class);

    //数据源：实体极简名称：实体完全类名+表名+id名称+自生成方式+id数据类型+id自生成序列名+找到children
    private static final Map<String, Map<String, Map<String, Object>>> META_MAP = new ConcurrentHashMap<>();

    //数据源：子类实体名->父类实体名
    private static final Map<String, Map<String, String>> ENTITY_LIFT_MAP = new ConcurrentHashMap<>();

    //子类模块：模块名->模块信息
    private static Map<String, Map<String, String>> SUBCLASS_MODULE_MAP;

    /**
     * Supplies the Hibernate session factory whose metamodel and class metadata feed getMetaData.
     * It also supplies sessions whose JDBC connection is borrowed through doWork for generated-key
     * inserts and SQL Server bulk copy.
     */
    private final SessionPool sessionPool;

    /**
     * Runs every generated statement, each call tagged EntityService@method alongside the SQL
     * text. queryAll returns rows as a JSONArray, and the Integer from exec is treated as the
     * affected row count.
     */
    private final SqlAction sqlAction;

    /**
     * Only its subclass module list is read, in loadSubclassMap.
     */
    private final DynamicDataSourceConfig dynamicDataSourceConfig;

    /**
     * Target of all the remote* methods at the end of the class.
     */
    private final RemoteEntityService remoteEntityService;

    /**
     * Receives whole batches when the current data source is ClickHouse.
     */
    private final ClickhouseService clickhouseService;


    public EntityService(SessionPool sessionPool, SqlAction sqlAction, DynamicDataSourceConfig dynamicDataSourceConfig, RemoteEntityService remoteEntityService, ClickhouseService clickhouseService) {
        this.sessionPool = sessionPool;
        this.sqlAction = sqlAction;
        this.dynamicDataSourceConfig = dynamicDataSourceConfig;
        this.remoteEntityService = remoteEntityService;
        this.clickhouseService = clickhouseService;
    }

    /**
     * Shared by all data sources, unlike the two per-data-source maps. It is null until
     * loadSubclassMap has run; after that it maps each module name to a one-entry map holding that
     * name.
     */
    public static Map<String, Map<String, String>> getSubClassMap() {
        return SUBCLASS_MODULE_MAP;
    }

    /**
     * Maps child entity names to parent entity names as read from subclass.xml, within the current
     * data source. The inner HashMap is created empty the first time a data source asks, so the
     * result is never null.
     */
    public static Map<String, String> getEntityLiftMap() {
        String dataSourceName = DynamicDataSource.getDataSource();
        return ENTITY_LIFT_MAP.computeIfAbsent(dataSourceName, k -> new HashMap<>());
    }

    /**
     * Maps each entity name of the current data source to the map built by getMetaData. That map
     * has keys such as tableName, idName, idColName, idType, idGenerator, sequence, verName,
     * verColName, verType, columns, links, onetoone, onetomany, associations, inverses, inverseid
     * and subclasses. The map is created empty on first use for a data source.
     */
    public static Map<String, Map<String, Object>> getMetaMap() {
        String dataSourceName = DynamicDataSource.getDataSource();
        return META_MAP.computeIfAbsent(dataSourceName, k -> new HashMap<>());
    }

    /**
     * Returns the parent entity of a registered subclass, or null for any other name.
     */
    public static String getEntityLiftValueByKey(String entityName) {
        return getEntityLiftMap().get(entityName);
    }

    /**
     * Never returns null: an entity unknown to the current data source raises a ServiceException
     * with code 400 naming both. That is why most methods below use the returned map without
     * checks.
     */
    public static Map<String, Object> getMetaMapItemByKey(String entityName) {
        Map<String, Object> result = getMetaMap().get(entityName);
        if (result == null) {
            String dataSourceName = DynamicDataSource.getDataSource();
            throw new ServiceException("数据源[" + dataSourceName + "]的实体[" + entityName + "]不存在", 400);
        }
        return result;
    }

    private static void putEntityLiftValue(String key, String value) {
        getEntityLiftMap().put(key, value);
    }

    /**
     * Writes into the current data source's map, so the data source must already be switched to
     * the one the entry belongs to.
     */
    public static void putMetaMapItem(String key, Map<String, Object> value) {
        getMetaMap().put(key, value);
    }

    /**
     * Gives callers a fresh Condition to build the WHERE text passed to getByCondition.
     */
    public static Condition getCondition() {
        return Condition.build();
    }

    /**
     * loadSubclassMap must run before loadMetaData, because loadMetaData iterates getSubClassMap()
     * to find each module's subclass.xml and that map is null until loaded.
     */
    @PostConstruct
    public void init() {
        //加载子类模块配置
        loadSubclassMap();
        //加载所有Table-children信息
        loadMetaData();
    }

    /**
     * Builds SELECT columns FROM tableName WHERE idName = 'id', with the column list inserted as
     * given and the id always quoted through quoteString whatever its type. For example, table T
     * with idName id and id 5 gives SELECT * FROM T WHERE id = '5'. Returns the first row, or null
     * when none matches.
     */
    public JSONObject getById(String columns, String entityName, Object id) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String sql = "SELECT " + columns + " FROM " + map.get("tableName") +
                " WHERE " + map.get("idName") +
                " = " + quoteString(id);

        JSONArray result = sqlAction.queryAll("EntityService@getById", sql);
        if (result.length() == 0) {
            return null;
        } else {
            return result.getJSONObject(0);
        }

    }

    /**
     * The id is turned into a String before delegating, so it is always sent as a quoted literal.
     */
    public JSONObject getById(String entityName, Object id) {
        return getById("*", entityName, String.valueOf(id));
    }

    /**
     * The Condition's text is placed after WHERE unchanged. An unknown entity fails with code 400
     * before any SQL runs.
     */
    public JSONArray getByCondition(String columns, String entityName, Condition condition) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String sql = "SELECT " + columns + " FROM " + map.get("tableName")
                + " WHERE " + condition.getValue();
        return sqlAction.queryAll("EntityService@getByCondition", sql);
    }

    public JSONArray getByCondition(String entityName, Condition condition) {
        return getByCondition("*", entityName, condition);
    }

    /**
     * Removes only the row in the entity's own table; linked children and subclass tables are left
     * alone. Returns exec's count, which is 0 when no row has that id.
     */
    public Integer delete(String entityName, Object id) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String sql = "DELETE FROM " + map.get("tableName") + " WHERE " + map.get("idName") + " = " + quoteString(id);
        return sqlAction.exec("EntityService@Delete", sql);
    }

    /**
     * The id list is whatever CommonTools.union produces from the array, placed inside IN ( ... )
     * unchanged.
     */
    public Integer deleteAllByIds(String entityName, JSONArray ids) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String idStr = CommonTools.union(ids);
        String sql = "DELETE FROM " + map.get("tableName") + " WHERE " + map.get("idName") + " IN (" + idStr + " )";
        return sqlAction.exec("EntityService@deleteAllByIds", sql);
    }

    /**
     * Same IN ( ... ) form as deleteAllByIds but selecting the given columns. There is no ORDER
     * BY, so row order is up to the database rather than the order of ids.
     */
    public JSONArray findAllByIds(String columns, String entityName, JSONArray ids) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String idStr = CommonTools.union(ids);
        String sql = "SELECT " + columns + " FROM " + map.get("tableName") + " WHERE " + map.get("idName") + " IN (" +
                idStr + " )";
        return sqlAction.queryAll("EntityService@findAllByIds", sql);
    }

    public JSONArray findAllByIds(String entityName, JSONArray ids) {
        return findAllByIds("*", entityName, ids);
    }

    /**
     * The count is aliased as count and read with getLong; an empty result yields 0.
     */
    public Long getCount(String entityName) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String sql = "SELECT COUNT(0) count FROM " + map.get("tableName");
        JSONArray result = sqlAction.queryAll("EntityService@getCount", sql);
        return result.length() > 0 ? result.getJSONObject(0).getLong("count") : 0L;
    }

    /**
     * Selects every row of the entity's table with the given columns and no WHERE clause.
     */
    public JSONArray findAll(String columns, String entityName) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String sql = "SELECT " + columns + " FROM " + map.get("tableName");
        return sqlAction.queryAll("EntityService@findAll", sql);
    }

    public JSONArray findAll(String entityName) {
        return findAll("*", entityName);
    }

    /**
     * Finds the existing row by business key columns and turns the call into an insert or an
     * update. Each key becomes an equality against the row's own value, with AND only between
     * keys, so keys code and org give code = ... and org = .... One match is refused with code 400
     * when isCover is false; otherwise the stored id is copied into the row so partialSave updates
     * it. Several matches raise code 400 with the count. No match removes any id so partialSave
     * inserts. A null isCover fails on unboxing when a match exists.
     */
    public JSONObject saveByKey(String entityName, JSONObject row, JSONArray keyArray, Boolean isCover)
            throws IOException, ClassNotFoundException {
        Condition condition = Condition.build();
        int keyArrayLength = keyArray.length();
        for (int i = 0; i < keyArrayLength; i++) {
            String keyName = keyArray.getString(i);
            condition = condition.eq(keyName, row.get(keyName));
            if (i < keyArrayLength - 1) {
                condition.and();
            }
        }
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String idName = map.get("idName").toString();
        // Only the id column is selected, since only the id is needed to steer partialSave.
        JSONArray entityDataList = getByCondition(idName, entityName, condition);
        int entityDataLength = entityDataList.length();
        if (entityDataLength == 1) {
            if (!isCover) {
                throw new ServiceException("实体[" + entityName + "]对应的数据已存在", 400);
            }
            row.put(idName, entityDataList.getJSONObject(0).get(idName));
        } else if (entityDataLength > 1) {
            throw new ServiceException("实体[" + entityName + "]对应的数据条数有误，预期：1，实际：" + entityDataLength, 400);
        } else {
            row.remove(idName);
        }
        return partialSave(entityName, row);
    }

    /**
     * Defaults isCover to true, so an existing row is overwritten.
     */
    public JSONObject saveByKey(String entityName, JSONObject row, JSONArray keyArray) throws IOException, ClassNotFoundException {
        return saveByKey(entityName, row, keyArray, true);
    }

    /**
     * Wraps the row in a one-element array and returns its first result. It returns an empty
     * object when the chosen path yields no ids, as the ClickHouse path always does.
     */
    public JSONObject partialSave(String entityName, JSONObject row) throws IOException, ClassNotFoundException {
        return partialSave(entityName, new JSONArray().put(row)).optJSONObject(0, new JSONObject());
    }

    /**
     * Chooses the write path by database type: SQL Server with two or more rows goes to bulk copy
     * and ClickHouse goes to its service, and both return an empty array with no ids. Every other
     * case, including a single SQL Server row, uses the recursive per-row save. That path returns
     * one object per row holding the id under idName as a string, for example {"id":"42"}.
     */
    public JSONArray partialSave(String entityName, JSONArray rowArray) throws IOException, ClassNotFoundException {
        DbType dbType = DynamicDataSource.getDbType();
        JSONArray result;
        if (dbType == DbType.sqlserver && rowArray.length() > 1) {
            result = new JSONArray();
            sqlserverBulkInsert(entityName, rowArray);
        } else if (dbType == DbType.clickhouse) {
            result = new JSONArray();
            clickhouseService.save(entityName, rowArray);
        } else {
            Map<String, Object> md;
            // A subclass registered in subclass.xml is saved through its parent's table. The
            // parent's metadata is deep-copied and the subclass's links, subclasses and
            // many-to-one entries are merged into the copy, which keeps the cached parent entry
            // unchanged for later saves of the parent itself.
            if (getEntityLiftMap().containsKey(entityName)) {
                String pEntityName = getEntityLiftValueByKey(entityName);
                md = deepClone((HashMap<String, Object>) getMetaMapItemByKey(pEntityName));
                enhanceMetaData(md, entityName);
            } else {
                md = getMetaMapItemByKey(entityName);
            }

            List<Serializable> aid = partialSave(rowArray, md, null, null);

            result = new JSONArray(aid.size());
            aid.forEach(item -> {
                JSONObject obj = new JSONObject();
                obj.put((String) md.get("idName"), item.toString());
                result.put(obj);
            });
        }
        return result;
    }

    /**
     * Single-row form used for nested children and many-to-one objects; the ids it produces are
     * discarded.
     */
    private void partialSave(JSONObject row, Map<String, Object> md, Object pIdValue, String pEntityName) {
        JSONArray array = new JSONArray(1);
        array.put(row);
        partialSave(array, md, pIdValue, pEntityName);
    }

    /**
     * Saves each row and returns the ids in row order. A missing or JSON null id means insert and
     * a present id means update, except that for assigned ids the table is probed first because
     * the caller may be supplying a new id. pIdValue and pEntityName are null for top-level rows
     * and set for nested children, where doInsert and doUpdate use them to fill the foreign key.
     * After the row itself is written, each property named in links is saved recursively with this
     * row's id as parent id.
     */
    private List<Serializable> partialSave(JSONArray rowArray, Map<String, Object> md, Object pIdValue, String pEntityName) {
        List<Serializable> result = new ArrayList<>(rowArray.length());
        rowArray.forEach(item -> {
            JSONObject row = (JSONObject) item;
            Object idValue = null;

            String idName = (String) md.get("idName");
            String idType = (String) md.get("idType");

            if (row.has(idName)) {
                idValue = row.get(idName);
            }

            //属性:Pair<对应的列名,属性类型>
            HashMap<String, Pair> columns = (HashMap<String, Pair>) md.get("columns");
            //关联字段:Pair<关联实体,外键名>{主键字段：指向外键所在数据的实体，外键名称}
            HashMap<String, Pair> links = (HashMap<String, Pair>) md.get("links");

            boolean isInsert = false;
            int affectedRows;

            if (idValue == null || idValue == JSONObject.NULL) {
                affectedRows = doInsert(row, md, pIdValue, pEntityName, idName, idType, columns);
            } else   //update
            {
                // With a generated id, a supplied id can only name an existing row, so it is
                // updated without checking.
                IDTypeEnum idEnum = IDTypeEnum.toType((String) md.get("idGenerator"));
                if (idEnum != IDTypeEnum.ID_ASSIGNED) {
                    affectedRows = doUpdate(row, md, pIdValue, pEntityName, idValue, idType, columns);
                } else if (hasRow((String) md.get("tableName"), (String) md.get("idColName"), idValue, idType)) {
                    affectedRows = doUpdate(row, md, pIdValue, pEntityName, idValue, idType, columns);
                } else {
                    isInsert = true;
                    affectedRows = doInsert(row, md, pIdValue, pEntityName, idName, idType, columns);
                }
            }
            // doUpdate returns -1 when the row holds nothing but its id, so such a row passes this
            // check as a no-op. An update whose WHERE (id and, if versioned, the old version)
            // matches nothing returns 0 and is refused here with code 400.
            if (affectedRows == 0) {
                throw new ServiceException("修改数据失败，返回的影响行数为:0", 400);
            }
            // Re-read because doInsert writes generated ids back into the row for the GUID,
            // sequence, foreign and identity strategies.
            idValue = row.get(idName);
            // For an assigned-id insert the id is taken out of the row again once read.
            if (isInsert) {
                row.remove(idName);
            }

            // links maps a property name to a Pair whose col holds the linked entity name and
            // whose type holds the foreign key column. Only properties present in the row are
            // visited.
            Iterator<String> itr = row.keys();
            while (itr.hasNext()) {
                String attr = itr.next();
                if (links.containsKey(attr) && row.has(attr)) {
                    Pair pair = links.get(attr);
                    Map<String, Object> cmd = getMetaMapItemByKey(pair.col);
                    // Despite its name this holds the current entity's name, which the child save
                    // uses as its parent entity name.
                    String cEntityName = (String) md.get("entityName");
                    if (row.isNull(attr)) {    //处理级联删除
                        // The linked entity's row with this row's id is deleted only when the link
                        // property is named exactly like the linked entity; other null links are
                        // just skipped.
                        if (pair.col.equals(attr)) {
                            delete(pair.col, row.get(idName));
                        }
                        continue;
                    }
                    doSave(row, idValue, attr, cmd, cEntityName);
                }
            }
            result.add((Serializable) idValue);
        });
        return result;
    }

    //column可能是数组也可能不是
    private void doSave(JSONObject row, Object idValue, String attr, Map<String, Object> cmd, String pEntityName) {
        // A JSONArray value is saved element by element; any other value must be a JSONObject or
        // the cast fails. Every child gets idValue as its parent id and pEntityName as its parent
        // entity name, which lets doInsert fill the child's foreign key.
        Object obj = row.get(attr);
        if (obj instanceof JSONArray) {
            JSONArray rows = row.getJSONArray(attr);
            for (int i = 0; i < rows.length(); i++) {
                partialSave(rows.getJSONObject(i), cmd, idValue, pEntityName);
            }
        } else {
            partialSave((JSONObject) obj, cmd, idValue, pEntityName);
        }
    }

    /**
     * Probes for the id with select 1 on the id column, formatting the id for its type; any
     * returned row means it exists.
     */
    private boolean hasRow(String tableName, String idColName, Object idValue, String idType) {
        return sqlAction.queryAll("EntityService@hasRow", "select 1 from " + tableName + " where " + idColName + "=" + normalizeValue(idValue, idType)).length() > 0;
    }

    /**
     * Builds UPDATE table SET ... WHERE id column = id, adding AND version column = old version
     * when versioned, so a stale version matches no row. SET holds the parent foreign key (when
     * saved under an entity that directly owns this association), the version's next value, then
     * every mapped column present except those two. For version 3 this gives SET ver=4 ... WHERE
     * ... AND ver=3. Subclass tables and many-to-one objects follow the main update.
     */
    private int doUpdate(JSONObject row, Map<String, Object> md, Object pIdValue, String pEntityName, Object idValue, String idType, HashMap<String, Pair> columns) {
        // A row with a single key holds only its id, so there is nothing to set. Returning -1
        // skips the statement, the subclass update and the many-to-one saves.
        if (row.keySet().size() == 1) {
            return -1;
        }

        Object verValue = null;
        String verName = (String) md.get("verName");
        String verType = (String) md.get("verType");

        if (verName != null) {
            if (row.has(verName)) {
                verValue = row.get(verName);
            }
        }

        StringBuilder sb = new StringBuilder();
        String foreignkey = null;

        // Only the exact parent entity name is looked up here; doInsert also accepts owners that
        // descend from the parent.
        if (pEntityName != null) {
            HashMap<String, Pair> associations = (HashMap<String, Pair>) md.get("associations");
            if (associations != null) {
                if (associations.containsKey(pEntityName)) {
                    Pair pair = associations.get(pEntityName);
                    foreignkey = pair.col;
                    sb.append(" ").append(foreignkey).append("=").append(normalizeValue(pIdValue, pair.type)).append(", ");
                }
            }
        }

        if (verName != null) {
            sb.append(" ").append(verName).append("=").append(normalizeVer(verValue, verType)).append(", ");
        }

        Iterator<String> itr = row.keys();
        while (itr.hasNext()) {
            String attr = itr.next();
            // Properties without a mapped column, such as links, many-to-one properties and
            // unknown keys, are skipped. The foreign key and version were already written above.
            if (!columns.containsKey(attr)) {
                continue;
            }
            if (attr.equals(foreignkey)) {
                continue;
            }
            if (attr.equals(verName)) {
                continue;
            }
            Pair pair = columns.get(attr);
            sb.append(" ").append(pair.col).append("=").append(row.isNull(attr) ? "null, " : normalizeValue(row.get(attr), pair.type) + ", ");
        }
        // Reached only when there is no mapped column, no version and no parent foreign key to
        // set; raises a RuntimeException quoting the row.
        if (sb.length() == 0) {
            LOGGER.error("提交的数据错误：" + row);
            throw new RuntimeException("提交的数据错误：" + row);
        }

        // Drops the trailing ", " left by the last appended pair.
        sb.delete(sb.length() - 2, sb.length());
        sb.insert(0, "UPDATE " + md.get("tableName") + " SET");
        sb.append(" WHERE ").append(md.get("idColName")).append(" = ").append(normalizeValue(idValue, idType));
        if (md.get("verName") != null) {
            sb.append(" AND ").append(md.get("verColName")).append(" = ").append(normalizeValue(verValue, verType));
        }

        int affectedRow = sqlAction.exec("EntityService@doUpdate", sb.toString());

        // Subclasses are tried in subclass.xml order: p.col is the discriminator property and
        // p.type a comma-separated list of its values. A missing or null discriminator stops the
        // search. Otherwise the first subclass listing the row's value gets its table updated.
        // Wrapping both sides in commas makes the match whole-value, so value A matches list A,B
        // but not AB,C.
        if (md.containsKey("subclasses")) {
            Map<String, Pair> subclasses = (LinkedHashMap<String, Pair>) md.get("subclasses");
            for (String sentity : subclasses.keySet()) {
                Pair p = subclasses.get(sentity);
                if (row.isNull(p.col)) {
                    break;
                }
                // getString requires the discriminator to be a JSON string; a number there raises
                // JSONException.
                String dv = row.getString(p.col);
                //p.type like xxx,xxx,xxx
                if (("," + p.type + ",").contains("," + dv + ",")) {
                    StringBuilder buf = new StringBuilder();
                    Map<String, Object> smd = getMetaMapItemByKey(sentity);
                    String keyAttr = (String) smd.get("idName");
                    HashMap<String, Pair> attrs = (HashMap<String, Pair>) smd.get("columns");
                    // The subclass table shares the main row's id value. Every subclass column
                    // present in the row except the id is set, with JSON null written as SQL null.
                    for (String attr : attrs.keySet()) {
                        if (attr.equals(keyAttr)) {
                            continue;
                        }
                        if (row.has(attr)) {
                            p = attrs.get(attr);
                            buf.append(p.col).append("=").append(normalizeValue(row.isNull(attr) ? null : row.get(attr), p.type)).append(", ");
                        }
                    }
                    // When the row carries no subclass column, no statement is issued for that
                    // table.
                    if (buf.length() > 0) {
                        buf.delete(buf.length() - 2, buf.length());
                        buf.insert(0, "UPDATE " + smd.get("tableName") + " SET ");
                        buf.append(" WHERE ").append(smd.get("idColName")).append(" = ").append(normalizeValue(idValue, idType));
                        sqlAction.exec("EntityService@doUpdate-child", buf.toString());
                    }

                    // Links the main entity already has are skipped, because partialSave saves
                    // those after this method returns. Only the subclass's own links are saved
                    // here, with the subclass as parent entity.
                    HashMap<String, Pair> links = (HashMap<String, Pair>) smd.get("links");
                    HashMap<String, Pair> pLinks = (HashMap<String, Pair>) md.get("links");
                    Iterator<String> itrLink = row.keys();
                    while (itrLink.hasNext()) {
                        String attr = itrLink.next();
                        if (pLinks.containsKey(attr)) {
                            continue;
                        }
                        if (links.containsKey(attr) && row.has(attr)) {
                            Pair pair = links.get(attr);
                            Map<String, Object> cmd = getMetaMapItemByKey(pair.col);
                            String cEntityName = (String) smd.get("entityName");
                            if (row.isNull(attr)) {    //处理级联删除
                                if (pair.col.equals(attr)) {
                                    delete(pair.col, idValue);
                                }
                                continue;
                            }
                            doSave(row, idValue, attr, cmd, cEntityName);
                        }
                    }

                    // Only the first matching subclass is updated.
                    break;
                }
            }
        }
        handleInverses(row, md);

        return affectedRow;
    }

    /**
     * Each many-to-one property whose value is a nested object has that object saved as a
     * top-level row of the referenced entity, with no parent id. Plain id values and null or
     * missing properties are left alone. On insert this runs after the owning row, whose foreign
     * key column was already filled from the object's id.
     */
    private void handleInverses(JSONObject row, Map<String, Object> md) {
        HashMap<String, String> inverses = (HashMap<String, String>) md.get("inverses");
        for (String inverse : inverses.keySet()) {
            if (row.isNull(inverse)) {
                continue;
            }

            Object arow = row.get(inverse);
            if (arow instanceof JSONObject) {
                Map<String, Object> amd = getMetaMapItemByKey(inverses.get(inverse));
                partialSave((JSONObject) arow, amd, null, null);
            }
        }
    }

    /**
     * Builds INSERT INTO table (cols) VALUES (vals) from two parallel lists, adding each column
     * and its value in one step so they stay aligned. The order is parent foreign keys, version,
     * mapped columns present in the row, the id per generator, then many-to-one keys. Generated
     * ids are written back into the row so partialSave can hand them to children. Then the first
     * matching subclass table gets a row with the same id, and nested many-to-one objects are
     * saved.
     */
    private int doInsert(JSONObject row, Map<String, Object> md, Object pIdValue, String pEntityName, String idName, String idType, HashMap<String, Pair> columns) {
        Object verValue = null;
        String verName = (String) md.get("verName");
        String verType = (String) md.get("verType");

        if (verName != null) {
            if (row.has(verName)) {
                verValue = row.get(verName);
            }
        }

        String idColName = (String) md.get("idColName");
        StringBuilder sbCols = new StringBuilder();
        StringBuilder sbValues = new StringBuilder();

        String foreignkey = null;
        if (pEntityName != null) {
            HashMap<String, Pair> associations = (HashMap<String, Pair>) md.get("associations");
            if (associations != null) {
                for (String association : associations.keySet()) {
                    // An association counts when its owner is the parent entity itself or a
                    // descendant of it in the subclass map (see hasParent). This lets a child
                    // saved under a base entity still find a key declared for a subclass owner.
                    if (association.equals(pEntityName) || hasParent(association, pEntityName)) {
                        Pair pair = associations.get(association);
                        foreignkey = pair.col;
                        // Several associations may share one key column; the check keeps it from
                        // being listed twice. foreignkey ends up holding the last matching column,
                        // which the loops below skip.
                        if (sbCols.indexOf(foreignkey + ",") == -1) {
                            sbCols.append(foreignkey).append(", ");
                            sbValues.append(normalizeValue(pIdValue, pair.type)).append(", ");
                        }
                    }
                }
            }
        }

        // Numeric versions get the row's value plus one, or 1 when the row has none; timestamp
        // versions get the current time.
        if (verName != null) {
            sbCols.append(verName).append(", ");
            sbValues.append(normalizeVer(verValue, verType)).append(", ");
        }

        Iterator<String> itr = row.keys();
        while (itr.hasNext()) {
            String attr = itr.next();
            // Hibernate's property names exclude the identifier, so the id never comes from this
            // loop; only the switch below adds it.
            if (!columns.containsKey(attr)) {
                continue;
            }
            if (attr.equals(foreignkey)) {
                continue;
            }
            if (attr.equals(verName)) {
                continue;
            }
            Pair pair = columns.get(attr);
            sbCols.append(pair.col).append(", ");
            sbValues.append(row.isNull(attr) ? "null, " : normalizeValue(row.get(attr), pair.type) + ", ");
        }

        String idStrategy = (String) md.get("idGenerator");
        IDTypeEnum idTypeEnum = IDTypeEnum.toType(idStrategy);
        // ID_AUTO has no case, so the id column is left out and the database assigns it; the
        // generated key is read back further down.
        switch (idTypeEnum) {
            case ID_GUID -> {
                sbCols.append(idColName).append(", ");
                // The id is a random UUID with its dashes removed, 32 hex characters, quoted as a
                // string literal.
                String guid = UUID.randomUUID().toString().replace("-", "");
                sbValues.append("'").append(guid).append("', ");
                row.put(idName, guid);
            }
            case ID_SEQ -> {
                sbCols.append(idColName).append(", ");
                // Each insert consumes one sequence value fetched beforehand, stored in the row as
                // text.
                String aid = getLastSeqId((String) md.get("sequence"));
                sbValues.append(aid).append(", ");
                row.put(idName, aid);
            }
            case ID_ASSIGNED -> {
                sbCols.append(idColName).append(", ");
                // The caller must supply the id; row.get throws JSONException when it is missing.
                sbValues.append(normalizeValue(row.get(idName), idType)).append(", ");
            }
            case ID_FOREIGNER -> {
                sbCols.append(idColName).append(", ");
                // The id is the parent's id. At top level pIdValue is null, and the id is written
                // as SQL null.
                sbValues.append(normalizeValue(pIdValue, idType)).append(", ");
                row.put(idName, pIdValue);
            }
        }

        // Many-to-one properties become foreign key columns. A nested object contributes its id
        // property, which must already be present. Any other non-null value is taken as the id
        // itself.
        if (md.containsKey("inverses")) {
            HashMap<String, String> inverses = (HashMap<String, String>) md.get("inverses");
            HashMap<String, Pair> inversesid = (HashMap<String, Pair>) md.get("inverseid");
            for (String inverse : inverses.keySet()) {
                if (!row.isNull(inverse)) {
                    Object arow = row.get(inverse);
                    if (arow instanceof JSONObject json) {
                        Pair pair = inversesid.get(inverse);
                        sbCols.append(pair.col).append(", ");
                        arow = json.get((String) getMetaMapItemByKey(inverses.get(inverse)).get("idName"));
                        sbValues.append(normalizeValue(arow, pair.type)).append(", ");
                    } else {
                        Pair pair = inversesid.get(inverse);
                        sbCols.append(pair.col).append(", ");
                        sbValues.append(normalizeValue(arow, pair.type)).append(", ");
                    }
                }
            }
        }

        // Removes the trailing ", " from both lists before joining them into the statement.
        sbCols.delete(sbCols.length() - 2, sbCols.length());
        sbCols.insert(0, "INSERT INTO " + md.get("tableName") + " (");
        sbValues.delete(sbValues.length() - 2, sbValues.length());
        sbCols.append(") VALUES (");
        sbCols.append(sbValues);
        sbCols.append(")");

        int affectedRows;
        // Identity ids come from JDBC generated keys, so the insert runs on the raw connection.
        // Pair.col carries the affected row count as text and Pair.type the generated key, stored
        // in the row as a string.
        if (idTypeEnum == IDTypeEnum.ID_AUTO) {
            Pair pair;
            try {
                pair = rawJdbcUpdate(sbCols.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            row.put(idName, pair.type);
            affectedRows = Integer.parseInt(pair.col);
        } else {
            affectedRows = sqlAction.exec("EntityService@doInsert", sbCols.toString());
        }

        // Same discriminator walk as in doUpdate, but the matching subclass table gets an INSERT
        // keyed by the id just assigned to the main row.
        if (md.containsKey("subclasses")) {
            Map<String, Pair> subclasses = (LinkedHashMap<String, Pair>) md.get("subclasses");
            for (String sentity : subclasses.keySet()) {
                Pair p = subclasses.get(sentity);
                if (row.isNull(p.col)) {
                    break;
                }
                String dv = row.getString(p.col);
                //p.type like xxx,xxx,xxx
                if (("," + p.type + ",").contains("," + dv + ",")) {
                    StringBuilder fields = new StringBuilder();
                    StringBuilder vals = new StringBuilder();
                    Map<String, Object> smd = getMetaMapItemByKey(sentity);
                    String keyCol = (String) smd.get("idColName");
                    // The subclass row always starts with its id column carrying the main row's
                    // id, which ties the two tables together.
                    fields.append(keyCol).append(", ");
                    vals.append(normalizeValue(row.get(idName), idType)).append(", ");
                    HashMap<String, Pair> attrs = (HashMap<String, Pair>) smd.get("columns");
                    for (String attr : attrs.keySet()) {
                        if (row.has(attr)) {
                            p = attrs.get(attr);
                            // The parent foreign key column is left out here and added once by the
                            // association loop below.
                            if (!p.col.equals(foreignkey)) {
                                fields.append(p.col).append(", ");
                                vals.append(normalizeValue(row.isNull(attr) ? null : row.get(attr), p.type)).append(", ");
                            }
                        }
                    }

                    // Subclass many-to-one columns are added like the main ones, except that a
                    // nested object without an id is skipped instead of failing.
                    if (smd.containsKey("inverseid")) {
                        HashMap<String, Pair> lookup = (HashMap<String, Pair>) smd.get("inverseid");
                        for (String property : lookup.keySet()) {
                            if (row.has(property) && !row.isNull(property)) {
                                Object obj = row.get(property);
                                Pair pair = lookup.get(property);
                                if (obj instanceof JSONObject record) {
                                    String aIdName = (String) getMetaMapItemByKey(((HashMap<String, String>) smd.get("inverses")).get(property)).get("idName");
                                    if (record.has(aIdName) && !record.isNull(aIdName)) {
                                        fields.append(pair.col).append(", ");
                                        vals.append(normalizeValue(record.get(aIdName), pair.type)).append(", ");
                                    } else {
                                        continue;
                                    }
                                } else {
                                    fields.append(pair.col).append(", ");
                                    vals.append(normalizeValue(row.get(property), pair.type)).append(", ");
                                }
                            }
                        }
                    }
                    // Each main-entity association whose key column name is also a subclass
                    // property gets the parent id, when one exists. The string search avoids
                    // repeating a column already added.
                    Map<String, Pair> associations = (Map<String, Pair>) md.get("associations");
                    if (associations != null) {
                        for (String association : associations.keySet()) {
                            Pair pair = associations.get(association);
                            foreignkey = pair.col;
                            if (attrs.containsKey(foreignkey) && pIdValue != null) {
                                if (fields.indexOf(foreignkey + ", ") == -1) {
                                    fields.append(foreignkey).append(", ");
                                    vals.append(normalizeValue(pIdValue, pair.type)).append(", ");
                                }
                            }
                        }
                    }

                    fields.delete(fields.length() - 2, fields.length());
                    vals.delete(vals.length() - 2, vals.length());
                    fields.insert(0, "INSERT INTO " + smd.get("tableName") + " (");
                    fields.append(") VALUES (");
                    fields.append(vals);
                    fields.append(")");
                    sqlAction.exec("EntityService@doInsert-child", fields.toString());

                    // Only links the subclass adds beyond the main entity's are saved here, as
                    // children of the subclass.
                    HashMap<String, Pair> links = (HashMap<String, Pair>) smd.get("links");
                    HashMap<String, Pair> pLinks = (HashMap<String, Pair>) md.get("links");
                    Iterator<String> itrLink = row.keys();
                    while (itrLink.hasNext()) {
                        String attr = itrLink.next();
                        if (pLinks.containsKey(attr)) {
                            continue;
                        }
                        if (links.containsKey(attr) && row.has(attr)) {
                            Pair pair = links.get(attr);
                            Map<String, Object> cmd = getMetaMapItemByKey(pair.col);
                            String cEntityName = (String) smd.get("entityName");
                            if (row.isNull(attr)) {    //处理级联删除
                                if (pair.col.equals(attr)) {
                                    delete(pair.col, row.get(idName));
                                }
                                continue;
                            }
                            doSave(row, row.get(idName), attr, cmd, cEntityName);
                        }
                    }
                    // Stops after the first matching subclass.
                    break;
                }
            }
        }
        // Nested many-to-one objects are saved last, after their ids were already used as foreign
        // keys above.
        handleInverses(row, md);
        return affectedRows;
    }

    /**
     * Walks the subclass-to-parent chain upward from entity and reports whether pEntityName
     * appears in it; the entity itself is not compared. With Sub mapped to Mid and Mid to Base,
     * hasParent("Sub", "Base") checks Mid, then Base, and returns true. An entity without a
     * registered parent returns false at once.
     */
    private boolean hasParent(String entity, String pEntityName) {
        if (!getEntityLiftMap().containsKey(entity)) {
            return false;
        }
        while (getEntityLiftMap().containsKey(entity)) {
            String pEntity = getEntityLiftValueByKey(entity);
            if (pEntity.equals(pEntityName)) {
                return true;
            }
            entity = pEntity;
        }
        return false;
    }

    /**
     * Runs one statement on the session's JDBC connection, requesting generated keys, after
     * logging its text at info level. It returns a Pair reused as two strings: col is the affected
     * row count and type the first generated key read as a long. With no affected rows type stays
     * empty; affected rows without a returned key raise a RuntimeException.
     */
    private Pair rawJdbcUpdate(String sql) {
        Pair pair = new Pair("", "");
        sessionPool.getSession().doWork(connection -> {
            LOGGER.info("维护信息: 执行实体操作原生SQL：{" + "\n" + sql + "\n}");
            try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                int affectedRows = statement.executeUpdate();
                pair.col = String.valueOf(affectedRows);
                if (affectedRows != 0) {
                    try (ResultSet rs = statement.getGeneratedKeys()) {
                        if (rs.next()) {
                            pair.type = String.valueOf(rs.getLong(1));
                        } else {
                            throw new RuntimeException("得到插入记录id失败。");
                        }
                    }
                }
            }
        });
        return pair;
    }

    /**
     * Uses the Oracle form sequence.nextval from dual, so each call consumes the next value; it is
     * returned as text from the newid column.
     */
    private String getLastSeqId(String seq) {
        return sqlAction.queryAll("EntityService@getLastSeqId", "select " + seq + ".nextval newid from dual")
                .getJSONObject(0).get("newid").toString();
    }

    /**
     * Produces the new version value as SQL text. Timestamp versions ignore the old value: Oracle
     * gets current_timestamp, other databases a quoted yyyy-MM-dd HH:mm:ss literal of the local
     * clock. Numeric versions add one, so "7" becomes 8 and a missing version becomes 1. Text that
     * is not an int raises NumberFormatException.
     */
    private String normalizeVer(Object verValue, String verType) {
        DbType dbType = DynamicDataSource.getDbType();
        if (ColumnTypeEnum.toType(verType) == ColumnTypeEnum.COL_TIME) {
            if (dbType == DbType.oracle) {
                return "current_timestamp";
            } else {
                SimpleDateFormat sdf =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return "'" + sdf.format(new Date()) + "'";
            }
        } else {
            if (verValue == null) {
                return "1";
            }
            return String.valueOf(Integer.parseInt(String.valueOf(verValue)) + 1);
        }
    }

    /**
     * Wraps any value in single quotes, doubling embedded quotes so it's becomes 'it''s'. MySQL
     * and MariaDB treat backslash as an escape character, so there backslashes are doubled first.
     * A null value becomes the text 'null', since String.valueOf prints it that way.
     */
    private String quoteString(Object value) {
        String text = String.valueOf(value);
        DbType dbType = DynamicDataSource.getDbType();
        if (dbType == DbType.mysql || dbType == DbType.mariadb) {
            text = text.replace("\\", "\\\\");
        }
        return "'" + text.replace("'", "''") + "'";
    }

    /**
     * Renders a value as an SQL literal for its column type, and Java null always gives null.
     * Numeric types turn an empty string into null; otherwise the trimmed text must parse as a
     * BigDecimal and the untrimmed text is returned, so "12.5" gives 12.5 and "abc" fails with
     * code 506. Strings, and dates and times outside Oracle, go through quoteString. Unsupported
     * types also fail with code 506.
     */
    private String normalizeValue(Object value, String valType) {
        if (value == null) {
            return "null";
        }
        ColumnTypeEnum columnTypeEnum = ColumnTypeEnum.toType(valType);
        DbType dbType = DynamicDataSource.getDbType();
        switch (columnTypeEnum) {
            case COL_STRING -> {
                return quoteString(value);
            }
            case COL_INTEGER, COL_DOUBLE, COL_LONG, COL_DECIMAL -> {
                if ("".equals(value)) {
                    return "null";
                }
                String text = String.valueOf(value);
                try {
                    new BigDecimal(text.trim());
                } catch (NumberFormatException e) {
                    throw new ServiceException("传递数据类型出错", 506);
                }
                return text;
            }
            // On Oracle the value must be a Boolean and becomes 'Y' or 'N'. Elsewhere Byte and
            // Integer pass through as their number, and anything else is cast to Boolean and
            // written as 1 or 0, so the string "true" raises ClassCastException.
            case COL_BOOLEAN -> {  //BOOLEAN
                if (dbType == DbType.oracle) {
                    return "'" + ((Boolean) value ? "Y" : "N") + "'";
                } else {
                    if (value instanceof Byte) {
                        return value.toString();
                    } else if (value instanceof Integer) {
                        return value.toString();
                    } else {
                        return ((Boolean) value) ? "1" : "0";
                    }
                }
            }
            case COL_DATE -> {
                // Oracle keeps only the first ten characters of the text and reads them with the
                // pattern YYYY-MM-DD, dropping any time part.
                if (dbType == DbType.oracle) {  //oracle date type
                    return "TO_DATE(SUBSTR(" + quoteString(value) + ", 1, 10), 'YYYY-MM-DD')";
                } else {
                    return quoteString(value);
                }
            }
            case COL_TIME -> {
                // For Oracle the text must match YYYY-MM-DD HH24:MI:SS to be read by TO_TIMESTAMP.
                if (dbType == DbType.oracle) {  //oracle timestamp type
                    return "TO_TIMESTAMP(" + quoteString(value) + ", 'YYYY-MM-DD HH24:MI:SS')";
                } else {
                    return quoteString(value);
                }
            }
            default -> throw new ServiceException("传递数据类型出错", 506);
        }
    }

    /**
     * Writes many rows to SQL Server through the JDBC bulk copy API. A query matching no rows
     * yields a CachedRowSet with the table's column layout. Each JSON object becomes one inserted
     * row: the id property maps to the id column and other properties map through columns. Unknown
     * keys and null values are skipped. The rowset is then streamed to the table in batches of
     * 8000, and no ids are returned.
     */
    private void sqlserverBulkInsert(String entityName, JSONArray rowArray) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String tableName = map.get("tableName").toString();
        HashMap<String, Pair> columns = (HashMap<String, Pair>) map.get("columns");
        Pair idPair = new Pair((String) map.get("idColName"), (String) map.get("idType"));

        sessionPool.getSession().doWork(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + tableName + " WHERE 1 = 0");
                 ResultSet rs = statement.executeQuery();
                 CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet()) {
                crs.populate(rs);
                for (Object o : rowArray) {
                    JSONObject params = (JSONObject) o;
                    crs.moveToInsertRow();
                    for (String key : params.keySet()) {
                        Pair pair = key.equals(map.get("idName")) ? idPair : columns.get(key);
                        if (pair == null || params.isNull(key)) {
                            continue;
                        }
                        String value = params.get(key).toString();
                        String col = pair.col;
                        // Dates and times must arrive as epoch milliseconds, since both are parsed
                        // with Long.parseLong. Booleans are true only for the text true in any
                        // letter case, and types without a case are not written.
                        ColumnTypeEnum columnTypeEnum = ColumnTypeEnum.toType(pair.type);
                        switch (columnTypeEnum) {
                            case COL_STRING -> crs.updateString(col, value);
                            case COL_INTEGER -> crs.updateInt(col, Integer.parseInt(value));
                            case COL_DOUBLE -> crs.updateDouble(col, Double.parseDouble(value));
                            case COL_LONG -> crs.updateLong(col, Long.parseLong(value));
                            case COL_DECIMAL -> crs.updateBigDecimal(col, new BigDecimal(value));
                            case COL_BOOLEAN -> crs.updateBoolean(col, Boolean.parseBoolean(value));
                            case COL_DATE ->
                                    crs.updateDate(col, DateUtil.date(Long.parseLong(value)).toSqlDate());
                            case COL_TIME -> crs.updateTimestamp(col, new Timestamp(
                                    DateUtil.date(Long.parseLong(value)).toSqlDate().getTime()));
                        }
                    }
                    crs.insertRow();
                    crs.moveToCurrentRow();
                }
                SQLServerBulkCopyOptions copyOptions = new SQLServerBulkCopyOptions();
                // Keeping identity makes the server store supplied id values instead of generating
                // them; the internal transaction commits each batch on its own.
                copyOptions.setKeepIdentity(true);
                copyOptions.setBatchSize(8000);
                copyOptions.setUseInternalTransaction(true);
                MyDruidDataSource dataSource = DynamicDataSource.getDruidDataSource();
                // The bulk copy opens its own connection from the raw JDBC URL plus the data
                // source's user name and password instead of the session's connection. Its commits
                // therefore do not follow the surrounding Spring transaction.
                String url = dataSource.getRawJdbcUrl() + "username=" + dataSource.getUsername() + ";password=" + dataSource.getPassword() + ";";
                try (SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(url)) {
                    bulkCopy.setBulkCopyOptions(copyOptions);
                    bulkCopy.setDestinationTableName(tableName);
                    bulkCopy.writeToServer(crs);
                }
            }
        });
    }

    /**
     * 从subclass加载子类关系
     */
    public void loadSubclassMap() {
        // Rebuilds the shared module map on every call, keyed by module name with a one-entry map
        // {"name": name}. When no subclass list is configured the map is left empty rather than
        // null.
        SUBCLASS_MODULE_MAP = new LinkedHashMap<>();
        List<String> subClassList = dynamicDataSourceConfig.getSubClass();
        if (subClassList != null) {
            for (String name : subClassList) {
                Map<String, String> module = new HashMap<>(1);
                module.put("name", name);
                SUBCLASS_MODULE_MAP.put(name, module);
            }
        }
    }

    /**
     * 加载obj对应的表信息
     */
    public void loadMetaData() {
        // Visits every registered data source, switching the current one first so that getMetaMap
        // and putMetaMapItem write into that source's maps. It works in passes: base metadata for
        // all entities, then many-to-one references (which need the target's id type), then
        // subclass.xml files (which need parent entries). A failure for one entity is printed and
        // skipped. The current data source is left as master afterwards.
        Set<String> dataSourceNameList = DynamicDataSource.getDataSourceList().keySet();
        dataSourceNameList.forEach(dataSource -> {
            DynamicDataSource.setDataSource(dataSource);
            MetamodelImplementor metaModelImpl = sessionPool.getSessionFactory().getMetamodel();
            Map<String, EntityPersister> entityPersisterMap = metaModelImpl.entityPersisters();
            Collection<EntityPersister> val = entityPersisterMap.values();
            Map<String, ClassMetadata> map = new LinkedHashMap<>(val.size());
            for (EntityPersister ep : val) {
                AbstractEntityPersister aep = (AbstractEntityPersister) ep;
                map.put(aep.getEntityName(), aep);
            }
            // getMetaData is memoized and recursive, so an entity already built while following
            // another entity's collection is just returned here.
            for (String entityName : map.keySet()) {
                try {
                    getMetaData(entityName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            for (String entityName : map.keySet()) {
                try {
                    Map<String, Object> hash = getMetaMapItemByKey(entityName);
                    if (hash != null) {
                        ClassMetadata cmd = sessionPool.getSessionFactory().getClassMetadata(entityName);
                        // Each entity gets fresh inverses (property to target entity) and
                        // inverseid (property to Pair of key column and target id type) maps, even
                        // without any many-to-one property.
                        HashMap<String, String> inverses = new HashMap<>(16);
                        hash.put("inverses", inverses);
                        HashMap<String, Pair> inverseMap = new HashMap<>(16);
                        hash.put("inverseid", inverseMap);
                        for (String property : cmd.getPropertyNames()) {
                            Type type = cmd.getPropertyType(property);
                            if (type instanceof ManyToOneType) {
                                ManyToOneType mto = (ManyToOneType) type;
                                String linkedEntity = mto.getAssociatedEntityName();
                                // Only the property's first column is kept, so a composite foreign
                                // key is reduced to one column.
                                String colName = ((AbstractEntityPersister) cmd).getPropertyColumnNames(property)[0];
                                inverses.put(property, linkedEntity);
                                inverseMap.put(property, new Pair(colName, (String) getMetaMapItemByKey(linkedEntity).get("idType")));
                            }
                        }
                    } else {
                        LOGGER.warn("未处理【" + entityName + "】的反向多对一关系，可能含有不支持的映射结构");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The root subclass.xml is read first, then one per configured module at
            // /module/subclass.xml. An empty module name maps to /subclass.xml, and a missing
            // module file is only logged.
            SAXReader reader = new SAXReader();
            IOTools.getStream("subclass.xml",
                    stream -> loadSubclass(reader, stream)
            );
            Map<String, Map<String, String>> maps = getSubClassMap();
            for (String moduleName : maps.keySet()) {
                if (!"".equals(moduleName)) {
                    moduleName = moduleName + "/";
                }
                String finalModuleName = moduleName;
                IOTools.getStream("/" + finalModuleName + "subclass.xml",
                        stream -> loadSubclass(reader, stream),
                        notFindPath -> LOGGER.info(finalModuleName + "模块下无subclass.xml文件"));
            }
        });
        DynamicDataSource.setDataSource("master");
    }

    /**
     * Each entity element needs name, parentEntity, discProperty and discriminator attributes;
     * dom4j returns null for a missing one and getValue then fails. A child is recorded only when
     * its parent already has metadata in the current data source. It is appended to the parent's
     * ordered subclasses as Pair(discriminator property, comma-separated values) and registered in
     * the lift map. For example, <entity name="Sub" parentEntity="Base" discProperty="kind"
     * discriminator="a,b"/> adds Sub under Base. Parse errors become RuntimeException.
     */
    private void loadSubclass(SAXReader reader, InputStream input) {
        try {
            Document document = reader.read(input);
            Element root = document.getRootElement();
            Iterator<Element> it = root.elementIterator("entity");
            while (it.hasNext()) {
                Element elm = it.next();
                String entityName = elm.attribute("name").getValue();
                String parentEntity = elm.attribute("parentEntity").getValue();
                String discProperty = elm.attribute("discProperty").getValue();
                String discriminator = elm.attribute("discriminator").getValue();
                if (getMetaMap().containsKey(parentEntity)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> em = getMetaMapItemByKey(parentEntity);
                    @SuppressWarnings("unchecked")
                    Map<String, Pair> subclasses;
                    if (em.containsKey("subclasses")) {
                        subclasses = (LinkedHashMap<String, Pair>) em.get("subclasses");
                    } else {
                        subclasses = new LinkedHashMap<>();
                        em.put("subclasses", subclasses);
                    }

                    subclasses.put(entityName, new Pair(discProperty, discriminator));

                    putEntityLiftValue(entityName, parentEntity);
                }
            }
        } catch (DocumentException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Maps a Hibernate type name, ignoring case, to a ColumnTypeEnum value: time and timestamp
     * become COL_TIME, boolean and yes_no become COL_BOOLEAN, and big_integer and long become
     * COL_LONG. Any other name, such as binary, becomes COL_NOT_SUPPORTED, which normalizeValue
     * rejects and the bulk insert skips.
     */
    private String normalizeType(String type) {
        type = type.toLowerCase();
        String value;
        switch (type) {
            case "string" -> value = ColumnTypeEnum.COL_STRING.getValue();
            case "date" -> value = ColumnTypeEnum.COL_DATE.getValue();
            case "time", "timestamp" -> value = ColumnTypeEnum.COL_TIME.getValue();
            case "boolean", "yes_no" -> value = ColumnTypeEnum.COL_BOOLEAN.getValue();
            case "integer" -> value = ColumnTypeEnum.COL_INTEGER.getValue();
            case "big_integer", "long" -> value = ColumnTypeEnum.COL_LONG.getValue();
            case "double" -> value = ColumnTypeEnum.COL_DOUBLE.getValue();
            case "big_decimal" -> value = ColumnTypeEnum.COL_DECIMAL.getValue();
            default -> value = ColumnTypeEnum.COL_NOT_SUPPORTED.getValue();
        }
        return value;
    }

    /**
     * Builds and caches one entity's metadata map, returning the cached map when present. Entities
     * without an identifier property return null and are not cached. The id generator picks the
     * strategy doInsert uses, and any other generator throws. Collections and one-to-one
     * properties become links, and many-to-one properties are left for loadMetaData. Every other
     * property becomes a column with its first column name and normalized type. The map is cached
     * only once all properties are processed.
     */
    private Map<String, Object> getMetaData(String entityName) throws Exception {
        if (getMetaMap().containsKey(entityName)) {
            return getMetaMapItemByKey(entityName);
        }

        Map<String, Object> map = new HashMap<>(12);
        map.put("entityName", entityName);

        ClassMetadata cmd = sessionPool.getSessionFactory().getClassMetadata(entityName);
        AbstractEntityPersister aep = (AbstractEntityPersister) cmd;
        map.put("tableName", aep.getTableName());
        //Id
        String attr = cmd.getIdentifierPropertyName();
        if (attr == null) {
            LOGGER.warn("停止处理【" + entityName + "】的映射，可能含有不支持的映射结构");
            return null;
        }
        map.put("idName", attr);
        map.put("idColName", aep.getPropertyColumnNames(attr)[0]);
        final String idType = normalizeType(cmd.getIdentifierType().getName());
        map.put("idType", idType);
        IdentifierGenerator idg = aep.getIdentifierGenerator();
        // All three generators become ID_GUID, so doInsert fills them with a dashless random UUID
        // whatever format the generator itself would use.
        if (idg instanceof GUIDGenerator ||
                idg instanceof UUIDGenerator ||
                idg instanceof UUIDHexGenerator) {
            map.put("idGenerator", IDTypeEnum.ID_GUID.getValue());
        } else if (idg instanceof SequenceStyleGenerator) {
            SequenceStyleGenerator generator = (SequenceStyleGenerator) idg;
            // The rendered physical sequence name is stored so getLastSeqId can call nextval on
            // it.
            String name = generator.getDatabaseStructure().getPhysicalName().render();
            map.put("sequence", name);
            map.put("idGenerator", IDTypeEnum.ID_SEQ.getValue());
        } else if (idg instanceof IdentityGenerator) {
            map.put("idGenerator", IDTypeEnum.ID_AUTO.getValue());
        } else if (idg instanceof Assigned) {
            map.put("idGenerator", IDTypeEnum.ID_ASSIGNED.getValue());
        } else if (idg instanceof ForeignGenerator) {
            map.put("idGenerator", IDTypeEnum.ID_FOREIGNER.getValue());
        } else {
            throw new Exception("Unsupported id generator strategy:" + idg.getClass().getName());
        }
        //Version
        if (cmd.isVersioned()) {
            // getVersionProperty gives the version's index into the property names array.
            attr = cmd.getPropertyNames()[cmd.getVersionProperty()];
            map.put("verName", attr);
            map.put("verColName", aep.getPropertyColumnNames(attr)[0]);
            map.put("verType", normalizeType(cmd.getPropertyType(attr).getName()));
        }
        //Properties
        HashMap<String, Pair> columns = new HashMap<>(1);
        map.put("columns", columns);
        HashMap<String, Pair> links = new HashMap<>(1);
        map.put("links", links);
        HashMap<String, Pair> onetoone = new HashMap<>(1);
        map.put("onetoone", onetoone);
        HashMap<String, Pair> onetomany = new HashMap<>(1);
        map.put("onetomany", onetomany);
        for (String property : cmd.getPropertyNames()) {
            Type type = cmd.getPropertyType(property);
            if (type instanceof CollectionType || type instanceof OneToOneType) {
                Joinable ja;
                String linkEntity;
                SessionFactoryImplementor sf = sessionPool.getSessionFactory();
                if (type instanceof CollectionType) {
                    CollectionType st = (CollectionType) type;
                    ja = st.getAssociatedJoinable(sf);
                    linkEntity = st.getAssociatedEntityName(sf);
                } else {
                    OneToOneType st = (OneToOneType) type;
                    ja = st.getAssociatedJoinable(sf);
                    linkEntity = st.getAssociatedEntityName(sf);
                }
                // Only the first key column is used, so composite keys are reduced to one column.
                String foreignKey = ja.getKeyColumnNames()[0];
                String link;
                if (type instanceof OneToOneType) {
                    link = property;
                } else {
                    // Collection role names are the owner entity name, a dot, then the property.
                    // Stripping the entity name and dot leaves the property, so entity Order with
                    // role Order.items gets link items.
                    link = ja.getName().substring(entityName.length() + 1);
                    Map<String, Object> linkedMap;
                    // A self-referencing collection writes into the map under construction,
                    // because that map is not cached yet and calling getMetaData would start over
                    // on the same entity.
                    if (linkEntity.equals(entityName)) {//children in same entity
                        linkedMap = map; //handle children
                    } else {//or in other entities
                        linkedMap = getMetaData(linkEntity);
                    }
                    assert linkedMap != null;
                    // The child entity records, under the owner's name, the foreign key column and
                    // the owner's id type. doInsert and doUpdate read this entry to fill the key
                    // when the child is saved under that owner.
                    if (linkedMap.containsKey("associations")) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> pkfk = (HashMap<String, Object>) linkedMap.get("associations");
                        pkfk.put(entityName, new Pair(foreignKey, idType));
                    } else {
                        Map<String, Object> pkfk = new HashMap<>();
                        pkfk.put(entityName, new Pair(foreignKey, idType));
                        linkedMap.put("associations", pkfk);
                    }
                }
                // links, used when saving, and onetomany or onetoone all hold Pair(linked entity,
                // foreign key column). One-to-one links are keyed by property name and add no
                // association on the other side.
                links.put(link, new Pair(linkEntity, foreignKey));
                if (type instanceof CollectionType) {
                    onetomany.put(link, new Pair(linkEntity, foreignKey));
                } else {
                    onetoone.put(link, new Pair(linkEntity, foreignKey));
                }
            } else if (type instanceof ManyToOneType) {
                //多对一关系在loadMetaData中处理
            } else {
                // Plain properties keep only their first column.
                String columnName = aep.getPropertyColumnNames(property)[0];
                columns.put(property, new Pair(columnName, normalizeType(type.getName())));
            }
        }

        putMetaMapItem(entityName, map);
        return map;
    }

    /**
     * Copies an object by writing it with Java serialization and reading it back. Every object
     * reachable from it must be Serializable, or NotSerializableException is thrown.
     */
    @SuppressWarnings("unchecked")
    public <T extends Serializable> T deepClone(T o) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(byteOut);
        out.writeObject(o);
        out.flush();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(byteOut.toByteArray()));
        return (T) in.readObject();
    }

    /**
     * Merges a subclass's own relations into a copy of its parent's metadata. Links are
     * deep-copied into the parent's links, and inverses entries are copied by reference.
     * Subclasses and inverseid entries are deep-copied into the parent copy's existing maps of
     * those names. Keys present in both take the subclass's value. Columns are not merged, since
     * the discriminator branch of doInsert and doUpdate writes subclass columns to the subclass
     * table. Both maps need an inverses entry, which loadMetaData's second pass adds.
     */
    @SuppressWarnings("unchecked")
    private void enhanceMetaData(Map<String, Object> pmd, String entityName) throws IOException, ClassNotFoundException {
        Map<String, Object> md = getMetaMapItemByKey(entityName);
        HashMap<String, Pair> links = (HashMap<String, Pair>) md.get("links");
        HashMap<String, Pair> plinks = (HashMap<String, Pair>) pmd.get("links");
        for (String key : links.keySet()) {
            plinks.put(key, deepClone(links.get(key)));
        }
        Map<String, Pair> sub;
        if (md.containsKey("subclasses")) {
            sub = (LinkedHashMap<String, Pair>) md.get("subclasses");
        } else {
            sub = new LinkedHashMap<>();
        }
        Map<String, Pair> psub;
        if (pmd.containsKey("subclasses")) {
            psub = (LinkedHashMap<String, Pair>) pmd.get("subclasses");
        } else {
            psub = new LinkedHashMap<>();
        }
        for (String key : sub.keySet()) {
            psub.put(key, deepClone(sub.get(key)));
        }
        HashMap<String, String> inv = (HashMap<String, String>) md.get("inverses");
        HashMap<String, String> pinv = (HashMap<String, String>) pmd.get("inverses");
        for (String key : inv.keySet()) {
            pinv.put(key, inv.get(key));
        }
        HashMap<String, Pair> invid;
        if (md.containsKey("inverseid")) {
            invid = (HashMap<String, Pair>) md.get("inverseid");
        } else {
            invid = new HashMap<>(0);
        }
        HashMap<String, Pair> pinvid;
        if (pmd.containsKey("inverseid")) {
            pinvid = (HashMap<String, Pair>) pmd.get("inverseid");
        } else {
            pinvid = new HashMap<>(invid.size());
        }
        for (String key : invid.keySet()) {
            pinvid.put(key, deepClone(invid.get(key)));
        }
    }

    /**
     * The remote methods call RemoteEntityService for the named service, always passing "inner" as
     * the last argument, and return parseResponseJson of the R result. The id is sent in its
     * string form.
     */
    public JSONObject remoteDelete(String serviceName, String entityName, Object id) {
        R<Map<String, Object>> result = remoteEntityService.deleteById(serviceName, entityName, String.valueOf(id), "inner");
        return result.parseResponseJson();
    }

    /**
     * The ids are wrapped as {"ids": [...]} and sent as JSON text.
     */
    public JSONObject remoteDeleteAllByIds(String serviceName, String entityName, JSONArray ids) {
        JSONObject params = new JSONObject();
        params.put("ids", ids);
        R<Map<String, Object>> result = remoteEntityService.deleteAllByIds(serviceName, entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * org.json drops a key whose value is put as null, so with null columns the request holds only
     * ids.
     */
    public JSONObject remoteFindAllByIds(String serviceName, String columns, String entityName, JSONArray ids) {
        JSONObject params = new JSONObject();
        params.put("columns", columns);
        params.put("ids", ids);
        R<List<Object>> result = remoteEntityService.findAllByIds(serviceName, entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * Passes null columns, so the parameters carry no columns entry.
     */
    public JSONObject remoteFindAllByIds(String serviceName, String entityName, JSONArray ids) {
        return remoteFindAllByIds(serviceName, null, entityName, ids);
    }

    public JSONObject remoteGetCount(String serviceName, String entityName) {
        R<Map<String, Object>> result = remoteEntityService.getCount(serviceName, entityName, "inner");
        return result.parseResponseJson();
    }

    /**
     * The column list travels as {"columns": ...}.
     */
    public JSONObject remoteFindAll(String serviceName, String columns, String entityName) {
        JSONObject params = new JSONObject();
        params.put("columns", columns);
        R<List<Object>> result = remoteEntityService.findAll(serviceName, entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    public JSONObject remoteFindAll(String serviceName, String entityName) {
        return remoteFindAll(serviceName, "*", entityName);
    }

    public JSONObject remoteGetById(String serviceName, String columns, String entityName, Object id) {
        JSONObject params = new JSONObject();
        params.put("columns", columns);
        R<Map<String, Object>> result = remoteEntityService.getById(serviceName, entityName, String.valueOf(id), params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * Defaults to all columns.
     */
    public JSONObject remoteGetById(String serviceName, String entityName, Object id) {
        return remoteGetById(serviceName, "*", entityName, String.valueOf(id));
    }

    /**
     * Row, key list and isCover travel together as entity, keyArray and isCover in one JSON
     * object.
     */
    public JSONObject remoteSaveByKey(String serviceName, String entityName, JSONObject row, JSONArray keyArray, Boolean isCover) {
        JSONObject params = new JSONObject();
        params.put("entity", row);
        params.put("keyArray", keyArray);
        params.put("isCover", isCover);
        R<Map<String, Object>> result = remoteEntityService.saveByKey(serviceName, entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * Defaults isCover to true, matching the local saveByKey.
     */
    public JSONObject remoteSaveByKey(String serviceName, String entityName, JSONObject row, JSONArray keyArray) {
       return remoteSaveByKey( serviceName,  entityName,  row,  keyArray, true);
    }

    /**
     * A single row is sent as its JSON text to the remote save.
     */
    public JSONObject remotePartialSave(String serviceName, String entityName, JSONObject row) {
        R<Map<String, Object>> result = remoteEntityService.save(serviceName, entityName, row.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * An array goes to saveBatch instead of save.
     */
    public JSONObject remotePartialSave(String serviceName, String entityName, JSONArray rowArray) {
        R<List<Object>> result = remoteEntityService.saveBatch(serviceName, entityName, rowArray.toString(),"inner");
        return result.parseResponseJson();
    }
}

/*
 * Stores a property graph in relational tables, all scoped by the schema id given at construction.
 * Vertices and edges each have a row table plus a key/value property table, and a dictionary table
 * keeps text values that are also added to a vector store for similarity lookup. Reads fetch the
 * element row first, then its properties through loadProperties or batchLoadProperties, which
 * choose the value column per row from the stored data type ordinal. Writes insert the element
 * row, then one property row per non-null value, and send values of keys in the vectorize set
 * through saveDict. Deleting a vertex removes its incident edges before its own rows.
 */
package kd.ai.ergraph.store;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.ERGraphOption;
import kd.ai.ergraph.schema.DataType;
import kd.ai.ergraph.schema.Schema;
import kd.ai.ergraph.store.vdb.VDB;
import kd.ai.ergraph.structure.ERGraphConst;
import kd.ai.ergraph.structure.Edge;
import kd.ai.ergraph.structure.Vertex;
import kd.ai.ergraph.utils.IDUtil;
import kd.ai.ergraph.utils.SQLUtil;
import kd.ai.ergraph.utils.StringUtil;
import kd.ai.ergraph.utils.Tuple;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GraphStore extends DBStore{
    /**
     * Table names are instance fields because each store can carry its own suffix, resolved once
     * in the constructor.
     */
    public final String TABLE_VERTEX;
    public final String TABLE_VERTEX_P;
    public final String TABLE_EDGE;
    public final String TABLE_EDGE_P;
    public final String TABLE_DICT;
    /**
     * Dictionary statements are built in the constructor because they need the suffixed table
     * name.
     */
    private final String query_dict;
    private final String insert_dict;
    private final VDB vdb;
    private final ERGraph g;
    private final static Log logger = LogFactory.getLog(GraphStore.class);
    public GraphStore(long schemaId, ERGraph g, ERGraphOption option){
        super(schemaId);
        this.g = g;
        this.vdb = VDB.getInstance(schemaId);
        // The suffix is normalised to begin with an underscore, so "v2" and "_v2" both give
        // "t_gai_egm_vertex_v2", and an empty suffix leaves the base names.
        String suffix = option.getSchemaTableSuffix();
        if (StringUtil.isEmpty(suffix)){
            suffix = "";
        }else if (!suffix.startsWith("_")){
            suffix = '_' + suffix;
        }
        TABLE_VERTEX = "t_gai_egm_vertex" + suffix;
        TABLE_VERTEX_P = "t_gai_egm_vertex_p" + suffix;
        TABLE_EDGE = "t_gai_egm_edge" + suffix;
        TABLE_EDGE_P = "t_gai_egm_edge_p" + suffix;
        TABLE_DICT = "t_gai_egm_dict" + suffix;
        query_dict = "SELECT 1 FROM " + TABLE_DICT + " WHERE fschemaId=? AND fvalue=? AND flabel=?";
        insert_dict = "INSERT INTO " + TABLE_DICT + "(fid, fbillno, fschemaId, fvalue,flabel,fcreatetime,fmodifytime) values(?,?,?,?,?,?,?)";
    }

    /**
     * Blank values are ignored. A row is inserted only when no row has this schema, value and
     * label, so repeated calls add nothing. The new id is used for both the database row and the
     * vector entry, and the row is written before the vector.
     */
    public void saveDict(String value, String label){
        if (StringUtil.isNullOrBlank(value)){
            return;
        }
        if (!exists(query_dict, this.schemaId, value, label)) {
            long id = IDUtil.longId();
            Date now = KDDateUtils.now();
            execute(insert_dict, id, ID.genStringId(), this.schemaId, value, label, now, now);
            vdb.add(id, value, label);
        }
    }

    /**
     * Delegates wholly to the vector store: it returns up to topK stored values near the query,
     * limited to the given labels.
     */
    public List<String> queryDict(int topK, String query, String ...labels){
        return vdb.query(topK, query, labels);
    }

    /**
     * Each property row holds its value in only one of fstring, fnumber, fbool or fdate. The
     * fdatatype ordinal chooses which column to read. Rows are ordered by fid into a
     * LinkedHashMap, so keys come back in the order they were inserted. An element with no rows
     * gives an empty map.
     */
    public Map<String, Object> loadProperties(long elementId, boolean isVertex){
        String tableName = isVertex ? TABLE_VERTEX_P : TABLE_EDGE_P;
        String sql = "SELECT fdatatype, fkey, fstring, fnumber, fbool, fdate FROM " + tableName + " WHERE fschemaId=? AND felementId=? order by fid";
        return this.query(rs -> {
            Map<String, Object> map = new LinkedHashMap<>();
            try {
                while (rs.next()) {
                    // The stored ordinal is read back against the current DataType order, so that
                    // enum's constants must keep the order they had when rows were written.
                    DataType dataType = DataType.values()[rs.getInt(1)];
                    String field = this.getFieldName(dataType);
                    map.put(rs.getString(2), rs.getObject(field));
                }
                return map;
            } catch (SQLException e){
                throw new RuntimeException(e);
            }
        }, sql, this.schemaId, elementId);
    }

    /**
     * Loads properties for many elements in one query, with the ids written into the SQL by
     * SQLUtil.appendIn instead of bound parameters. An element with no property rows has no entry
     * in the result, so a lookup for it returns null.
     */
    public Map<Long, Map<String, Object>> batchLoadProperties(Collection<Long> elementIds, boolean isVertex){
        // Returning before the SQL is built avoids an IN clause with no values.
        if (elementIds.isEmpty()){
            return Collections.emptyMap();
        }
        String tableName = isVertex ? TABLE_VERTEX_P : TABLE_EDGE_P;
        StringBuilder sql = new StringBuilder(1024);
        sql.append("SELECT felementId,fdatatype,fkey,fstring,fnumber,fbool,fdate FROM ").append(tableName)
                .append(" WHERE fschemaId=").append(schemaId);
        SQLUtil.appendIn(" AND felementId", elementIds.toArray(), false, sql);
        sql.append(" order by fid");
        return this.query(rs -> {
            Map<Long, Map<String, Object>> map = new HashMap<>();
            try {
                while (rs.next()) {
                    long elementId = rs.getLong(1);
                    Map<String, Object> item = map.get(elementId);
                    if (item == null){
                        item = new LinkedHashMap<>();
                        map.put(elementId, item);
                    }
                    DataType dataType = DataType.values()[rs.getInt(2)];
                    String field = this.getFieldName(dataType);
                    item.put(rs.getString(3),rs.getObject(field));
                }
                return map;
            } catch (SQLException e){
                throw new RuntimeException(e);
            }
        },sql.toString());
    }

    /**
     * Takes two queries in all: one for the ids of entity-label vertices and one batch property
     * load. A vertex without properties is built with the null that pmap.get returns.
     */
    public List<Vertex> getMetaV(){
        String sql = "SELECT fid FROM " + TABLE_VERTEX + " WHERE fschemaId=? AND flabel=?";
        List<Vertex> ret = new LinkedList<>();
        List<Long> ids =  this.query(rs -> {
           List<Long> list = new LinkedList<>();
           try {
               while(rs.next()){
                   list.add(rs.getLong(1));
               }
           } catch (SQLException e){
               throw new RuntimeException(e);
           }
           return list;
        }, sql, this.schemaId, ERGraphConst.ENTITY_LABEL);
        Map<Long, Map<String, Object>> pmap = this.batchLoadProperties(ids, true);
        for (long vid : ids){
            ret.add(Vertex.builder().id(vid).label(ERGraphConst.ENTITY_LABEL).properties(pmap.get(vid)).build(g));
        }
        return ret;
    }

    /**
     * Selects edges whose in and out vertices both carry the entity label, then builds each one
     * through getE. Vertices already loaded, such as the result of getMetaV, are passed in so
     * their objects can be reused as edge ends.
     */
    public List<Edge> getMetaE(List<Vertex> loadedVertex){
        String sql = "SELECT A.fid,A.flabel, A.foutvid, A.finvid FROM " + TABLE_EDGE + " A inner join " + TABLE_VERTEX + " B on B.fid=A.finvid inner join " + TABLE_VERTEX + " C on C.fid=A.foutvid WHERE A.fschemaId=? AND B.flabel=? and C.flabel=?";
        List<Edge> ret = new LinkedList<>();
        List<Long> ids =  this.query(rs -> {
           List<Long> list = new LinkedList<>();
           try {
               while(rs.next()){
                   list.add(rs.getLong(1));
               }
           } catch (SQLException e){
               throw new RuntimeException(e);
           }
           return list;
        }, sql, this.schemaId, ERGraphConst.ENTITY_LABEL, ERGraphConst.ENTITY_LABEL);
        // Collectors.toMap throws IllegalStateException if loadedVertex holds two vertices with
        // the same id.
        Map<Long, Vertex> loadedVertexMap = new HashMap<>(loadedVertex.stream().collect(Collectors.toMap(vertex -> vertex.id(), vertex -> vertex)));
        for (long id : ids){
            ret.add(getE(id, loadedVertexMap));
        }
        return ret;
    }

    /**
     * Looks up the label by fid alone, returns null when no row matches, and otherwise attaches
     * the loaded properties.
     */
    public Vertex getV(long vid){
        String sql = "SELECT flabel FROM " + TABLE_VERTEX + " WHERE fid=?";
        String label = this.query(rs -> {
            try {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return null;
            } catch (SQLException e){
                throw new RuntimeException(e);
            }
        }, sql, vid);
        if (label == null){
            return null;
        }
        return Vertex.builder().id(vid).label(label).properties(this.loadProperties(vid, true)).build(g);
    }

    /**
     * Finds a vertex by its business data id and label within this store's schema. If several rows
     * match, only the first one returned is used.
     */
    public Vertex getVByDataId(String label, long dataId) {
        String sql = "SELECT fid FROM " + TABLE_VERTEX + " WHERE fschemaId=? and fdataId=? and flabel=?";
        Long vid = this.query(rs -> {
            try {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return null;
            } catch (SQLException e){
                throw new RuntimeException(e);
            }
        }, sql, this.schemaId, dataId, label);
        if (vid == null){
            return null;
        }
        return Vertex.builder().id(vid).label(label).properties(this.loadProperties(vid, true)).build(g);
    }

    /**
     * Same lookup as getVByDataId, but the schema id comes from the caller, so rows of another
     * schema in these tables can be read.
     */
    public Vertex getV(long schemaId, long dataId, String label) {
        String sql = "SELECT fid FROM " + TABLE_VERTEX + " WHERE fschemaId=? and fdataId=? and flabel=?";
        Long vid = this.query(rs -> {
            try {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return null;
            } catch (SQLException e){
                throw new RuntimeException(e);
            }
        }, sql, schemaId, dataId, label);
        if (vid == null){
            return null;
        }
        return Vertex.builder().id(vid).label(label).properties(this.loadProperties(vid, true)).build(g);
    }

    /**
     * Each end is taken from loadedVertexMap when its id is present there, and otherwise built
     * with getV. Returns null when no edge row matches eid.
     */
    public Edge getE(long eid, Map<Long, Vertex> loadedVertexMap){
        String sql = "SELECT flabel, foutvid, finvid FROM " + TABLE_EDGE + " WHERE fid=?";
        Object[] fields = this.query(rs -> {
            try {
                if (rs.next()) {
                    // Array slots are label, out vertex id, in vertex id. The ids are boxed Longs,
                    // which is why the lookups below cast them.
                    return new Object[]{rs.getString(1),rs.getLong(2),rs.getLong(3)};
                }
                return null;
            } catch (SQLException e){
                throw new RuntimeException(e);
            }
        }, sql, eid);
        if (fields == null){
            return null;
        }
        Vertex outV = loadedVertexMap.getOrDefault(fields[1],getV((Long) fields[1]));
        Vertex inV = loadedVertexMap.getOrDefault(fields[2],getV((Long) fields[2]));
        return Edge.builder().id(eid).label((String) fields[0]).outV(outV).inV(inV).properties(this.loadProperties(eid, false)).build(g);
    }

    /**
     * Finds an edge by schema, label and both end ids, using the first row when several match.
     * Both ends are loaded fresh through getV.
     */
    public Edge getE(long schemaId, String label, long outVid, long inVid) {
        String sql = "SELECT flabel, foutvid, finvid, fid FROM " + TABLE_EDGE + " WHERE fschemaid=? and flabel=? and foutvid=? and finvid=?";
        Object[] fields = this.query(rs -> {
            try {
                if (rs.next()) {
                    return new Object[]{rs.getString(1), rs.getLong(2), rs.getLong(3), rs.getLong(4)};

                }
                return null;
            } catch (SQLException e){
                throw new RuntimeException(e);
            }
        }, sql, schemaId, label, outVid, inVid);
        if (fields == null){
            return null;
        }
        long eid = (Long) fields[3];
        return Edge.builder().id(eid).label((String) fields[0]).outV(getV((Long) fields[1])).inV(getV((Long) fields[2])).properties(this.loadProperties(eid, false)).build(g);
    }

    /**
     * Generates a new vertex id and inserts the vertex row before its property rows. A null value
     * writes no row, but the returned vertex still holds the caller's map as given. A vectorized
     * key is saved to the dictionary under the vertex label before its property row is inserted.
     */
    public Vertex addV(long dataId, String label, Map<String, Object> properties, Set<String> vectorizePropertySet){
        long vid = IDUtil.longId();
        Date now = KDDateUtils.now();
        String sql = "INSERT INTO " + TABLE_VERTEX + "(fid, fbillno, fschemaId, fdataId, flabel,fcreatetime,fmodifytime) VALUES(?,?,?,?,?,?,?)";
        this.execute(sql, vid, ID.genStringId(), this.schemaId, dataId,label, now, now);
        if (!properties.isEmpty()) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                Object value = entry.getValue();
                if (value == null){
                    continue;
                }
                String key = entry.getKey();
                // getFieldInfo gives the DataType of the value and the name of the column that
                // stores it, for example the date column for a Date.
                Tuple<DataType, String> fieldInfo = this.getFieldInfo(value);
                if (vectorizePropertySet.contains(key)){
                    this.saveDict(String.valueOf(value), label);
                }
                now = KDDateUtils.now();
                // The column name is placed into the SQL, so the value binds to that column.
                // fdatatype stores the ordinal that loadProperties later uses to find it.
                sql = "INSERT INTO " + TABLE_VERTEX_P + "(fid, fbillno, fschemaId, felementId, fkey, " + fieldInfo.getValue() +", fdatatype,fcreatetime,fmodifytime) VALUES(?,?,?,?,?,?,?,?,?)";
                this.execute(sql, IDUtil.longId(), ID.genStringId(), this.schemaId, vid, key, value, fieldInfo.getKey().ordinal(),now, now);
            }
        }
        return Vertex.builder().id(vid).label(label).properties(properties).build(g);
    }

    /**
     * Same steps as addV, with the edge row keyed to the ids of outV and inV. Dictionary entries
     * for vectorized keys take the edge label.
     */
    public Edge addE(String label, Vertex outV, Vertex inV, Map<String, Object> properties, Set<String> vectorizePropertySet){
        Date now = KDDateUtils.now();
        String sql = "INSERT INTO " + TABLE_EDGE + "(fid, fbillno, fschemaId, flabel, foutvid, finvid,fcreatetime,fmodifytime) VALUES(?,?,?,?,?,?,?,?)";
        long eid = IDUtil.longId();
        this.execute(sql, eid, ID.genStringId(), this.schemaId, label, outV.id(), inV.id(), now, now);
        if (!properties.isEmpty()) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                Object value = entry.getValue();
                if (value == null){
                    continue;
                }
                String key = entry.getKey();
                Tuple<DataType, String> fieldInfo = this.getFieldInfo(value);
                if (vectorizePropertySet.contains(key)){
                    this.saveDict(String.valueOf(value), label);
                }
                now = KDDateUtils.now();
                sql = "INSERT INTO " + TABLE_EDGE_P + "(fid, fbillno, fschemaId, felementId, fkey, " + fieldInfo.getValue() +", fdatatype,fcreatetime,fmodifytime) VALUES(?,?,?,?,?,?,?,?,?)";
                this.execute(sql, IDUtil.longId(), ID.genStringId(), this.schemaId, eid, key, value, fieldInfo.getKey().ordinal(), now, now);
            }
        }
        return Edge.builder().id(eid).label(label)
                .outV(outV).inV(inV).properties(properties).build(g);
    }

    public boolean updateV(long vid, String label, Map<String, Object> properties, Set<String> vectorizePropertySet){
        return updateElement(vid, label, properties, true, vectorizePropertySet);
    }

    public boolean updateE(long eid, String label, Map<String, Object> properties, Set<String> vectorizePropertySet){
        return updateElement(eid, label, properties, false, vectorizePropertySet);
    }

    /**
     * Returns false without writing anything if the element row is missing. Otherwise it updates
     * the label and then compares the new map with the stored properties. For example, stored
     * {a:1,b:2} and new {a:1,b:3,c:4} leaves a alone, updates b and inserts c. A key absent from
     * the new map is deleted. A key mapped to null is neither deleted nor written, so its stored
     * value stays.
     */
    private boolean updateElement(long elementId,String label, Map<String, Object> properties, boolean isVertex, Set<String> vectorizePropertySet){
        String elementTable = isVertex ? TABLE_VERTEX : TABLE_EDGE;
        String elementPTable = isVertex ? TABLE_VERTEX_P : TABLE_EDGE_P;
        if (!this.exists("SELECT fid FROM " + elementTable + " WHERE fid=?", elementId)){
            return false;
        }
        this.execute("UPDATE " + elementTable + " SET flabel=?,fmodifytime=? WHERE fid=?", label, KDDateUtils.now(), elementId);
        // The stored properties are read before any property row changes, so the comparison is
        // made against the state in the database.
        Map<String, Object> oldProperties = this.loadProperties(elementId, isVertex);
        Set<String> removedKey = new HashSet<>(oldProperties.keySet());
        removedKey.removeAll(properties.keySet());
        //删除旧的key,value
        if (!removedKey.isEmpty()) {
            String qp = this.questionParameterString(removedKey.size());
            // The element id is placed into the SQL, while each removed key binds to one
            // placeholder from questionParameterString.
            String sql = "DELETE FROM " + elementPTable + " WHERE felementId=" + elementId +" AND fkey in(" + qp + ")";
            this.execute(sql, removedKey.toArray());
        }
        Map<String, Object> updateMap = new HashMap<>();
        Map<String, Object> addMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()){
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null){
                continue;
            }
            if (oldProperties.containsKey(key)){
                // Equal values are skipped, so only changed properties cause an UPDATE and a
                // dictionary save.
                if (!Objects.equals(value, oldProperties.get(key))) {
                    updateMap.put(key, value);
                }
            } else {
                addMap.put(key, value);
            }
        }
        for (Map.Entry<String, Object> entry : updateMap.entrySet()){
            Object value = entry.getValue();
            String key = entry.getKey();
            Tuple<DataType, String> fieldInfo = this.getFieldInfo(value);
            if (vectorizePropertySet.contains(key)){
                this.saveDict(String.valueOf(value), label);
            }
            Date now = KDDateUtils.now();
            //更新
            String sql = "UPDATE " + elementPTable + " SET " + fieldInfo.getValue() + "=?,fdatatype=?,fmodifytime=? WHERE felementId=? AND fkey=? ";
            this.execute(sql, value, fieldInfo.getKey().ordinal(), now, elementId, key);
        }
        for (Map.Entry<String, Object> entry : addMap.entrySet()){
            Object value = entry.getValue();
            String key = entry.getKey();
            Tuple<DataType, String> fieldInfo = this.getFieldInfo(value);
            if (vectorizePropertySet.contains(key)){
                this.saveDict(String.valueOf(value), label);
            }
            Date now = KDDateUtils.now();
            //新增
            String sql = "INSERT INTO " + elementPTable + "(fid, fbillno, fschemaId, felementId, fkey, " + fieldInfo.getValue() +", fdatatype,fcreatetime,fmodifytime) VALUES(?,?,?,?,?,?,?,?,?)";
            this.execute(sql, IDUtil.longId(), ID.genStringId(), this.schemaId, elementId, key, value, fieldInfo.getKey().ordinal(),now, now);
        }
        return true;
    }

    /**
     * Edges are found in both directions by one OR query, so a self-loop edge is listed once. Each
     * edge is deleted with its properties before the vertex properties and then the vertex row.
     */
    public void deleteV(long vid){
        //delete edges first
        List<Long> eIdList = this.query(rs -> {
            List<Long> ret = new ArrayList<>();
            try {
                while (rs.next()) {
                    ret.add(rs.getLong(1));
                }
            } catch (SQLException e){
                throw new RuntimeException(e);
            }
            return ret;
        },"SELECT fid FROM " + TABLE_EDGE + " WHERE finvid=? OR foutvid=?", vid, vid);
        for (long eid : eIdList){
            this.deleteE(eid);
        }
        this.execute("DELETE FROM " + TABLE_VERTEX_P + " WHERE felementId=?", vid);
        this.execute("DELETE FROM " + TABLE_VERTEX + " WHERE fid=?", vid);
    }


    /**
     * Property rows are removed before the edge row they belong to.
     */
    public void deleteE(long eid){
        this.execute("DELETE FROM " + TABLE_EDGE_P + " WHERE felementId=?", eid);
        this.execute("DELETE FROM " + TABLE_EDGE + " WHERE fid=?", eid);
    }

    /**
     * Closes the database side through super.close() first, then the vector store.
     */
    @Override
    public void close() throws Exception{
        super.close();
        vdb.close();
    }

    /**
     * Reads the schema_tag field of the schema record with this id and parses it into a Schema. It
     * throws when the record is missing, and also when the tag is empty, in which case it logs the
     * error first.
     */
    public Schema loadSchema(){
        DynamicObject schemaDo = QueryServiceHelper.queryOne(GaiFormIdEnum.GAI_ERGRAPH_ENTITY_SCHEMA.getId(), "id,schema_tag", new QFilter("id", "=", this.schemaId).toArray());
        if (schemaDo == null){
            throw new RuntimeException("schema (id=" + schemaId + ") not exists");
        }
        String schemaTag = schemaDo.getString("schema_tag");
        if (StringUtils.isNotEmpty(schemaTag)) {
            return Schema.from(schemaTag);
        } else {
            logger.error("Schema not found by id: {}", schemaId);
            throw new RuntimeException("Schema not found by id: " + schemaId);
        }
    }

    /**
     * Deletes every vertex, edge and property row of this schema. The dictionary table and the
     * vector store are cleared only when withDict is set, and always together, so dictionary rows
     * and vectors stay matched.
     */
    public void clearData(boolean withDict){
        this.execute("DELETE FROM " + TABLE_VERTEX_P + " WHERE fschemaId=?", this.schemaId);
        this.execute("DELETE FROM " + TABLE_VERTEX + " WHERE fschemaId=?", this.schemaId);
        this.execute("DELETE FROM " + TABLE_EDGE_P + " WHERE fschemaId=?", this.schemaId);
        this.execute("DELETE FROM " + TABLE_EDGE + " WHERE fschemaId=?", this.schemaId);
        if (withDict) {
            this.execute("DELETE FROM " + TABLE_DICT + " WHERE fschemaId=?", this.schemaId);
            vdb.drop();
        }
    }
}

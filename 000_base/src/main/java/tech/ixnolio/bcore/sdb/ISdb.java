package tech.ixnolio.bcore.sdb;

import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.qson.JSONObject;

/**
 * 文档库查询，page从1开始，page与size为0时不分页。
 */
public interface ISdb {

    /**
     * 按集合cs.cl查询：where为字段相等条件，select为返回字段，order为排序（1升序，-1降序）。
     */
    RecordSet query(String cs, String cl, JSONObject where, JSONObject select, JSONObject order, JSONObject hint, int page, int size);

    /**
     * 按查询语句查询。
     */
    RecordSet query(String ql, int page, int size);
}

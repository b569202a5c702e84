package com.pelronor.hybird.md.engine.entity;

/**
 * Parameters of executeSql and selectSql: the database's name and path and the statement.
 */
public class ExecuteSqlReq {
    /**
     * The getters return the fields as set, and null when unset.
     */
    public String name;
    public String path;
    public String sql;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSql() {
        return sql;
    }
}

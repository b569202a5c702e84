package com.pelronor.hybird.md.engine.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Result of executeSql and selectSql. toString gives the JSON handed to the page:
 * {"status":..,"msg":..,"data":[..]}, leaving out what is not set.
 */
public class ExecuteSqlRes {
    private boolean status;
    private String msg;
    /** The selected rows as a JSON array. */
    private String data;

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Passing true keeps the keys in insertion order, so the text always reads status, msg,
        // data in that order.
        JSONObject json = new JSONObject(true);
        json.put("status", status);
        json.put("msg", msg);
        // Parsed first so the rows go in as a JSON array rather than a quoted string; a null msg
        // or data is dropped on output.
        json.put("data", data == null ? null : JSON.parse(data));
        return json.toJSONString();
    }
}

/*
 * Stand-in for the ERP platform's data object: field values kept by key, with the entity type that
 * the captions come from. Only the members that this module and its example call.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType dynamicObjectType;
    private final Map<String, Object> values = new HashMap<>(16);

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String key) {
        Object value = get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    /** The rows of the entry with this key; an entry that holds no rows yet starts empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.computeIfAbsent(key, k -> new DynamicObjectCollection());
    }
}

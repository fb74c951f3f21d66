/*
 * A string-keyed map whose equality and hash can be narrowed to one entry. Once setIdField names a
 * key, two maps match when they name the same key and hold equal values under it. parse copies
 * another map's entries but leaves the id field unset, so copies compare by full content until it
 * is set.
 */
package works.tonny.mobile.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Description:基于ID字段的LinkedHashMap，equals和hashcode是基于指定字段的值
 */

public class IDLinkedHashMap extends LinkedHashMap<String,Object> {
    private String idField;

    /**
     * 指定id字段的情况下，基于id确定唯一性
     * @param obj
     * @return
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        if(null == idField)
            return super.equals(obj);
        IDLinkedHashMap that = (IDLinkedHashMap) obj;
        // The named key must hold a non-null value here and in hashCode, because get(idField) is
        // dereferenced directly.
        return idField.equals(that.idField) && get(idField).equals(that.get(idField));
    }

    @Override
    public int hashCode() {
        if(null == idField)
            return super.hashCode();
        // Changing idField or that value while the map is stored in a hash set, or used as a key,
        // changes its hash.
        return get(idField).hashCode();
    }

    public String getIdField() {
        return idField;
    }

    public void setIdField(String idField) {
        this.idField = idField;
    }

    public static IDLinkedHashMap parse(Map map){
        IDLinkedHashMap result = new IDLinkedHashMap();
        result.putAll(map);
        return result;
    }
}

// Stand-in for the host platform's data-entity record (not the real platform): a property map, names matched ignoring case and underscores.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Normalized property name -> the key it is stored under. */
    private final Map<String, String> keys = new HashMap<>();

    /** Keys set since the object was last loaded or saved: a save of a stored object writes only these. */
    private final Set<String> changed = new HashSet<>();

    /** Ids of the entry rows as last loaded or saved: a save deletes those no longer in "entryentity". */
    private final Set<Long> storedEntryIds = new HashSet<>();

    private boolean stored;

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * The value as set or loaded. A dotted path ("material.id", "prequoteid.billno") goes through the reference,
     * unless the whole path is itself a property (flat query rows hold "baseunit.name").
     */
    public Object get(String property) {
        String key = keys.get(DynamicObjectType.norm(property));
        if (key != null) {
            return values.get(key);
        }
        int dot = property.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = property.substring(0, dot);
        String rest = property.substring(dot + 1);
        Object value = get(head);
        if (value == null) {
            return null;
        }
        if (!(value instanceof DynamicObject) && "id".equals(DynamicObjectType.norm(rest))) {
            return value;
        }
        DynamicObject reference = getDynamicObject(head);
        return reference == null ? null : reference.get(rest);
    }

    public void set(String property, Object value) {
        String key = keys.computeIfAbsent(DynamicObjectType.norm(property), k -> property);
        values.put(key, value);
        changed.add(key);
    }

    public String getString(String property) {
        Object value = get(property);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_TIME).format((Date) value);
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String property) {
        Object value = get(property);
        if (value instanceof Long || value instanceof Integer) {
            return ((Number) value).longValue();
        }
        BigDecimal number = decimal(value);
        return number == null ? 0L : number.longValue();
    }

    public int getInt(String property) {
        BigDecimal number = decimal(get(property));
        return number == null ? 0 : number.intValue();
    }

    public BigDecimal getBigDecimal(String property) {
        return decimal(get(property));
    }

    public boolean getBoolean(String property) {
        Object value = get(property);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return "true".equalsIgnoreCase(((String) value).trim()) || "1".equals(((String) value).trim());
        }
        BigDecimal number = decimal(value);
        return number != null && number.signum() != 0;
    }

    public Date getDate(String property) {
        Object value = get(property);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? DATE_TIME : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date in " + property + ": " + text, e);
        }
    }

    /**
     * The primary key as a Long; 0 while no id is set.
     */
    public Object getPkValue() {
        return getLong("id");
    }

    /**
     * The referenced object: null for an empty reference; a raw id is looked up in the referenced entity.
     */
    public DynamicObject getDynamicObject(String property) {
        Object value = get(property);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        long id = getLong(property);
        if (id == 0L) {
            return null;
        }
        String entity = type == null ? null : type.getRefEntity(property);
        DynamicObjectType referenced = entity == null ? null : DynamicObjectType.find(entity);
        DynamicObject reference = referenced == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
        if (reference == null) {
            reference = new DynamicObject(referenced);
            reference.set("id", id);
        }
        return reference;
    }

    /**
     * The entry rows; an object that has none yet gets an empty collection of its entry type.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        Object value = get(property);
        if (value != null) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type == null ? null : type.getEntryType());
        set(property, rows);
        return rows;
    }

    /**
     * Stand-in only: the properties in the order they were set (also the JSON form of the object).
     */
    @JsonValue
    public Map<String, Object> values() {
        return Collections.unmodifiableMap(values);
    }

    /**
     * Stand-in only: the object now matches its stored row, and so do its entry rows.
     */
    public void markStored() {
        stored = true;
        changed.clear();
        storedEntryIds.clear();
        Object rows = get("entryentity");
        if (rows instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                row.markStored();
                storedEntryIds.add(row.getLong("id"));
            }
        }
    }

    /** Stand-in only: whether the object was loaded or saved. */
    public boolean isStored() {
        return stored;
    }

    /** Stand-in only: whether the property was set since the object was loaded or saved. */
    public boolean isChanged(String property) {
        return changed.contains(keys.get(DynamicObjectType.norm(property)));
    }

    /** Stand-in only: the entry row ids as last loaded or saved. */
    public Set<Long> getStoredEntryIds() {
        return storedEntryIds;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }

    private static BigDecimal decimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof DynamicObject) {
            return decimal(((DynamicObject) value).get("id"));
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }
}

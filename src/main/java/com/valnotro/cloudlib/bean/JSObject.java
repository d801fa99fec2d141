/*
 * Extends org.json's JSONObject so that reads return a caller-given default and writes chain
 * instead of throwing. The getters catch JSONException from the parent and hand back def. The put
 * overloads swallow that exception and return this; putSafe is the one write that lets it through.
 */
package com.valnotro.cloudlib.bean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Javascript 对象
 */
public class JSObject extends JSONObject {

    public JSObject() { super(); }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public JSObject(JSONObject json, String[] names) throws JSONException {
        super(json, names);
    }

    /**
     * Wraps a JSONObject as a JSObject.
     *
     * Only the top-level keys are copied; nested values that are JSONObjects stay JSONObjects
     * and have to be wrapped with this routine separately.
     */
    public static JSObject fromJSONObject(JSONObject obj) throws JSONException {
        // Keys are gathered first because the copying constructor takes the names as an array; an
        // empty object yields an empty JSObject.
        Iterator<String> it = obj.keys();
        List<String> keys = new ArrayList<String>();

        while (it.hasNext()) {
            keys.add(it.next());
        }

        return new JSObject(obj, keys.toArray(new String[keys.size()]));
    }

    @Override
    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String def) {
        try {
            String s = super.getString(name);
            // A key holding JSON null can come back from super.getString as text, so isNull routes
            // it to def: for {"a":null}, getString("a", "x") gives "x". A missing key throws,
            // which likewise gives def.
            if (super.isNull(name) || s == null) {
                return def;
            } else {
                return s;
            }
        } catch (JSONException ex) {
            return def;
        }
    }

    public Integer getInteger(String name) {
        return getInteger(name, null);
    }

    public Integer getInteger(String name, Integer def) {
        try {
            // Any value getInt cannot read as an int, including a missing key, throws and yields
            // def.
            return super.getInt(name);
        } catch (JSONException ex) {
            return def;
        }
    }

    public Boolean getBoolean(String name, Boolean def) {
        try {
            return super.getBoolean(name);
        } catch (JSONException ex) {
            return def;
        }
    }

    /**
     * Gives null rather than false for a missing or unreadable key, so callers must check before
     * unboxing.
     */
    public Boolean getBool(String name) {
        return this.getBoolean(name, null);
    }

    public JSObject getJSObject(String key) {
        try {
            // Every throwing call in the two-argument overload sits inside its own catch, so this
            // outer catch exists only for the declared exception and is never reached.
            return this.getJSObject(key, null);
        } catch (JSONException ex) {
            return null;
        }
    }

    public JSObject getJSObject(String key, JSObject def) throws JSONException {
        try {
            Object val = this.get(key);
            // A nested array, string or number is not a JSONObject, so it yields def just as a
            // missing key does.
            if (val instanceof JSONObject) {
                Iterator<String> it = ((JSONObject) val).keys();
                List<String> keys = new ArrayList<>();

                while (it.hasNext()) {
                    keys.add(it.next());
                }
                return new JSObject(((JSONObject) val), keys.toArray(new String[keys.size()]));
            }
            return def;
        } catch (JSONException ex) {
            return def;
        }
    }

    @Override
    public JSObject put(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException ex) {
        }
        return this;
    }

    @Override
    public JSObject put(String key, int value) {
        try {
            super.put(key, value);
        } catch (JSONException ex) {
        }
        return this;
    }

    @Override
    public JSObject put(String key, long value) {
        try {
            super.put(key, value);
        } catch (JSONException ex) {
        }
        return this;
    }

    @Override
    public JSObject put(String key, double value) {
        // A rejected value is dropped silently: JSONObject refuses NaN and infinite doubles, so
        // put("x", Double.NaN) stores no "x" yet still returns this.
        try {
            super.put(key, value);
        } catch (JSONException ex) {
        }
        return this;
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ex) {
        }
        return this;
    }

    /**
     * Not an override: for a String argument, Java picks this overload over put(String, Object).
     */
    public JSObject put(String key, String value) {
        try {
            super.put(key, value);
        } catch (JSONException ex) {

        }
        return this;
    }

    /**
     * The cast holds because super.put returns the same object it was called on.
     */
    public JSObject putSafe(String key, Object value) throws JSONException {
        return (JSObject)super.put(key, value);
    }
}

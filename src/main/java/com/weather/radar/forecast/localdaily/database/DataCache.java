/*
 * Holds objects in memory in one process-wide instance, in three maps keyed by class, by string or
 * by int; push stores, get reads, and pop reads and removes. Each map is created on its first
 * push, so a get or pop of a key kind needs a push of that kind first.
 */
package com.weather.radar.forecast.localdaily.database;

import java.util.HashMap;
import java.util.Map;

public class DataCache {
    private static DataCache instance;
    private Map<Class<?>, Object> dataMap;
    private Map<String, Object> stringKeyMap;
    private Map<Integer, Object> intKeyMap;

    public static DataCache getInstance() {
        if (instance == null) {
            synchronized (DataCache.class) {
                if (instance == null) {
                    instance = new DataCache();
                }
            }
        }
        return instance;
    }

    public <T> T get(Class cls) {
        return (T) this.dataMap.get(cls);
    }

    public Map<String, Object> getStringKeyMap() {
        return this.stringKeyMap;
    }

    public <T> T pop(Class cls) {
        Object obj = this.dataMap.get(cls);
        this.dataMap.remove(cls);
        return (T) obj;
    }

    /**
     * Keyed by the object's runtime class, so a later push of the same class replaces it, and a
     * subclass is found only under its own class.
     */
    public <T> void push(T obj) {
        if (this.dataMap == null) {
            this.dataMap = new HashMap();
        }
        this.dataMap.put(obj.getClass(), obj);
    }

    public <T> T get(int i) {
        return (T) this.intKeyMap.get(i);
    }

    public <T> T get(String str) {
        return (T) this.stringKeyMap.get(str);
    }

    public <T> T pop(int i) {
        Object obj = this.intKeyMap.get(i);
        this.intKeyMap.remove(i);
        return (T) obj;
    }

    public <T> void push(int i, T obj) {
        if (this.intKeyMap == null) {
            this.intKeyMap = new HashMap();
        }
        this.intKeyMap.put(i, obj);
    }

    public <T> T pop(String str) {
        Object obj = this.stringKeyMap.get(str);
        this.stringKeyMap.remove(str);
        return (T) obj;
    }

    public <T> void push(String str, T obj) {
        if (this.stringKeyMap == null) {
            this.stringKeyMap = new HashMap();
        }
        this.stringKeyMap.put(str, obj);
    }
}

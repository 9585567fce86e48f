/*
 * Static fastjson helpers that convert between objects and JSON text. Serializing null gives "{}".
 * Every parser returns null for null or empty input without calling fastjson, and otherwise lets
 * fastjson's parse errors propagate.
 */
package com.calvatro.swift.comm.util.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModelUtil {
    private ModelUtil() {
    }

    /**
     * Only the features passed are used, so with none, fastjson's default of leaving out null
     * fields applies.
     */
    public static String object2JSON(Object obj, SerializerFeature... serializerFeature) {
        if (obj == null) {
            return "{}";
        }
        return JSON.toJSONString(obj, serializerFeature);
    }

    public static String object2JSON(Object obj) {
        if (obj == null) {
            return "{}";
        }
        // WriteMapNullValue keeps null fields as explicit nulls, and WriteDateUseDateFormat writes
        // dates as formatted text instead of numbers.
        return JSON.toJSONString(obj, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat);
    }

    public static <T> T json2Object(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    public static Map<String, Object> json2Map(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        // The anonymous TypeReference keeps the LinkedHashMap type, so keys come back in the order
        // they appear in the document.
        return JSON.parseObject(json, new TypeReference<LinkedHashMap<String, Object>>() {
        });
    }

    public static Map<String, Object> json2Map(String json, Feature... features) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, new TypeReference<LinkedHashMap<String, Object>>() {
        }, features);
    }

    public static <T> List<T> json2List(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseArray(json, clazz);
    }

    public static <T> T json2Reference(String json, TypeReference<T> reference) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, reference);
    }

    public static <T> T json2Reference(String json, TypeReference<T> reference, Feature... features) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, reference, features);
    }
}

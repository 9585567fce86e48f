/*
 * Checks ModelUtil's JSON helpers built on fastjson: writing objects with default or caller-given
 * serializer features, and reading text into beans, lists, maps and generic type references. The
 * readers are also checked for key order, for passing parser features through to nested objects,
 * and for returning null on null or empty text.
 */
package com.calvatro.swift.comm.util.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class ModelUtilTest {
    /**
     * Public fields let fastjson fill the bean directly, without getters or setters.
     */
    public static class User {
        public String name;
        public Date born;
    }

    /**
     * The anonymous TypeReference subclass keeps the nested generic type, so the inner values come
     * back as Integer.
     */
    private static final TypeReference<Map<String, Map<String, Integer>>> REFERENCE =
            new TypeReference<Map<String, Map<String, Integer>>>() {
            };

    @Test
    public void object2JSONWritesNullsAndDatesOrJustTheGivenFeatures() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("name", null);
        map.put("born", new Date(0));
        // The expected date uses fastjson's default date format in the local time zone, so the
        // assertion holds in any zone.
        String date = new SimpleDateFormat(JSON.DEFFAULT_DATE_FORMAT).format(new Date(0));
        assertEquals("{\"name\":null,\"born\":\"" + date + "\"}", ModelUtil.object2JSON(map));
        // Given features replace the defaults: the null name is dropped, and the date is written
        // as epoch milliseconds, 0 here.
        assertEquals("{'born':0}", ModelUtil.object2JSON(map, SerializerFeature.UseSingleQuotes));
        // A null object is written as an empty JSON object "{}" in both forms, not as the text
        // null.
        assertEquals("{}", ModelUtil.object2JSON(null));
        assertEquals("{}", ModelUtil.object2JSON(null, SerializerFeature.UseSingleQuotes));
    }

    @Test
    public void readersParseObjectsListsOrderedMapsAndReferences() {
        assertEquals("swift", ModelUtil.json2Object("{\"name\":\"swift\"}", User.class).name);
        assertEquals(Arrays.asList(3, 1), ModelUtil.json2List("[3,1]", Integer.class));
        String json = "{\"z\":{\"z\":1,\"a\":2},\"a\":{}}";
        List<String> order = Arrays.asList("z", "a");
        // Even without features, the top-level keys come back in text order, z before a.
        assertEquals(order, new ArrayList<String>(ModelUtil.json2Map(json).keySet()));
        assertEquals(Integer.valueOf(2), ModelUtil.json2Reference(json, REFERENCE).get("z").get("a"));
        // the features reach fastjson: nested objects keep their key order too
        Map<?, ?> nested = (Map<?, ?>) ModelUtil.json2Map(json, Feature.OrderedField).get("z");
        assertEquals(order, new ArrayList<Object>(nested.keySet()));
        nested = ModelUtil.json2Reference(json, REFERENCE, Feature.OrderedField).get("z");
        assertEquals(order, new ArrayList<Object>(nested.keySet()));
    }

    @Test
    public void readersGiveNullForNullOrEmptyText() {
        assertNull(ModelUtil.json2Object(null, User.class));
        assertNull(ModelUtil.json2Object("", User.class));
        assertNull(ModelUtil.json2List("", Integer.class));
        assertNull(ModelUtil.json2Map(null));
        assertNull(ModelUtil.json2Map("", Feature.OrderedField));
        assertNull(ModelUtil.json2Reference(null, REFERENCE));
        assertNull(ModelUtil.json2Reference("", REFERENCE, Feature.OrderedField));
    }
}

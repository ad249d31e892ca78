package com.zentaria.systemutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Design jobs 23-27: Json, Codec, DelayedGc, MeshDiagnostics and the property sources. */
class HelpersTest {

    public static class Point implements JsonBean {
        public String name;
        public int count;
        public double ratio;
        public List<Object> tags;
        public Object other;
    }

    @Test
    void jsonWritesAndReadsBeansMapsAndValues() {
        Point point = new Point();
        point.name = "a \"quoted\"\n\\ \u0001 name";
        point.count = 3;
        point.ratio = 2.5;
        point.tags = Arrays.asList("x", 1, true, null);
        String json = Json.toJson(point);
        Point back = Json.fromJson(Point.class, json);
        assertEquals(point.name, back.name);
        assertEquals(3, back.count);
        assertEquals(2.5, back.ratio);
        assertEquals(point.tags, back.tags);

        Map<String, Object> data = new HashMap<>();
        data.put("ints", new int[] {1, 2});
        data.put("doubles", new double[] {0.5});
        data.put("strings", new String[] {"s"});
        data.put("long", 5L);
        data.put("bean", point);
        data.put("empty", new HashMap<String, Object>());
        Map<String, Object> parsed = Json.parseJson(" " + Json.toJson(data) + "\n");
        assertEquals(Arrays.asList(1, 2), parsed.get("ints"));
        assertEquals(Arrays.asList(0.5), parsed.get("doubles"));
        assertEquals(Arrays.asList("s"), parsed.get("strings"));
        assertEquals(5, parsed.get("long"));
        assertEquals(point.name, ((Map<?, ?>) parsed.get("bean")).get("name"));
        assertEquals(Map.of(), parsed.get("empty"));
        assertEquals(Map.of("a", "\u00e9\t/"), Json.parseJson("{\"a\": \"\\u00e9\\t\\/\"}"));
        // Formatted JSON: blanks and new lines after values and literals, before commas and brackets.
        assertEquals(Map.of("s", "x", "t", true, "l", Arrays.asList(null, Map.of("f", false))),
                Json.parseJson("{\n  \"s\": \"x\" ,\n  \"t\": true\n, \"l\": [null , {\"f\": false }]\n}"));
    }

    @Test
    void jsonRejectsWhatItCannotRead() {
        for (String bad : new String[] {"", "[1]", "{", "{\"a\":1", "{\"a\" 1}", "{\"a\":x}", "{\"a\":\"\\q\"}",
                "{\"a\":1} 2", "{1:2}", "{\"a\":\"\\u12\"}", "{\"a\":\"b}"}) {
            assertEquals("Invalid JSON format", assertThrows(RuntimeException.class, () -> Json.parseJson(bad)).getMessage(), bad);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("x", new Object());
        assertThrows(RuntimeException.class, () -> Json.toJson(data));
        RuntimeException wrongType = assertThrows(RuntimeException.class, () -> Json.fromJson(Point.class, "{\"count\":\"3\"}"));
        assertEquals("Could not convert JSON to object of type " + Point.class.getName(), wrongType.getMessage());
    }

    @Test
    void codecRoundTrips() {
        String[] strings = {null, "", "plain", "$", ",", "a$b,c$$"};
        assertEquals("$n,$e,plain,$$,$c,a$$b$cc$$$$", Codec.encode(strings));
        assertArrayEquals(strings, Codec.decode(Codec.encode(strings)));
        assertNull(Codec.decode(Codec.encode(null)));
        assertArrayEquals(new String[0], Codec.decode(Codec.encode(new String[0])));
        byte[] bytes = {0, 15, 16, -1, -128, 127};
        assertEquals("000f10ff807f", Codec.toHex(bytes));
        assertArrayEquals(bytes, Codec.fromHex("000F10FF807F"));
    }

    static long gcCount() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(GarbageCollectorMXBean::getCollectionCount).sum();
    }

    @Test
    void delayedGcRunsAtMostOneGcInFiveSeconds() throws Exception {
        DelayedGc.setLevel(-1);
        assertEquals(DelayedGc.LEVEL_NONE, DelayedGc.getLevel());
        long count = gcCount();
        DelayedGc.requestGc(DelayedGc.LEVEL_LOW);
        DelayedGc.setLevel(DelayedGc.LEVEL_MEDIUM);
        assertTrue(SystemUtil.usedMemory() <= 100.0);
        DelayedGc.requestGc(DelayedGc.LEVEL_MEDIUM);
        assertEquals(count, gcCount(), "below the level, or medium with little memory in use");

        DelayedGc.setLevel(DelayedGc.LEVEL_HIGH);
        DelayedGc.requestGc(DelayedGc.LEVEL_HIGH);
        long first = System.currentTimeMillis();
        assertTrue(gcCount() > count, "the first GC runs at once");
        count = gcCount();
        DelayedGc.gcIfNeeded(DelayedGc.LEVEL_LOW);
        assertEquals(count, gcCount());
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("delayedgc")));
        while (gcCount() == count && System.currentTimeMillis() - first < 10000) {
            Thread.sleep(50);
        }
        assertTrue(gcCount() > count, "the delayed GC runs");
        assertTrue(System.currentTimeMillis() - first >= 4900);
    }

    @Test
    void meshDiagnosticsNamesTheEnabledFeatures() {
        assertEquals(0, MeshDiagnostics.enabledFeatureNames().length);
        MeshDiagnostics.enable(MeshDiagnostics.Features.DebugFailDel2D);
        MeshDiagnostics.enable(MeshDiagnostics.Features.DebugFailAf2D);
        MeshDiagnostics.enable(MeshDiagnostics.Features.DebugFailDel2D);
        String[] names = MeshDiagnostics.enabledFeatureNames();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"debugfailaf2d", "debugfaildel2d"}, names);
        MeshDiagnostics.reset();
        assertEquals(0, MeshDiagnostics.enabledFeatureNames().length);
    }

    @Test
    void propertySources() {
        System.setProperty("cs.example", "1");
        PropertySource view = SystemUtil.getUnmodifiableSystemProperties();
        assertInstanceOf(PropertiesSource.class, view);
        System.setProperty("cs.tnosyspropview", "on");
        PropertySource direct = SystemUtil.getUnmodifiableSystemProperties();
        assertInstanceOf(SystemPropertySource.class, direct);
        for (PropertySource source : new PropertySource[] {view, direct}) {
            assertEquals("1", source.getProperty("cs.example"));
            assertEquals("d", source.getProperty("cs.none", "d"));
        }
        Properties properties = new Properties();
        properties.setProperty("a", "b");
        assertEquals("b", new PropertiesSource(properties).getProperty("a", "c"));
        assertNull(new PropertiesSource(properties).getProperty("cs.example"));
    }
}

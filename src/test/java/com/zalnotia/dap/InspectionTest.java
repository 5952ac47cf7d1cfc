/*
 * Drives the debug adapter through DapClient while demo.App is paused at a marked line, and checks
 * what inspection requests return: threads, frames, scopes, paged and hex-formatted variables,
 * setVariable and setExpression, completions, source text, modules and raw memory. Each test reads
 * frame and variable references out of one response and feeds them to the next request. The client
 * is closed through try-with-resources.
 */
package com.zalnotia.dap;

import static com.zalnotia.dap.DapClient.TARGET_SOURCE;
import static com.zalnotia.dap.DapClient.id;
import static com.zalnotia.dap.DapClient.line;
import static com.zalnotia.dap.DapClient.named;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class InspectionTest {

    /**
     * Responses are parsed JSON held as plain Objects, so pulling a list of rows out of a body
     * needs this unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> body, String key) {
        return (List<Map<String, Object>>) body.get(key);
    }

    private static List<Object> names(List<Map<String, Object>> rows) {
        return rows.stream().map(row -> row.get("name")).toList();
    }

    private static List<Object> values(List<Map<String, Object>> rows) {
        return rows.stream().map(row -> row.get("value")).toList();
    }

    @SuppressWarnings("unchecked")
    @Test
    void threadsFramesScopesAndVariables() throws Exception {
        // At the compute marker x * 2 has not run yet, so the only locals are x and this, and
        // counter is still 0 because main sets it later.
        try (DapClient client = DapClient.stoppedAt("compute")) {
            assertTrue(names(list(client.body("threads"), "threads")).containsAll(List.of("main", "worker")));
            List<Map<String, Object>> frames = client.frames(client.thread);
            assertEquals(List.of("demo.App.compute", "demo.App.main"), names(frames));
            // Parsed JSON integers come back as Long, so the int line number is widened;
            // Long.equals on an Integer would be false.
            assertEquals((long) line("main"), frames.get(1).get("line"));
            assertEquals(TARGET_SOURCE.toString(), ((Map<String, Object>) frames.get(0).get("source")).get("path"));

            List<Map<String, Object>> scopes = client.scopes(id(frames.get(0), "id"));
            assertEquals(List.of("Locals", "Static"), names(scopes));
            List<Map<String, Object>> locals = client.variables(id(scopes.get(0), "variablesReference"));
            assertEquals(List.of("x", "this"), names(locals));
            assertEquals("1", named(locals, "x").get("value"));
            List<Map<String, Object>> fields = client.variables(id(named(locals, "this"), "variablesReference"));
            // The fields of this hold the constructor arguments: the string shows quoted, base
            // shows as bare 10.
            assertEquals(List.of("\"demo\"", "10"), values(fields));
            assertEquals(List.of("0"), values(client.variables(id(scopes.get(1), "variablesReference"))));

            // Frame 1 is main, paused at the compute call after the loop, so total is 1+2+...+10 =
            // 55, which the hex format renders as 0x37.
            locals = client.variables(client.locals(id(frames.get(1), "id")), "format", DapClient.map("hex", true));
            assertEquals("0x37", named(locals, "total").get("value"));
            assertEquals(List.of("size", "[0]", "[1]", "[2]"), names(client.variables(id(named(locals, "items"), "variablesReference"))));
            // A paged request with start 0 and count 2 still yields the size row first, so
            // elements [0] and [1] sit at positions 1 and 2 of the result.
            assertEquals(List.of("\"a\"", "\"b\""), values(client.variables(id(named(locals, "items"), "variablesReference"),
                "start", 0, "count", 2)).subList(1, 3));
            List<Map<String, Object>> scores = client.variables(id(named(locals, "scores"), "variablesReference"));
            assertEquals("1", named(scores, "[\"x\"]").get("value"));
            // On the map, the page start 1, count 1 is expected to hold only the size row.
            assertEquals(List.of("size"), names(client.variables(id(named(locals, "scores"), "variablesReference"),
                "start", 1, "count", 1)));
            Map<String, Object> numbers = named(locals, "numbers");
            // After the loop the first three slots of numbers hold 10, so the page at start 3 with
            // count 2 reaches the untouched [3]=4 and [4]=5.
            assertEquals(5L, numbers.get("indexedVariables"));
            List<Map<String, Object>> page = client.variables(id(numbers, "variablesReference"), "start", 3, "count", 2);
            assertEquals(List.of("[3]", "[4]"), names(page));
            assertEquals(List.of("4", "5"), values(page));
        }
    }

    @Test
    void setVariableAndSetExpressionChangeWhatTheProgramPrints() throws Exception {
        // Values changed here are read by the println on the print line once execution continues.
        try (DapClient client = DapClient.stoppedAt("print")) {
            long frameId = id(client.topFrame(client.thread), "id");
            long localsRef = client.locals(frameId);
            List<Map<String, Object>> locals = client.variables(localsRef);
            assertEquals("100", client.body("setVariable", "variablesReference", localsRef, "name", "total", "value", 100).get("value"));
            assertEquals("\"crate\"", client.body("setVariable", "variablesReference", id(named(locals, "app"), "variablesReference"),
                "name", "name", "value", "\"crate\"").get("value"));
            assertEquals("\"z\"", client.body("setVariable", "variablesReference", id(named(locals, "items"), "variablesReference"),
                "name", "[1]", "value", "\"z\"").get("value"));
            // setExpression assigns through an expression evaluated in the frame, rather than
            // through a variables reference.
            assertEquals("\"bye\"", client.body("setExpression", "expression", "word", "value", "\"bye\"", "frameId", frameId).get("value"));
            assertEquals("100", client.evaluate(frameId, "total"));
            assertEquals("\"crate\"", client.evaluate(frameId, "app.name"));
            client.body("continue");
            client.event("terminated");
            // r is compute(1) = 1*2 + 10 = 12; total, name and items[1] show the values set above.
            assertTrue(client.output().contains("total 100 name crate item z r 12\n"), client.output());
            // word now reads bye, and scores still holds one entry.
            assertTrue(client.output().contains("caught caught one bye 1\n"), client.output());
        }
    }

    @Test
    void completionsOfLocalsMembersAndClasses() throws Exception {
        try (DapClient client = DapClient.stoppedAt("print")) {
            long frameId = id(client.topFrame(client.thread), "id");
            assertEquals(List.of("items"), labels(client.body("completions", "text", "ite", "frameId", frameId)));
            List<Object> members = labels(client.body("completions", "text", "items.si", "frameId", frameId));
            assertTrue(members.contains("size") && members.contains("size()"), String.valueOf(members));
            // Class-name prefixes complete static members, and method labels carry parentheses.
            assertTrue(labels(client.body("completions", "text", "Math.ab", "frameId", frameId)).contains("abs()"));
        }
    }

    private static List<Object> labels(Map<String, Object> body) {
        return list(body, "targets").stream().map(target -> target.get("label")).toList();
    }

    @Test
    void sourceFileOutlineAndLoadedSources() throws Exception {
        try (DapClient client = DapClient.stoppedAt("main")) {
            assertEquals(Files.readString(TARGET_SOURCE),
                client.body("source", "source", DapClient.map("path", TARGET_SOURCE.toString())).get("content"));
            // Asked by class name, the adapter returns an outline built from the loaded class, so
            // only its header, package line and a size( member are checked.
            String outline = (String) client.body("source", "source", DapClient.map("name", "java.util.ArrayList")).get("content");
            assertTrue(outline.startsWith("// Reconstructed outline from JDI loaded class: java.util.ArrayList"), outline);
            assertTrue(outline.contains("package java.util;") && outline.contains(" size("), outline);
            List<Map<String, Object>> sources = list(client.body("loadedSources"), "sources");
            assertEquals(TARGET_SOURCE.toString(), named(sources, "App.java").get("path"));
        }
    }

    @Test
    void modulesListTheClasspath() throws Exception {
        try (DapClient client = DapClient.stoppedAt("main")) {
            // startModule 0 with moduleCount 1 pages the list down to its first entry, while
            // totalModules still counts all of them.
            Map<String, Object> body = client.body("modules", "startModule", 0, "moduleCount", 1);
            List<Map<String, Object>> modules = list(body, "modules");
            assertEquals(1, modules.size());
            assertEquals(DapClient.TARGET_CLASSES, modules.get(0).get("path"));
            assertEquals(true, modules.get(0).get("isUserCode"));
            assertTrue(((Number) body.get("totalModules")).intValue() >= 1);
        }
    }

    @Test
    void readMemoryOfAnArrayAndAString() throws Exception {
        try (DapClient client = DapClient.stoppedAt("print")) {
            List<Map<String, Object>> locals = client.variables(client.locals(id(client.topFrame(client.thread), "id")));
            // Array memory is read one byte per element: offset 3 and count 4 cover indices 3 to 6
            // of a five-element array, so bytes 4 and 5 come back and 2 are unreadable.
            Map<String, Object> memory = client.body("readMemory", "memoryReference", named(locals, "numbers").get("memoryReference"),
                "offset", 3, "count", 4);
            assertEquals(List.of((byte) 4, (byte) 5), toList(Base64.getDecoder().decode((String) memory.get("data"))));
            assertEquals(2L, memory.get("unreadableBytes"));
            // hello fills 5 of the 8 requested bytes, leaving 3 unreadable.
            memory = client.body("readMemory", "memoryReference", named(locals, "word").get("memoryReference"), "count", 8);
            assertEquals("hello", new String(Base64.getDecoder().decode((String) memory.get("data")), StandardCharsets.UTF_8));
            assertEquals(3L, memory.get("unreadableBytes"));
        }
    }

    /**
     * Boxes each byte so the result compares element by element with a List of Byte; List.of on
     * the raw array would give a one-element list.
     */
    private static List<Byte> toList(byte[] bytes) {
        Byte[] boxed = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) boxed[i] = bytes[i];
        return List.of(boxed);
    }
}

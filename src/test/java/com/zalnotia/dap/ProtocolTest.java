package com.zalnotia.dap;

import static com.zalnotia.dap.DapClient.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ProtocolTest {

    @Test
    @SuppressWarnings("unchecked")
    void handshakeAnswersCapabilitiesAndCodedErrors() throws Exception {
        try (DapClient client = new DapClient()) {
            Map<String, Object> capabilities = client.body("initialize", "adapterID", "java");
            assertEquals(true, capabilities.get("supportsConfigurationDoneRequest"));
            List<Map<String, Object>> filters = (List<Map<String, Object>>) capabilities.get("exceptionBreakpointFilters");
            assertEquals("uncaught", filters.get(0).get("filter"));
            client.event("initialized");
            client.body("configurationDone");
            client.body("cancel");
            assertEquals(List.of(), client.body("stepInTargets", "frameId", 1).get("targets"));

            Map<String, Object> unknown = client.call("frobnicate", map());
            assertEquals(false, unknown.get("success"));
            assertEquals("Unknown command: frobnicate", unknown.get("message"));
            Map<String, Object> missing = client.call(null, map());
            assertEquals(false, missing.get("success"));
            assertEquals("Missing DAP command", missing.get("message"));
        }
    }

    private static InputStream frames(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    @SuppressWarnings("unchecked")
    void framingAndJsonRules() throws Exception {
        String body = "{\"a\":\"q\\\"\\\\\\n\\u00e9\\/\",\"n\":[1,-2.5,1e3,true,false,null],\"o\":{\"k\":{}},\"z\":null}";
        int length = body.getBytes(StandardCharsets.UTF_8).length;
        InputStream in = frames("content-LENGTH: " + length + "\n\n" + body
            + "X-Other: 1\r\nContent-Length: 2\r\n\r\n{}");
        Map<String, Object> first = DapProtocol.readFrame(in);
        assertEquals("q\"\\\né/", first.get("a"));
        assertEquals(Arrays.asList(1L, -2.5, 1000.0, true, false, null), first.get("n"));
        assertEquals(map("k", map()), first.get("o"));
        assertNull(first.get("z"));
        assertEquals(List.of("a", "n", "o", "z"), new ArrayList<>(first.keySet()));
        assertEquals(map(), DapProtocol.readFrame(in));
        assertNull(DapProtocol.readFrame(in));

        assertThrows(IOException.class, () -> DapProtocol.readFrame(frames("X-Other: 1\r\n\r\n{}")));
        assertThrows(IOException.class, () -> DapProtocol.readFrame(frames("Content-Length: 0\r\n\r\n")));
        assertThrows(IOException.class, () -> DapProtocol.readFrame(frames("Content-Length: 5\r\n\r\n{\"a\":")));
        assertThrows(IOException.class, () -> DapProtocol.readFrame(frames("Content-Length: 5\r\n\r\n{\"a\" ")));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<String, Object> message = map("s", "é\"\\\t\u0001", "n", List.of(7, 2.5), "m", map("dataId", null), "b", true);
        DapProtocol.writeFrame(out, message);
        String written = out.toString(StandardCharsets.UTF_8);
        String json = "{\"s\":\"é\\\"\\\\\\t\\u0001\",\"n\":[7,2.5],\"m\":{\"dataId\":null},\"b\":true}";
        assertEquals("Content-Length: " + json.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + json, written);
        Map<String, Object> back = DapProtocol.readFrame(frames(written));
        assertEquals("é\"\\\t\u0001", back.get("s"));
        assertEquals(List.of(7L, 2.5), back.get("n"));
        assertEquals(true, ((Map<String, Object>) back.get("m")).containsKey("dataId"));
    }
}

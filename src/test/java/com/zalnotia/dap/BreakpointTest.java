/*
 * These tests check the adapter's breakpoint handling by driving a real adapter and a real target
 * through DapClient. They cover line breakpoints, conditions, hit counts, log messages, exception
 * filters, function breakpoints and data breakpoints. Each test starts a client, sets breakpoints
 * before or after launch, then reads stopped events and inspects the top frame by evaluating
 * expressions. Line numbers come from marker comments in the target source, so the assertions
 * follow the markers rather than fixed numbers. Every client is closed by try-with-resources,
 * which ends the adapter and the target.
 */
package com.zalnotia.dap;

import static com.zalnotia.dap.DapClient.id;
import static com.zalnotia.dap.DapClient.line;
import static com.zalnotia.dap.DapClient.map;
import static com.zalnotia.dap.DapClient.threadId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BreakpointTest {

    @Test
    @SuppressWarnings("unchecked")
    void lineBreakpointsStopAndANewListReplacesTheOld() throws Exception {
        try (DapClient client = new DapClient()) {
            client.initialize();
            // Both forms of the request are sent at once: the breakpoints array with a column, and
            // the plain lines array.
            Map<String, Object> body = client.body("setBreakpoints", "source", map("path", DapClient.TARGET_SOURCE.toString()),
                "breakpoints", List.of(map("line", line("loop"), "column", 13)), "lines", List.of(line("main")));
            List<Map<String, Object>> answered = (List<Map<String, Object>>) body.get("breakpoints");
            // The answer holds one entry per requested line, the breakpoints array first and then
            // the lines array, so two entries come back in that order.
            assertEquals(2, answered.size());
            assertEquals(List.of((long) line("loop"), (long) line("main")), answered.stream().map(b -> b.get("line")).toList());
            assertTrue(answered.stream().allMatch(b -> Boolean.TRUE.equals(b.get("verified")) && b.get("id") instanceof Number));
            // The column is echoed as a Long because Json.parse reads whole numbers as Long.
            assertEquals(13L, answered.get(0).get("column"));

            client.launch();
            // A breakpoint event with reason changed must name the id that the setBreakpoints
            // answer gave to the first breakpoint.
            Map<String, Object> changed = client.event("breakpoint");
            assertEquals("changed", changed.get("reason"));
            assertEquals(answered.get(0).get("id"), ((Map<String, Object>) changed.get("breakpoint")).get("id"));
            // The loop marker is hit before the main marker, so the first stop comes from the loop
            // breakpoint even though both are set.
            client.stopped("breakpoint", line("loop"));
            assertEquals(client.threadNamed("main"), client.thread);

            // Sending a one-entry list for the same source replaces both earlier breakpoints. The
            // test relies on the next stop being at print to show that the loop and main
            // breakpoints are gone.
            client.setBreakpoints(map("line", line("print")));
            client.body("continue");
            client.stopped("breakpoint", line("print"));
        }
    }

    @Test
    void conditionHitCountAndLogMessage() throws Exception {
        try (DapClient client = new DapClient()) {
            client.initialize();
            // The loop runs ten times, with i from 1 to 10. The condition stops loop only at i =
            // 3. The hit condition "2" stops loop2 on its second hit, i = 2. The log message
            // prints instead of stopping.
            client.setBreakpoints(map("line", line("loop"), "condition", "i == 3"), map("line", line("loop2"), "hitCondition", "2"),
                map("line", line("main"), "logMessage", "total is {total}"));
            client.launch();
            // loop2 at i = 2 is reached before loop at i = 3, so the stops come in that order.
            long frameId = id(client.topFrame(threadId(client.stopped("breakpoint", line("loop2")))), "id");
            assertEquals("2", client.evaluate(frameId, "i"));
            client.body("continue");
            frameId = id(client.topFrame(threadId(client.stopped("breakpoint", line("loop")))), "id");
            assertEquals("3", client.evaluate(frameId, "i"));
            client.body("continue");
            // After the second continue nothing else stops, so the target runs on to its end,
            // passing the log point.
            client.event("terminated");
            // The log line names the source line and fills {total} from the frame: 1+2+…+10 = 55.
            assertTrue(client.output().contains("[Breakpoint Log L" + line("main") + "] total is 55\n"), client.output());
        }
    }

    @Test
    void hitConditionForms() throws Exception {
        try (DapClient client = new DapClient()) {
            client.initialize();
            // With ten passes, loop stops at hits 9 and 10 (>=9), and loop2 at hits 1, 4, 7 and 10
            // (%3==1). loop3 stops only at hit 1 (< 2), and loop4 never stops (%0). That makes
            // 2+4+1 = 7 stops, which is the loop count below.
            client.setBreakpoints(map("line", line("loop"), "hitCondition", ">=9"), map("line", line("loop2"), "hitCondition", "%3==1"),
                map("line", line("loop3"), "hitCondition", "< 2"), map("line", line("loop4"), "hitCondition", "%0"));
            client.launch();
            List<String> stops = new ArrayList<>();
            for (int n = 0; n < 7; n++) {
                Map<String, Object> frame = client.topFrame(threadId(client.event("stopped")));
                // Each entry records the stop's line and the value of i there. The hit count
                // equals i, because i starts at 1 and each marked line runs once per pass.
                stops.add(frame.get("line") + ":" + client.evaluate(id(frame, "id"), "i"));
                client.body("continue");
            }
            int loop = line("loop");
            assertEquals(List.of((loop + 1) + ":1", (loop + 2) + ":1", (loop + 1) + ":4", (loop + 1) + ":7", loop + ":9",
                loop + ":10", (loop + 1) + ":10"), stops);
            // If any breakpoint stopped an eighth time, the target would stay paused and this wait
            // would time out.
            client.event("terminated");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void exceptionBreakpointsStopOnUncaughtAndOnFilteredCaught() throws Exception {
        try (DapClient client = DapClient.stoppedAt("main", "crash")) {
            // Uncaught exceptions always stop. Caught ones stop only when the filter condition
            // matches, here an IllegalArgumentException.
            client.body("setExceptionBreakpoints", "filters", List.of("uncaught"),
                "filterOptions", List.of(map("filterId", "caught", "condition", "IllegalArgumentException")));
            client.body("continue");
            Map<String, Object> stop = client.event("stopped");
            assertEquals("exception", stop.get("reason"));
            // The description is the exception class name and message joined by ": ".
            assertEquals("java.lang.IllegalArgumentException: caught one", stop.get("description"));
            Map<String, Object> info = client.body("exceptionInfo", "threadId", threadId(stop));
            assertEquals("java.lang.IllegalArgumentException", info.get("exceptionId"));
            // A caught exception reports breakMode userUnhandled, and the uncaught one below
            // reports unhandled.
            assertEquals("userUnhandled", info.get("breakMode"));

            client.body("continue");
            stop = client.event("stopped");
            assertEquals("exception", stop.get("reason"));
            assertEquals("java.lang.IllegalStateException: bad state", stop.get("description"));
            info = client.body("exceptionInfo", "threadId", threadId(stop));
            assertEquals("java.lang.IllegalStateException", info.get("exceptionId"));
            assertEquals("unhandled", info.get("breakMode"));
            Map<String, Object> details = (Map<String, Object>) info.get("details");
            assertEquals("bad state", details.get("message"));
            // The stack trace text must include frames of demo.App.
            assertTrue(((String) details.get("stackTrace")).contains("at demo.App:"), String.valueOf(details));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void functionBreakpointStopsOnEntry() throws Exception {
        try (DapClient client = DapClient.stoppedAt("main")) {
            // The short name App.compute is matched against the qualified name demo.App.compute,
            // as the frame name below shows.
            client.body("setFunctionBreakpoints", "breakpoints", List.of(map("name", "App.compute")));
            client.body("continue");
            Map<String, Object> stop = client.event("stopped");
            assertEquals("demo.App.compute", client.topFrame(threadId(stop)).get("name"));
            // A second setFunctionBreakpoints replaces the list, so only greet is watched from
            // here on.
            Map<String, Object> body = client.body("setFunctionBreakpoints", "breakpoints", List.of(map("name", "demo.App.greet")));
            assertEquals(Boolean.TRUE, ((List<Map<String, Object>>) body.get("breakpoints")).get(0).get("verified"));
            client.body("continue");
            stop = client.event("stopped");
            assertEquals("function breakpoint", stop.get("reason"));
            assertEquals("demo.App.greet", client.topFrame(threadId(stop)).get("name"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void dataBreakpointStopsWhenTheStaticFieldIsWritten() throws Exception {
        try (DapClient client = DapClient.stoppedAt("main")) {
            Map<String, Object> none = client.body("dataBreakpointInfo", "name", "demo.App.nothing");
            // For a field that does not exist the body still has the dataId key, with a JSON null
            // value. Json.stringify keeps null entries in maps.
            assertTrue(none.containsKey("dataId"));
            assertNull(none.get("dataId"));
            Map<String, Object> info = client.body("dataBreakpointInfo", "name", "demo.App.counter");
            // dataId joins the class name and the field name with '#'.
            assertEquals("demo.App#counter", info.get("dataId"));
            Map<String, Object> body = client.body("setDataBreakpoints",
                "breakpoints", List.of(map("dataId", info.get("dataId"), "accessType", "write")));
            assertEquals(Boolean.TRUE, ((List<Map<String, Object>>) body.get("breakpoints")).get(0).get("verified"));
            client.body("continue");
            Map<String, Object> stop = client.event("stopped");
            assertEquals("data breakpoint", stop.get("reason"));
            // The description gives the field name with its old and new values.
            assertEquals("Field 'counter' modified: 0 -> 1", stop.get("description"));
            // The target must be paused at the write to counter before it prints the greeting.
            assertFalse(client.output().contains("Hello you"));
        }
    }
}

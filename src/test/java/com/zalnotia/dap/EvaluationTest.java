/*
 * These tests send evaluate requests against frames stopped at marker lines in the target. The
 * expressions call methods, compute values, assign to locals and run lambdas compiled in the
 * target. They also check the value formats the adapter returns: decimal text, quoted strings, hex
 * on request, and "null" for null results. Most tests stop once, at print or at spin, and keep
 * using one frame id for many requests. The last test uses a breakpoint condition that calls a
 * method.
 */
package com.zalnotia.dap;

import static com.zalnotia.dap.DapClient.id;
import static com.zalnotia.dap.DapClient.line;
import static com.zalnotia.dap.DapClient.map;
import static com.zalnotia.dap.DapClient.named;
import static com.zalnotia.dap.DapClient.threadId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class EvaluationTest {

    @Test
    void expressionsOnOneFrameIdKeepTheFrameUsable() throws Exception {
        try (DapClient client = DapClient.stoppedAt("print")) {
            long frameId = id(client.topFrame(client.thread), "id");
            // The items list holds "a", "b" and "c", as the joined stream in a later test also
            // shows.
            assertEquals("3", client.evaluate(frameId, "items.size()"));
            assertEquals("55", client.evaluate(frameId, "total"));
            // compute(1) gives 12, which is also the value of the local r below, and 12 + 55 = 67.
            assertEquals("67", client.evaluate(frameId, "app.compute(1) + total"));
            // 55 * 2 + 1 = 111.
            assertEquals("111", client.evaluate(frameId, "total * 2 + 1"));
            // String results come back with their quotes.
            assertEquals("\"b\"", client.evaluate(frameId, "items.get(1)"));
            assertEquals("\"ba\"", client.evaluate(frameId, "new StringBuilder(\"ab\").reverse().toString()"));
            // Both calls return the previous value, and null results are shown as the text null.
            assertEquals("null", client.evaluate(frameId, "scores.put(\"y\", Integer.valueOf(2))"));
            assertEquals("null", client.evaluate(frameId, "System.setProperty(\"k\", \"v\")"));
            // Under the watch context, hex formatting shows 55 as 0x37.
            assertEquals("0x37", client.body("evaluate", "expression", "total", "frameId", frameId, "context", "watch",
                "format", map("hex", true)).get("result"));

            List<Map<String, Object>> locals = client.variables(client.locals(frameId));
            // Locals are listed in declaration order, starting with the parameter args.
            assertEquals(List.of("args", "mode", "worker", "app", "items", "scores", "numbers", "word", "total", "r"),
                locals.stream().map(row -> row.get("name")).toList());
            assertEquals("55", named(locals, "total").get("value"));
            assertEquals("12", named(locals, "r").get("value"));
        }
    }

    @Test
    void assignmentsAndLongArithmeticChangeTheFrameExactly() throws Exception {
        try (DapClient client = DapClient.stoppedAt("spin", "spin")) {
            long frameId = id(client.topFrame(client.thread), "id");
            // A compound assignment returns the new value and writes it back into the frame: 55
            // shifted left once is 110.
            assertEquals("110", client.evaluate(frameId, "total <<= 1"));
            assertEquals("110", client.evaluate(frameId, "total"));
            // 9007199254740993 is 2^53 + 1, which a double cannot hold. The checks below pass only
            // if the value is kept as an exact long.
            client.evaluate(frameId, "end = 9007199254740993L");
            assertEquals("9007199254740993", client.evaluate(frameId, "end"));
            // The low bit of 2^53 + 1 is 1. Compared with 2^53 the value must be unequal.
            assertEquals("1", client.evaluate(frameId, "end & 1"));
            assertEquals("false", client.evaluate(frameId, "end == 9007199254740992L"));
        }
    }

    @Test
    void compiledSnippetsRunInTheTarget() throws Exception {
        try (DapClient client = DapClient.stoppedAt("print")) {
            long frameId = id(client.topFrame(client.thread), "id");
            // 0 + 1 + 2 + 3 = 6.
            assertEquals("6", client.evaluate(frameId, "java.util.stream.IntStream.range(0, 4).sum()"));
            assertEquals("\"a!,b!,c!\"", client.evaluate(frameId,
                "items.stream().map(s -> s + \"!\").collect(java.util.stream.Collectors.joining(\",\"))"));
            // call is used instead of body, because body would fail the test on the unsuccessful
            // response this expression is expected to produce.
            Map<String, Object> failed = client.call("evaluate", map("expression", "items.nosuch(total)", "frameId", frameId));
            assertEquals(false, failed.get("success"));
            String message = (String) failed.get("message");
            // The message must report the compile failure and name the unknown method.
            assertTrue(message.contains("Compilation failed") && message.contains("nosuch"), message);
        }
    }

    @Test
    void conditionThatCallsAMethodAndReadsALocalStopsAsItSays() throws Exception {
        try (DapClient client = new DapClient()) {
            client.initialize();
            // items.size() is 3, so the condition holds only at i = 7. It is evaluated at every
            // pass over the line.
            client.setBreakpoints(map("line", line("loop"), "condition", "items.size() + 4 == i"));
            client.launch();
            Map<String, Object> stop = client.stopped("breakpoint", line("loop"));
            long frameId = id(client.topFrame(threadId(stop)), "id");
            assertEquals("7", client.evaluate(frameId, "i"));
            client.body("continue");
            client.event("terminated");
            // Only one stop occurs, and the target still finishes with its normal total of 55.
            assertTrue(client.output().contains("total 55"));
        }
    }
}

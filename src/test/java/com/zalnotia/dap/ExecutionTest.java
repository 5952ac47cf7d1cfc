/*
 * These tests control a running target: stepping in, over and out, pausing and resuming threads,
 * redefining a class from edited source, restarting a frame, and ending one thread. Each test
 * starts from a stop at a marker line, or from a free run for pause. It sends the control request
 * and then checks where the next stop lands through stopped(). That check uses the marker line
 * numbers, so the assertions depend on how the marked lines sit in the target source.
 */
package com.zalnotia.dap;

import static com.zalnotia.dap.DapClient.id;
import static com.zalnotia.dap.DapClient.line;
import static com.zalnotia.dap.DapClient.threadId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ExecutionTest {

    @Test
    void stepInOutAndOver() throws Exception {
        try (DapClient client = DapClient.stoppedAt("main")) {
            // Stepping in from the main marker lands on the first line of compute, which is one
            // above the compute marker.
            client.body("stepIn", "threadId", client.thread, "granularity", "line");
            client.stopped("step", line("compute") - 1);
            assertEquals("demo.App.compute", client.topFrame(client.thread).get("name"));
            client.body("next", "threadId", client.thread);
            client.stopped("step", line("compute"));
            client.body("stepOut", "threadId", client.thread);
            // Stepping out returns to the main marker line, where compute was called.
            client.stopped("step", line("main"));
            client.body("next", "threadId", client.thread);
            client.stopped("step", line("print"));
        }
    }

    @Test
    void continueAndPause() throws Exception {
        try (DapClient client = new DapClient()) {
            client.initialize();
            client.launch("spin");
            // Waiting for this output ensures the target is already running its spin phase before
            // it is paused.
            client.awaitOutput("caught");
            client.body("pause");
            Map<String, Object> stop = client.event("stopped");
            assertEquals("pause", stop.get("reason"));
            // A continue that names a thread reports that only that thread was resumed.
            assertEquals(false, client.body("continue", "threadId", threadId(stop)).get("allThreadsContinued"));
            long main = client.threadNamed("main");
            client.body("pause", "threadId", main);
            stop = client.event("stopped");
            assertEquals("pause", stop.get("reason"));
            assertEquals(main, threadId(stop));
            // A continue without a threadId resumes all threads.
            assertEquals(true, client.body("continue").get("allThreadsContinued"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void hotCodeReplaceRunsTheNewBody() throws Exception {
        try (DapClient client = DapClient.stoppedAt("main")) {
            // Editing the greeting in the source text is enough for the redefinition. The file on
            // disk is left unchanged.
            String source = Files.readString(DapClient.TARGET_SOURCE).replace("\"Hello \" + who", "\"Howdy \" + who");
            Map<String, Object> body = client.body("redefineClasses", "sourcePath", DapClient.TARGET_SOURCE.toString(), "sourceCode", source);
            // The success flag checked here sits inside the body, apart from the response's own
            // success.
            assertEquals(true, body.get("success"), String.valueOf(body));
            assertEquals(List.of("demo.App"), body.get("redefinedClasses"));
            assertEquals("javac", body.get("compiler"));
            client.body("continue");
            client.event("terminated");
            // The greeting runs after the stop at main, so its output shows whether the new body
            // replaced the old one.
            assertTrue(client.output().contains("Howdy you\n"), client.output());
        }
    }

    @Test
    void restartFrameRunsTheMethodAgain() throws Exception {
        try (DapClient client = DapClient.stoppedAt("compute")) {
            List<Map<String, Object>> frames = client.frames(client.thread);
            assertEquals("demo.App.compute", frames.get(0).get("name"));
            client.body("restartFrame", "frameId", id(frames.get(0), "id"));
            // Dropping the compute frame puts the thread back on the calling line in main, and the
            // stop reason is restart.
            client.stopped("restart", line("main"));
            client.body("continue");
            client.stopped("breakpoint", line("compute"));
            // compute runs twice, once before and once after the restart, and both runs print.
            client.awaitOutput("compute 1\ncompute 1\n");
        }
    }

    @Test
    void terminateThreadsEndsASleepingWorker() throws Exception {
        try (DapClient client = DapClient.stoppedAt("main", "spin")) {
            long worker = client.threadNamed("worker");
            client.body("terminateThreads", "threadIds", List.of(worker));
            client.body("continue");
            // Waits for the exited event of this exact thread id, skipping thread events of other
            // threads.
            client.event("thread", event -> "exited".equals(event.get("reason")) && id(event, "threadId") == worker);
        }
    }
}

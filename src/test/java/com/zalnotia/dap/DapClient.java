/*
 * Runs the adapter as a child java process and speaks DAP to it over the process's standard
 * streams. A daemon reader thread parses each frame and puts it on a blocking queue; all other
 * state is touched only by the test thread. call sends one request and pulls messages until the
 * response with the same request_seq arrives. Along the way, output events are added to an output
 * buffer and other events to a backlog. event looks in the backlog first and then waits on the
 * queue, so an event that arrived before its wait is still found. close asks the adapter to
 * disconnect and end the debuggee, then force-kills the adapter and the processes it started.
 */
package com.zalnotia.dap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Drives the adapter as an editor does: a separate java process running Main from the built
 * classes, spoken to in frames written and read by the project's own DapProtocol and Json.
 */
final class DapClient implements AutoCloseable {
    /**
     * Absolute paths keep working whatever cwd the adapter is given, since cwd is passed
     * separately on launch.
     */
    static final Path TARGET_SOURCE = Path.of("src/test/java/demo/App.java").toAbsolutePath();
    static final String TARGET_CLASSES = Path.of("target/test-classes").toAbsolutePath().toString();
    /**
     * Every blocking wait for the adapter gives up after this many milliseconds.
     */
    private static final long TIMEOUT_MS = 30000;

    final Process adapter;
    private final OutputStream out;
    /**
     * Filled only by the reader thread and drained only by the test thread; the thread-safe queue
     * is the one hand-off between them.
     */
    private final BlockingQueue<Map<String, Object>> incoming = new LinkedBlockingQueue<>();
    /** Events read while waiting for something else, in arrival order. */
    private final List<Map<String, Object>> backlog = new ArrayList<>();
    /**
     * Collects the output text of every output event in arrival order; such events never go to the
     * backlog.
     */
    private final StringBuilder output = new StringBuilder();
    /**
     * Numbers requests from 1; call increments it before sending.
     */
    private int seq = 0;
    /** The thread of the last stop that stopped() saw. */
    long thread;

    DapClient() throws IOException {
        // Uses the java binary of the JVM running the tests. The relative classpath target/classes
        // requires the tests to run from the project root.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        adapter = new ProcessBuilder(java, "-cp", "target/classes", "com.zalnotia.dap.Main")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        out = adapter.getOutputStream();
        // The thread stops when readFrame returns null at end of stream, or on an IOException,
        // which is ignored. After that no more messages arrive and next() fails on its timeout.
        Thread reader = new Thread(() -> {
            try {
                InputStream in = new BufferedInputStream(adapter.getInputStream());
                Map<String, Object> message;
                while ((message = DapProtocol.readFrame(in)) != null) incoming.add(message);
            } catch (IOException ignored) {
            }
        });
        // As a daemon it does not keep the test JVM alive if the adapter's stream stays open.
        reader.setDaemon(true);
        reader.start();
    }

    /** The number of the target source line that carries the marker comment "// @name". */
    static int line(String marker) throws IOException {
        // The file is read again on each call. The result is 1-based: if the 12th line ends with
        // "// @loop", line("loop") returns 12. Only a marker at the very end of a line counts, and
        // the first match wins.
        List<String> lines = Files.readAllLines(TARGET_SOURCE);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).endsWith("// @" + marker)) return i + 1;
        }
        throw new IllegalArgumentException(marker);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments are taken in key, value pairs, and keys must be Strings. An odd count fails
        // with an index error on the missing value. LinkedHashMap keeps argument order, so the
        // JSON is written in that order.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private void send(Map<String, Object> message) throws IOException {
        DapProtocol.writeFrame(out, message);
    }

    /** Sends a request and answers its response, keeping the events that came first. */
    Map<String, Object> call(String command, Map<String, Object> arguments) throws Exception {
        // The sequence number is taken before sending, so the response can be matched even if
        // events arrive first.
        int requestSeq = ++seq;
        send(map("seq", requestSeq, "type", "request", "command", command, "arguments", arguments));
        while (true) {
            Map<String, Object> message = next();
            // request_seq arrives as a Long from Json.parse, so it is compared through Number.
            if ("response".equals(message.get("type")) && ((Number) message.get("request_seq")).intValue() == requestSeq) {
                return message;
            }
            // Anything else goes to keep: events are stored and output is buffered. Responses to
            // other requests are dropped.
            keep(message);
        }
    }

    /** The body of a response that must have succeeded. */
    @SuppressWarnings("unchecked")
    Map<String, Object> body(String command, Object... arguments) throws Exception {
        // The arguments are key, value pairs for map. A failed response stops the test with the
        // adapter's message.
        Map<String, Object> response = call(command, map(arguments));
        assertEquals(Boolean.TRUE, response.get("success"), command + ": " + response.get("message"));
        return (Map<String, Object>) response.get("body");
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> event(String name, Predicate<Map<String, Object>> test) throws Exception {
        for (Iterator<Map<String, Object>> it = backlog.iterator(); it.hasNext();) {
            Map<String, Object> event = it.next();
            // The predicate gets the event body, which may be null; backlog entries are checked
            // oldest first, and the match is removed so it is not returned twice.
            if (name.equals(event.get("event")) && test.test((Map<String, Object>) event.get("body"))) {
                it.remove();
                return (Map<String, Object>) event.get("body");
            }
        }
        // A matching event taken from the queue is returned directly and never enters the backlog.
        while (true) {
            Map<String, Object> message = next();
            if (name.equals(message.get("event")) && test.test((Map<String, Object>) message.get("body"))) {
                return (Map<String, Object>) message.get("body");
            }
            keep(message);
        }
    }

    Map<String, Object> event(String name) throws Exception {
        return event(name, b -> true);
    }

    /** Waits for a stopped event and checks its reason and line. */
    Map<String, Object> stopped(String reason, int line) throws Exception {
        Map<String, Object> body = event("stopped");
        assertEquals(reason, body.get("reason"), String.valueOf(body));
        // The stop's thread is kept in the thread field for later requests such as stepping.
        thread = threadId(body);
        assertEquals(line, ((Number) topFrame(thread).get("line")).intValue());
        return body;
    }

    static long threadId(Map<String, Object> stoppedBody) {
        return ((Number) stoppedBody.get("threadId")).longValue();
    }

    @SuppressWarnings("unchecked")
    long threadNamed(String name) throws Exception {
        // Takes the first thread with that name; if there is none, orElseThrow ends the test with
        // NoSuchElementException.
        return ((List<Map<String, Object>>) body("threads").get("threads")).stream()
            .filter(thread -> name.equals(thread.get("name"))).mapToLong(thread -> id(thread, "id")).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> frames(long threadId) throws Exception {
        return (List<Map<String, Object>>) body("stackTrace", "threadId", threadId).get("stackFrames");
    }

    Map<String, Object> topFrame(long threadId) throws Exception {
        // The first stack frame is taken as the innermost one, where the thread stopped.
        return frames(threadId).get(0);
    }

    static long id(Map<String, Object> item, String key) {
        return ((Number) item.get(key)).longValue();
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> scopes(long frameId) throws Exception {
        return (List<Map<String, Object>>) body("scopes", "frameId", frameId).get("scopes");
    }

    /** The variables reference of the frame's Locals scope. */
    long locals(long frameId) throws Exception {
        // Takes the first scope as Locals.
        return id(scopes(frameId).get(0), "variablesReference");
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> variables(long reference, Object... more) throws Exception {
        // The reference goes first, followed by any extra pairs: variables(7, "start", 0) sends
        // variablesReference 7 and start 0.
        Object[] arguments = new Object[more.length + 2];
        arguments[0] = "variablesReference";
        arguments[1] = reference;
        System.arraycopy(more, 0, arguments, 2, more.length);
        return (List<Map<String, Object>>) body("variables", arguments).get("variables");
    }

    /** The row of the named variable among the rows. */
    static Map<String, Object> named(List<Map<String, Object>> rows, String name) {
        for (Map<String, Object> row : rows) {
            if (name.equals(row.get("name"))) return row;
        }
        throw new AssertionError("no " + name + " in " + rows);
    }

    Object evaluate(long frameId, String expression) throws Exception {
        return body("evaluate", "expression", expression, "frameId", frameId, "context", "repl").get("result");
    }

    /** Everything the target printed so far. */
    String output() {
        // Only messages already queued are taken in, without waiting; events among them move to
        // the backlog, where event() still finds them.
        drain();
        return output.toString();
    }

    /** Waits until the target has printed the text. */
    void awaitOutput(String text) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Polls in 100 ms steps until the text appears or TIMEOUT_MS has passed. Messages received
        // meanwhile go through keep.
        while (!output().contains(text)) {
            assertTrue(System.currentTimeMillis() < end, "no output " + text + " in " + output);
            Map<String, Object> message = incoming.poll(100, TimeUnit.MILLISECONDS);
            if (message != null) keep(message);
        }
    }

    void initialize() throws Exception {
        body("initialize", "adapterID", "java");
        // Waits for the initialized event, which may arrive before or after the initialize
        // response.
        event("initialized");
    }

    void setBreakpoints(Object... breakpoints) throws Exception {
        body("setBreakpoints", "source", map("path", TARGET_SOURCE.toString()), "breakpoints", List.of(breakpoints));
    }

    void launch(String... args) throws Exception {
        // With no arguments the target gets an empty args list. cwd is the tests' working
        // directory, against which the relative source path is resolved.
        body("launch", "mainClass", "demo.App", "classPath", List.of(TARGET_CLASSES), "args", List.of(args),
            "sourcePaths", List.of("src/test/java"), "cwd", Path.of("").toAbsolutePath().toString());
    }

    /** Starts the adapter, launches the target with a breakpoint on the marked line, and waits for it to stop there. */
    static DapClient stoppedAt(String marker, String... programArgs) throws Exception {
        DapClient client = new DapClient();
        client.initialize();
        client.setBreakpoints(map("line", line(marker)));
        client.launch(programArgs);
        // Fails the test unless the first stop is a breakpoint stop on the marked line. It also
        // records that stop's thread for the caller.
        client.stopped("breakpoint", line(marker));
        return client;
    }

    private Map<String, Object> next() throws InterruptedException {
        // Waits up to TIMEOUT_MS; on a timeout the assertion message shows the backlog to help
        // tell which message never came.
        Map<String, Object> message = incoming.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertNotNull(message, "no message from the adapter; backlog " + backlog);
        return message;
    }

    @SuppressWarnings("unchecked")
    private void keep(Map<String, Object> message) {
        if ("output".equals(message.get("event"))) {
            output.append(((Map<String, Object>) message.get("body")).get("output"));
        } else if ("event".equals(message.get("type"))) {
            backlog.add(message);
        }
    }

    private void drain() {
        Map<String, Object> message;
        while ((message = incoming.poll()) != null) keep(message);
    }

    @Override
    public void close() throws Exception {
        // The adapter's descendants, such as the debuggee, are collected while the adapter is
        // still their parent, so they can be killed even if the adapter exits without ending them.
        List<ProcessHandle> children = adapter.descendants().toList();
        if (adapter.isAlive()) {
            try {
                // The disconnect request needs no response. An IOException, for example from a
                // pipe the adapter already closed, is ignored so that the force-kill still runs.
                send(map("seq", ++seq, "type", "request", "command", "disconnect", "arguments", map("terminateDebuggee", true)));
                adapter.waitFor(5, TimeUnit.SECONDS);
            } catch (IOException ignored) {
            }
        }
        // Runs whether or not the adapter exited within five seconds.
        adapter.destroyForcibly();
        children.forEach(ProcessHandle::destroyForcibly);
    }
}

/*
 * Runs a Debug Adapter Protocol server over standard input and output. Requests are read one frame
 * at a time from stdin and passed to handleMessage, which tries four command groups in a fixed
 * order: lifecycle, breakpoints, execution, inspection. The first group that recognises the
 * command sends its response. A single static JdiSession, created in main before any frame is
 * read, does the debugging work. It reports asynchronous activity back through a callback that
 * turns each notification into a DAP event. Responses, error responses and events all take their
 * seq from one shared counter and are written to the original stdout.
 */
package com.zalnotia.dap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DAP Server over stdio.
 */
public class Main {
    /**
     * Shared counter for the seq field of every outgoing message. Each send method calls
     * incrementAndGet, so the first message sent carries seq 2, and each later one is one higher
     * than the message before it. Because the counter is atomic, numbers stay distinct even if
     * callback events are sent from a different thread than request responses.
     */
    private static final AtomicInteger seqGenerator = new AtomicInteger(1);
    /**
     * Assigned once in main before the read loop starts, and used by every command handler. Any
     * handler that ran before that assignment would see null.
     */
    private static JdiSession session;

    /**
     * Keeps a reference to the real stdout for protocol frames, then replaces System.out with a
     * sink so nothing else can write to it. Next it wires the session callbacks to event sending
     * and loops over incoming frames until input ends or reading fails.
     */
    public static void main(String[] args) {
        // Silence System.out so stray output cannot corrupt the DAP frame stream
        final PrintStream finalOut = System.out;
        // Both write overloads are overridden, so single-byte writes and array writes are both
        // discarded. Only finalOut still reaches the client.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override public void write(int b) { /* drop */ }
            @Override public void write(byte[] b, int off, int len) { /* drop */ }
        }));

        // Each callback method builds a body map and emits one event of the matching DAP name.
        // LinkedHashMap keeps the keys in insertion order in the serialised JSON.
        session = new JdiSession(new JdiSession.EventCallback() {
            @Override public void onStopped(String reason, long threadId, String desc) {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("reason", reason);
                body.put("threadId", threadId);
                body.put("description", desc);
                // Every stop is reported as stopping all threads, whatever the reason or thread id
                // passed in.
                body.put("allThreadsStopped", true);
                sendEvent(finalOut, "stopped", body);
            }

            @Override public void onContinued(long threadId) {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("threadId", threadId);
                // A continue notification is likewise always reported as resuming every thread.
                body.put("allThreadsContinued", true);
                sendEvent(finalOut, "continued", body);
            }

            @Override public void onTerminated() {
                // The terminated event carries an empty body rather than a null one.
                sendEvent(finalOut, "terminated", new LinkedHashMap<>());
            }

            @Override public void onOutput(String category, String output) {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("category", category);
                body.put("output", output);
                sendEvent(finalOut, "output", body);
            }

            @Override public void onThread(String reason, long threadId) {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("reason", reason);
                body.put("threadId", threadId);
                sendEvent(finalOut, "thread", body);
            }

            // The breakpoint map from the session is forwarded as-is under the breakpoint key,
            // next to the reason string.
            @Override public void onBreakpoint(String reason, Map<String, Object> breakpoint) {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("reason", reason);
                body.put("breakpoint", breakpoint);
                sendEvent(finalOut, "breakpoint", body);
            }
        });

        // Wrapped once outside the loop, so bytes already buffered past one frame are still there
        // when the next frame is read.
        BufferedInputStream bufIn = new BufferedInputStream(System.in);

        try {
            while (true) {
                // A null frame is taken as the end of input. The loop then ends and main returns.
                Map<String, Object> req = DapProtocol.readFrame(bufIn);
                if (req == null) break;
                handleMessage(finalOut, req);
            }
        } catch (Exception e) {
            System.err.println("DAP server loop error: " + e.getMessage());
        }
    }

    /**
     * Validates the message envelope, normalises the arguments and routes the command. Every
     * request gets exactly one response, either from a handler or as an error, unless the handler
     * ends the process.
     */
    private static void handleMessage(OutputStream out, Map<String, Object> req) {
        String type = (String) req.get("type");
        if (!"request".equals(type)) {
            return; // Ignore non-request messages
        }

        Number seqNum = (Number) req.get("seq");
        // A missing seq becomes 0. The response still goes out, but request_seq cannot be matched
        // to a real request.
        int reqSeq = seqNum != null ? seqNum.intValue() : 0;
        String command = (String) req.get("command");
        if (command == null || command.isEmpty()) {
            // An error response is still sent, with an empty command name, so the client gets a
            // reply even to a malformed request.
            sendErrorResponse(out, reqSeq, "", "Missing DAP command");
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> args = (Map<String, Object>) req.get("arguments");
        if (args == null) {
            // Handlers call args.get without null checks, so a request with no arguments object is
            // given an empty map. Handlers only read from it.
            args = Collections.emptyMap();
        }

        try {
            // Each handler returns true only when it recognised and answered the command. The
            // order matters only if two groups ever share a command name, because the first match
            // wins.
            if (handleLifecycleCommand(out, reqSeq, command, args)) {
                return;
            }
            if (handleBreakpointCommand(out, reqSeq, command, args)) {
                return;
            }
            if (handleExecutionCommand(out, reqSeq, command, args)) {
                return;
            }
            if (handleInspectionCommand(out, reqSeq, command, args)) {
                return;
            }
            // Reached only when none of the four groups claimed the command.
            sendErrorResponse(out, reqSeq, command, "Unknown command: " + command);
        } catch (Exception e) {
            sendErrorResponse(out, reqSeq, command, e.getMessage());
        }
    }

    /**
     * Builds the capability map sent in reply to initialize. The client uses these flags to decide
     * which requests it may send.
     */
    private static Map<String, Object> buildInitializeCapabilities() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("supportsConfigurationDoneRequest", true);
        c.put("supportsFunctionBreakpoints", true);
        c.put("supportsDataBreakpoints", true);
        c.put("supportsConditionalBreakpoints", true);
        c.put("supportsHitConditionalBreakpoints", true);
        c.put("supportsLogPoints", true);
        c.put("supportsEvaluateForHovers", true);
        c.put("supportsHotCodeReplace", true);
        c.put("supportsStepBack", false);
        c.put("supportsSetVariable", true);
        c.put("supportsRestartFrame", true);
        c.put("supportsExceptionInfoRequest", true);
        c.put("supportsExceptionFilterOptions", true);
        c.put("supportsLoadedSourcesRequest", true);
        c.put("supportsCompletionsRequest", true);
        c.put("supportsModulesRequest", true);
        c.put("supportsStepFilters", true);
        c.put("supportsSteppingGranularity", true);
        c.put("supportsTerminateRequest", true);
        c.put("supportsCancelRequest", true);
        c.put("supportsDelayedStackTraceLoading", true);
        c.put("supportsSetExpression", true);
        c.put("supportsValueFormattingOptions", true);
        c.put("supportsTerminateDebuggee", true);
        c.put("supportsSuspendDebuggee", true);
        c.put("supportsReadMemoryRequest", true);
        c.put("supportsTerminateThreadsRequest", true);
        // Declares two exception filters, uncaught and caught. Only uncaught is on by default.
        // These filter ids are the same strings the setExceptionBreakpoints handler matches
        // against.
        List<Map<String, Object>> filters = new ArrayList<>();
        Map<String, Object> uncaughtFilter = new LinkedHashMap<>();
        uncaughtFilter.put("filter", "uncaught");
        uncaughtFilter.put("label", "Uncaught Exceptions");
        uncaughtFilter.put("default", true);
        uncaughtFilter.put("supportsCondition", true);
        filters.add(uncaughtFilter);
        Map<String, Object> caughtFilter = new LinkedHashMap<>();
        caughtFilter.put("filter", "caught");
        caughtFilter.put("label", "Caught Exceptions");
        caughtFilter.put("default", false);
        caughtFilter.put("supportsCondition", true);
        filters.add(caughtFilter);
        c.put("exceptionBreakpointFilters", filters);
        return c;
    }

    /**
     * Applies the settings shared by attach and launch. Source roots come from sourceRoots, or
     * from sourcePaths when that is absent. The base directory is workspaceRoot, or cwd when that
     * is absent. configureSourceRoots is always called, possibly with null arguments.
     */
    private static void applyCommonSessionArgs(Map<String, Object> args, String cwd) {
        @SuppressWarnings("unchecked")
        List<String> sourceRoots = (List<String>) args.get("sourceRoots");
        if (sourceRoots == null) {
            sourceRoots = (List<String>) args.get("sourcePaths");
        }
        String baseDir = (String) args.get("workspaceRoot");
        if (baseDir == null) baseDir = cwd;
        session.configureSourceRoots(sourceRoots, baseDir);

        @SuppressWarnings("unchecked")
        List<String> stepFilters = (List<String>) args.get("stepFilters");
        // Step filters are only replaced when the key is present, so an omitted key leaves the
        // session's existing filters as they are.
        if (stepFilters != null) {
            session.setStepFilters(stepFilters);
        }

        // Only set when the key exists. Any value other than Boolean true, including a string
        // "true", sets the flag to false.
        if (args.containsKey("skipJdkInternals")) {
            session.setSkipJdkInternals(Boolean.TRUE.equals(args.get("skipJdkInternals")));
        }
    }

    /**
     * Handles session setup and teardown commands. Returns false for anything else so the next
     * group can try.
     */
    private static boolean handleLifecycleCommand(OutputStream out, int reqSeq, String command, Map<String, Object> args) throws Exception {
        switch (command) {
            case "initialize":
                sendResponse(out, reqSeq, command, buildInitializeCapabilities());
                // The initialized event follows the initialize response. This order tells the
                // client it may now send its configuration requests.
                sendEvent(out, "initialized", new LinkedHashMap<>());
                return true;
            case "attach": {
                String host = (String) args.get("host");
                Number portNum = (Number) args.get("port");
                // Port falls back to 5005 when absent. The host is passed through even when null.
                int port = portNum != null ? portNum.intValue() : 5005;
                applyCommonSessionArgs(args, (String) args.get("cwd"));
                session.attach(host, port);
                sendResponse(out, reqSeq, command, new LinkedHashMap<>());
                return true;
            }
            case "launch": {
                String cwd = (String) args.get("cwd");
                applyCommonSessionArgs(args, cwd);
                String mainClass = (String) args.get("mainClass");
                // program is used as a fallback name for the main class.
                if (mainClass == null) mainClass = (String) args.get("program");
                // A non-empty class name starts a new JVM. Otherwise the request behaves like
                // attach. For example, {"program":"app.Main"} launches app.Main, while
                // {"port":8000} attaches to port 8000 on the given host.
                if (mainClass != null && !mainClass.isEmpty()) {
                    @SuppressWarnings("unchecked")
                    List<String> cp = (List<String>) args.get("classPath");
                    // The camel-case classPath key takes precedence over the lowercase classpath
                    // key.
                    if (cp == null) cp = (List<String>) args.get("classpath");
                    @SuppressWarnings("unchecked")
                    List<String> launchArgs = (List<String>) args.get("args");
                    @SuppressWarnings("unchecked")
                    List<String> vmArgs = (List<String>) args.get("vmArgs");
                    session.launch(mainClass, cp, launchArgs, vmArgs, cwd);
                } else {
                    String host = (String) args.get("host");
                    Number portNum = (Number) args.get("port");
                    int port = portNum != null ? portNum.intValue() : 5005;
                    session.attach(host, port);
                }
                sendResponse(out, reqSeq, command, new LinkedHashMap<>());
                return true;
            }
            case "configurationDone":
            // Both commands are acknowledged with an empty body and no change to the session.
            case "cancel":
                sendResponse(out, reqSeq, command, new LinkedHashMap<>());
                return true;
            case "terminate":
                // Uses the no-argument disconnect and keeps this server running, unlike disconnect
                // below.
                session.disconnect();
                sendResponse(out, reqSeq, command, new LinkedHashMap<>());
                return true;
            case "disconnect":
                // Either flag may be null when the client omits it. Both are passed to the session
                // as they are.
                Boolean terminateDebuggee = (Boolean) args.get("terminateDebuggee");
                Boolean suspendDebuggee = (Boolean) args.get("suspendDebuggee");
                session.disconnect(terminateDebuggee, suspendDebuggee);
                sendResponse(out, reqSeq, command, new LinkedHashMap<>());
                // The process ends right after the response is written, so no further frames are
                // read.
                System.exit(0);
                return true;
            default:
                return false;
        }
    }

    /**
     * Handles line, exception, data and function breakpoint commands. Each one replaces the whole
     * previous set of its kind in the session.
     */
    private static boolean handleBreakpointCommand(OutputStream out, int reqSeq, String command, Map<String, Object> args) {
        switch (command) {
            case "setBreakpoints": {
                @SuppressWarnings("unchecked")
                Map<String, Object> source = (Map<String, Object>) args.get("source");
                String path = source != null ? (String) source.get("path") : null;
                List<BreakpointSpec> specs = new ArrayList<>();
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> bps = (List<Map<String, Object>>) args.get("breakpoints");
                if (bps != null) {
                    for (Map<String, Object> bp : bps) {
                        Number lineNum = (Number) bp.get("line");
                        // Entries without a line are dropped, so they appear neither in the
                        // session call nor in the response.
                        if (lineNum == null) continue;
                        int line = lineNum.intValue();
                        Number colNum = (Number) bp.get("column");
                        Integer col = colNum != null ? Integer.valueOf(colNum.intValue()) : null;
                        String cond = (String) bp.get("condition");
                        String hitCond = (String) bp.get("hitCondition");
                        String logMsg = (String) bp.get("logMessage");
                        specs.add(new BreakpointSpec(line, col, cond, hitCond, logMsg));
                    }
                }
                // Also accept a plain list of line numbers.
                List<?> lines = (List<?>) args.get("lines");
                if (lines != null) {
                    for (Object lineObj : lines) {
                        // Non-numeric entries in the lines list are ignored.
                        if (!(lineObj instanceof Number)) continue;
                        int line = ((Number) lineObj).intValue();
                        boolean exists = false;
                        for (BreakpointSpec spec : specs) {
                            if (spec.line == line) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            specs.add(new BreakpointSpec(line, null, null, null));
                        }
                    }
                }
                // Without a source path the session is not updated, but the response below still
                // lists every parsed spec.
                if (path != null) session.setBreakpointsWithSpecs(path, specs);
                List<Map<String, Object>> bpResults = new ArrayList<>();
                // The response has one entry per spec, in the order parsed, each marked verified.
                // The column is included only when the client gave one.
                for (BreakpointSpec spec : specs) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("id", spec.id);
                    r.put("verified", true);
                    r.put("line", spec.line);
                    if (spec.column != null) {
                        r.put("column", spec.column);
                    }
                    bpResults.add(r);
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("breakpoints", bpResults);
                sendResponse(out, reqSeq, command, body);
                return true;
            }
            // Collects the caught and uncaught flags from both the plain filters list and the
            // filterOptions list, matching ids case-insensitively. For example, filters
            // ["Uncaught"] plus filterOptions [{filterId:"caught",condition:"x"}] sets both flags
            // and yields specs (uncaught, null) and (caught, "x").
            case "setExceptionBreakpoints": {
                @SuppressWarnings("unchecked")
                List<String> filters = (List<String>) args.get("filters");
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> filterOptions = (List<Map<String, Object>>) args.get("filterOptions");
                boolean caught = false;
                boolean uncaught = false;
                List<ExceptionFilterSpec> filterSpecs = new ArrayList<>();
                if (filters != null) {
                    for (String filter : filters) {
                        if ("uncaught".equalsIgnoreCase(filter)) uncaught = true;
                        if ("caught".equalsIgnoreCase(filter)) caught = true;
                        if ("uncaught".equalsIgnoreCase(filter)) {
                            filterSpecs.add(new ExceptionFilterSpec("uncaught", null));
                        }
                        if ("caught".equalsIgnoreCase(filter)) {
                            filterSpecs.add(new ExceptionFilterSpec("caught", null));
                        }
                    }
                }
                // Options bring a condition per filter. An option whose id matches neither name is
                // ignored.
                if (filterOptions != null) {
                    for (Map<String, Object> option : filterOptions) {
                        String optionFilter = (String) option.get("filterId");
                        String condition = (String) option.get("condition");
                        if ("uncaught".equalsIgnoreCase(optionFilter)) uncaught = true;
                        if ("caught".equalsIgnoreCase(optionFilter)) caught = true;
                        if ("uncaught".equalsIgnoreCase(optionFilter)) {
                            filterSpecs.add(new ExceptionFilterSpec("uncaught", condition));
                        }
                        if ("caught".equalsIgnoreCase(optionFilter)) {
                            filterSpecs.add(new ExceptionFilterSpec("caught", condition));
                        }
                    }
                }
                // When neither filter is named, both flags reach the session as false.
                session.setExceptionBreakpoints(caught, uncaught, filterSpecs);
                sendResponse(out, reqSeq, command, new LinkedHashMap<>());
                return true;
            }
            case "dataBreakpointInfo": {
                Number refObj = (Number) args.get("variablesReference");
                String name = (String) args.get("name");
                Number frameIdObj = (Number) args.get("frameId");
                // The Number arguments are passed on raw and may be null. The session decides how
                // to resolve the name.
                Map<String, Object> body = session.getDataBreakpointInfo(refObj, name, frameIdObj);
                sendResponse(out, reqSeq, command, body);
                return true;
            }
            case "setDataBreakpoints": {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> bps = (List<Map<String, Object>>) args.get("breakpoints");
                List<Map<String, Object>> result = session.setDataBreakpoints(bps);
                Map<String, Object> body = new LinkedHashMap<>();
                // A null result from the session becomes an empty list, so the body always holds
                // an array.
                body.put("breakpoints", result != null ? result : Collections.emptyList());
                sendResponse(out, reqSeq, command, body);
                return true;
            }
            case "setFunctionBreakpoints": {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> bps = (List<Map<String, Object>>) args.get("breakpoints");
                List<Map<String, Object>> result = session.setFunctionBreakpoints(bps);
                Map<String, Object> body = new LinkedHashMap<>();
                // Same null-to-empty handling as for data breakpoints.
                body.put("breakpoints", result != null ? result : Collections.emptyList());
                sendResponse(out, reqSeq, command, body);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Handles resume, stepping, pause, frame restart and thread termination. Numeric arguments are
     * cast to Number so any numeric type the frame reader yields is accepted.
     */
    private static boolean handleExecutionCommand(OutputStream out, int reqSeq, String command, Map<String, Object> args) throws Exception {
        switch (command) {
            case "continue": {
                Number threadIdObj = (Number) args.get("threadId");
                // When a thread id is given, allThreadsContinued comes from resumeThread's return
                // value. A resume without a thread id always reports true.
                boolean allThreads = true;
                if (threadIdObj != null) {
                    long threadId = threadIdObj.longValue();
                    allThreads = session.resumeThread(threadId);
                } else {
                    session.resume();
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("allThreadsContinued", allThreads);
                sendResponse(out, reqSeq, command, body);
                return true;
            }
            case "next": {
                Number threadObj = (Number) args.get("threadId");
                // A missing threadId is passed on as 0. The session decides what thread 0 means
                // for stepping.
                long threadId = threadObj != null ? threadObj.longValue() : 0;
                String granularity = (String) args.get("granularity");
                session.stepOver(threadId, granularity);
                sendResponse(out, reqSeq, command, new LinkedHashMap<>());
                return true;
            }
            case "stepIn": {
                Number threadObj = (Number) args.get("threadId");
                long threadId = threadObj != null ? threadObj.longValue() : 0;
                Number targetObj = (Number) args.get("targetId");
                // targetId stays null when absent, so the session can tell "no target" apart from
                // target 0.
                Integer targetId = targetObj != null ? Integer.valueOf(targetObj.intValue()) : null;
                String granularity = (String) args.get("granularity");
                session.stepIn(threadId, granularity, targetId);
                sendResponse(out, reqSeq, command, new LinkedHashMap<>());
                return true;
            }
            case "stepOut": {
                Number threadObj = (Number) args.get("threadId");
                long threadId = threadObj != null ? threadObj.longValue() : 0;
                String granularity = (String) args.get("granularity");
                session.stepOut(threadId, granularity);
                sendResponse(out, reqSeq, command, new LinkedHashMap<>());
                return true;
            }
            case "pause": {
                Number threadObj = (Number) args.get("threadId");
                // Only a positive thread id pauses a single thread. A missing, zero or negative id
                // pauses everything.
                if (threadObj != null && threadObj.longValue() > 0) {
                    session.pauseThread(threadObj.longValue());
                } else {
                    session.pause();
                }
                sendResponse(out, reqSeq, command, new LinkedHashMap<>());
                return true;
            }
            case "restartFrame": {
                Number frameIdObj = (Number) args.get("frameId");
                long frameId = frameIdObj != null ? frameIdObj.longValue() : 0;
                session.restartFrame(frameId);
                sendResponse(out, reqSeq, command, new LinkedHashMap<>());
                return true;
            }
            case "terminateThreads": {
                @SuppressWarnings("unchecked")
                List<Number> threadIds = (List<Number>) args.get("threadIds");
                // With no threadIds list the session is not called, yet the request still
                // succeeds.
                if (threadIds != null) {
                    List<Long> ids = new ArrayList<>();
                    for (Number tid : threadIds) ids.add(tid.longValue());
                    session.terminateThreads(ids);
                }
                sendResponse(out, reqSeq, command, new LinkedHashMap<>());
                return true;
            }
            // Always answers with an empty target list, without asking the session.
            case "stepInTargets": {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("targets", Collections.emptyList());
                sendResponse(out, reqSeq, command, body);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Handles read-only queries and value edits: threads, frames, scopes, variables, evaluation,
     * sources, memory, completions, class redefinition and modules.
     */
    private static boolean handleInspectionCommand(OutputStream out, int reqSeq, String command, Map<String, Object> args) throws Exception {
        switch (command) {
            case "threads": {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("threads", session.getThreads());
                sendResponse(out, reqSeq, command, body);
                return true;
            }
            case "stackTrace": {
                Number threadIdObj = (Number) args.get("threadId");
                long threadId = threadIdObj != null ? threadIdObj.longValue() : 0;
                List<Map<String, Object>> frames = session.getStackTrace(threadId);
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("stackFrames", frames);
                // totalFrames is simply the size of the returned list. A null list would throw
                // here, and handleMessage would turn that into an error response.
                body.put("totalFrames", frames.size());
                sendResponse(out, reqSeq, command, body);
                return true;
            }
            case "scopes": {
                Number frameIdObj = (Number) args.get("frameId");
                long frameId = frameIdObj != null ? frameIdObj.longValue() : 0;
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("scopes", session.getScopes(frameId));
                sendResponse(out, reqSeq, command, body);
                return true;
            }
            case "variables": {
                Number varRefObj = (Number) args.get("variablesReference");
                long varRef = varRefObj != null ? varRefObj.longValue() : 0;
                String filter = (String) args.get("filter");
                Number startObj = (Number) args.get("start");
                Number countObj = (Number) args.get("count");
                // start and count stay null when absent, so the session can tell "not given" apart
                // from 0 when paging.
                Integer start = startObj != null ? Integer.valueOf(startObj.intValue()) : null;
                Integer count = countObj != null ? Integer.valueOf(countObj.intValue()) : null;
                @SuppressWarnings("unchecked")
                Map<String, Object> format = (Map<String, Object>) args.get("format");
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("variables", session.getVariables(varRef, filter, start, count, format));
                sendResponse(out, reqSeq, command, body);
                return true;
            }
            case "setVariable": {
                Number varRefObj = (Number) args.get("variablesReference");
                long varRef = varRefObj != null ? varRefObj.longValue() : 0;
                String name = (String) args.get("name");
                // Any JSON value is turned into text, so the number 5 becomes "5". A missing value
                // becomes an empty string.
                String value = args.get("value") != null ? String.valueOf(args.get("value")) : "";
                sendResponse(out, reqSeq, command, session.setVariable(varRef, name, value));
                return true;
            }
            case "evaluate": {
                String expression = (String) args.get("expression");
                Number frameIdObj = (Number) args.get("frameId");
                long frameId = frameIdObj != null ? frameIdObj.longValue() : 0;
                String context = (String) args.get("context");
                @SuppressWarnings("unchecked")
                Map<String, Object> format = (Map<String, Object>) args.get("format");
                // The session's map becomes the whole response body, so its keys must already
                // follow the evaluate response shape.
                sendResponse(out, reqSeq, command, session.evaluate(frameId, expression, context, format));
                return true;
            }
            case "setExpression": {
                String expression = (String) args.get("expression");
                String value = (String) args.get("value");
                Number frameIdObj = (Number) args.get("frameId");
                long frameId = frameIdObj != null ? frameIdObj.longValue() : 0;
                sendResponse(out, reqSeq, command, session.setExpression(frameId, expression, value));
                return true;
            }
            case "exceptionInfo": {
                Number threadIdObj = (Number) args.get("threadId");
                long threadId = threadIdObj != null ? threadIdObj.longValue() : 0;
                sendResponse(out, reqSeq, command, session.getExceptionInfo(threadId));
                return true;
            }
            case "source": {
                @SuppressWarnings("unchecked")
                Map<String, Object> source = (Map<String, Object>) args.get("source");
                Number referenceObj = (Number) args.get("sourceReference");
                // Kept as a nullable Long so a missing reference is not mistaken for reference 0.
                Long sourceReference = referenceObj != null ? Long.valueOf(referenceObj.longValue()) : null;
                sendResponse(out, reqSeq, command, session.getSourceContent(source, sourceReference));
                return true;
            }
            case "readMemory": {
                String memoryRef = (String) args.get("memoryReference");
                Number offsetObj = (Number) args.get("offset");
                long offset = offsetObj != null ? offsetObj.longValue() : 0;
                Number countObj = (Number) args.get("count");
                // A missing count becomes 0, and a missing offset becomes 0 as well.
                int count = countObj != null ? countObj.intValue() : 0;
                sendResponse(out, reqSeq, command, session.readMemory(memoryRef, offset, count));
                return true;
            }
            case "loadedSources": {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("sources", session.getLoadedSources());
                sendResponse(out, reqSeq, command, body);
                return true;
            }
            case "completions": {
                String text = (String) args.get("text");
                Number columnObj = (Number) args.get("column");
                Number frameIdObj = (Number) args.get("frameId");
                // With no column given, the cursor defaults to just after the text. For "foo" that
                // is 4, and with no text it is 1. The frame id defaults to -1 here, not 0.
                int column = columnObj != null ? columnObj.intValue() : (text != null ? text.length() + 1 : 1);
                long frameId = frameIdObj != null ? frameIdObj.longValue() : -1;
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("targets", session.getCompletions(frameId, text, column));
                sendResponse(out, reqSeq, command, body);
                return true;
            }
            // Both command names share one handler. Each argument has an alternate key that is
            // read when the first is absent: path for sourcePath, content for sourceCode, and
            // classpath for classPath.
            case "hotCodeReplace":
            case "redefineClasses": {
                String sourcePath = (String) args.get("sourcePath");
                if (sourcePath == null) {
                    sourcePath = (String) args.get("path");
                }
                String sourceCode = (String) args.get("sourceCode");
                if (sourceCode == null) {
                    sourceCode = (String) args.get("content");
                }
                @SuppressWarnings("unchecked")
                List<String> classpath = (List<String>) args.get("classPath");
                if (classpath == null) {
                    classpath = (List<String>) args.get("classpath");
                }
                sendResponse(out, reqSeq, command, session.redefineClasses(sourcePath, sourceCode, classpath));
                return true;
            }
            case "modules": {
                Number startObj = (Number) args.get("startModule");
                Number countObj = (Number) args.get("moduleCount");
                // Both values stay null when absent, leaving range defaults to the session.
                Integer startModule = startObj != null ? Integer.valueOf(startObj.intValue()) : null;
                Integer moduleCount = countObj != null ? Integer.valueOf(countObj.intValue()) : null;
                sendResponse(out, reqSeq, command, session.getModules(startModule, moduleCount));
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Wraps a body in a successful response tied to the request's seq and command. A failed write
     * is dropped silently and the caller is not told.
     */
    private static void sendResponse(OutputStream out, int reqSeq, String command, Map<String, Object> body) {
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("seq", seqGenerator.incrementAndGet());
        resp.put("type", "response");
        resp.put("request_seq", reqSeq);
        resp.put("command", command);
        resp.put("success", true);
        resp.put("body", body);
        try {
            DapProtocol.writeFrame(out, resp);
        } catch (IOException e) {}
    }

    /**
     * Error responses carry a message and no body. Like successful responses, they take the next
     * seq from the shared counter.
     */
    private static void sendErrorResponse(OutputStream out, int reqSeq, String command, String message) {
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("seq", seqGenerator.incrementAndGet());
        resp.put("type", "response");
        resp.put("request_seq", reqSeq);
        resp.put("command", command);
        resp.put("success", false);
        resp.put("message", message != null ? message : "Error");
        try {
            DapProtocol.writeFrame(out, resp);
        } catch (IOException e) {}
    }

    /**
     * Events carry no request_seq, because they are not replies. They share the seq counter with
     * responses, so numbering stays increasing across both kinds of message.
     */
    private static void sendEvent(OutputStream out, String event, Map<String, Object> body) {
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("seq", seqGenerator.incrementAndGet());
        ev.put("type", "event");
        ev.put("event", event);
        ev.put("body", body);
        try {
            DapProtocol.writeFrame(out, ev);
        } catch (IOException e) {}
    }
}

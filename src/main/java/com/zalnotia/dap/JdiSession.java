/*
 * Connects a debug-adapter front end to a target JVM through JDI, either by attaching to a socket
 * or by launching a process, and then serves requests for breakpoints, stepping, threads, frames,
 * variables, evaluation, memory, sources and modules. One daemon event-loop thread reads the JDI
 * event queue and turns breakpoint, step, exception, method-entry and field-watch events into
 * EventCallback calls, deciding per event set whether the target stays suspended. Line breakpoints
 * are stored per normalized source path and become JDI requests at once for loaded classes, and
 * later for each class as its ClassPrepareEvent arrives. Frames, objects and static scopes handed
 * to the client get ids from one shared counter and live in registries that clearFrameCache
 * empties on stops, steps and resumes, so older ids then resolve to nothing. attach or launch must
 * run before requests that touch the VM; until then most methods return empty results, do nothing
 * or throw.
 */
package com.zalnotia.dap;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.AccessWatchpointEvent;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.AccessWatchpointRequest;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.ModificationWatchpointRequest;
import com.sun.jdi.request.StepRequest;
import com.sun.jdi.request.ThreadDeathRequest;
import com.sun.jdi.request.ThreadStartRequest;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class JdiSession {
    /**
     * Receives every notification. It is called from the event-loop thread, from the two output
     * pump threads and from request methods such as pause, so an implementation has to accept
     * calls from several threads.
     */
    private final EventCallback callback;
    /**
     * Null until attach or launch succeeds and again after disconnect; findThread dereferences it
     * without a check, so each of its callers tests it first.
     */
    private VirtualMachine vm;

    /**
     * onStopped carries a reason such as "breakpoint", "step", "exception", "pause" or "restart"
     * plus the JDI unique id of the thread; findThread matches that same id when it comes back to
     * resumeThread, pauseThread or the step methods.
     */
    public interface EventCallback {
        void onStopped(String reason, long threadId, String text);
        void onContinued(long threadId);
        void onTerminated();
        void onOutput(String category, String output);
        /**
         * The two default methods are no-ops, so a callback that ignores thread lifecycle and
         * breakpoint verification needs only the first four.
         */
        default void onThread(String reason, long threadId) {}
        default void onBreakpoint(String event, Map<String, Object> breakpoint) {}
    }

    /**
     * Checked by the event loop before each blocking queue.remove(). attach and launch set it
     * before startEventLoop, otherwise the loop would exit on its first check; disconnect, VM
     * death and a lost connection clear it.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread eventThread;
    /**
     * Keys are normalizeSourcePath results (forward slashes, lower case) and values the requested
     * lines; entries outlive class loading and are read by applyPendingBreakpointsForClass for
     * every newly prepared class.
     */
    private final Map<String, Set<Integer>> desiredBreakpoints = new ConcurrentHashMap<>();
    /**
     * Same keys as desiredBreakpoints, mapping each line to its spec; findBreakpointSpec reads it
     * on every hit to apply hit counts, conditions and log messages, and setBreakpointsWithSpecs
     * uses the old map to carry hit counts over.
     */
    private final Map<String, Map<Integer, BreakpointSpec>> desiredBreakpointSpecs = new ConcurrentHashMap<>();
    /**
     * The JDI requests currently placed for line breakpoints; a copy-on-write list lets
     * setBreakpointsWithSpecs remove entries while its loop walks a snapshot.
     */
    private final List<BreakpointRequest> activeBreakpointRequests = new CopyOnWriteArrayList<>();
    /**
     * Holds at most one request, since setExceptionBreakpoints deletes all of them before creating
     * a single one that covers every exception type.
     */
    private final List<ExceptionRequest> activeExceptionRequests = new CopyOnWriteArrayList<>();
    /**
     * Empty means every exception event stops; once non-empty, an exception event stops only when
     * some spec accepts it in the event loop.
     */
    private final java.util.List<ExceptionFilterSpec> exceptionFilterSpecs = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Replaced as a whole by setFunctionBreakpoints; the event loop walks it on each
     * MethodEntryEvent and the first spec whose matches() accepts the method decides.
     */
    private final java.util.List<FunctionBreakpointSpec> functionBreakpointSpecs = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<com.sun.jdi.request.MethodEntryRequest> activeFunctionBreakpointRequests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Replaced as a whole by setDataBreakpoints, which always clears it together with
     * activeWatchpointRequests; the event loop picks the first spec with the same Field and a
     * fitting access type.
     */
    private final java.util.List<WatchpointSpec> watchpointSpecs = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final java.util.List<EventRequest> activeWatchpointRequests = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Set only by launch with a non-empty classpath, so it stays empty after attach. It is passed
     * to every EvaluationEngine.evaluate call and joined into the compile classpath of
     * redefineClasses and the module list of getModules.
     */
    private List<String> currentClasspath = new ArrayList<>();

    // ID generation and caching for frames, scopes, and variables
    private final AtomicLong nextHandle = new AtomicLong(1000);
    /**
     * Maps a frame id to a LiveFrame proxy; the same id is the variablesReference of the frame's
     * Locals scope, which is how getVariables and setVariable find the frame. Frame, object,
     * static-scope, source-reference and memory ids all come from nextHandle, so one number never
     * lives in two registries.
     */
    private final Map<Long, StackFrame> frameRegistry = new ConcurrentHashMap<>();
    /**
     * Objects and arrays the front end may expand, filled by registerObject; setVariable,
     * readMemory and getDataBreakpointInfo also resolve numbers here.
     */
    private final Map<Long, ObjectReference> objectRegistry = new ConcurrentHashMap<>();
    /**
     * Declaring types of the Static scopes built by getScopes; getVariables checks this map before
     * the frame and object maps.
     */
    private final Map<Long, ReferenceType> staticScopeRegistry = new ConcurrentHashMap<>();
    /**
     * Example: when the registry holds 5001 entries, the next registerObject removes 1000 of them
     * before adding one, leaving 4002.
     */
    private static final int MAX_OBJECT_REGISTRY_SIZE = 5000;

    /** Launched target process (null when attached to existing JVM). */
    private volatile Process launchedProcess = null;

    /** Exception details captured at the time of last exception stop per thread. */
    private final Map<Long, Map<String, Object>> lastExceptionInfo = new ConcurrentHashMap<>();

    // Source mapping
    private final Map<String, String> knownSourceFileMap = new ConcurrentHashMap<>();
    /**
     * Absolute, forward-slash directory paths probed in insertion order by
     * resolveSourcePathString; entries accumulate across configureSourceRoots calls and none is
     * removed, so roots added by the first call are always tried before later ones.
     */
    private final List<String> configuredSourceRoots = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Used only by getModules, where a classpath entry whose absolute path starts with it,
     * ignoring case, is marked as user code.
     */
    private volatile String workspaceRoot = null;

    // Source reference resolution for classes
    private final Map<Long, ReferenceType> sourceReferenceMap = new ConcurrentHashMap<>();
    /**
     * Class name to source reference; together with sourceReferenceMap it lets getSourceContent
     * map a number the front end sends back to the loaded type.
     */
    private final Map<String, Long> classSourceReferenceMap = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent keyed by class name gives one id per name for the whole session, so repeated
     * stack traces return the same sourceReference; a null type gives 0, and getStackTrace only
     * sends references above 0. Because the key is the name, two types with the same name from
     * different class loaders share the first one's id.
     */
    public long registerSourceReference(ReferenceType type) {
        if (type == null) return 0L;
        return classSourceReferenceMap.computeIfAbsent(type.name(), k -> {
            long sourceRef = nextHandle.incrementAndGet();
            sourceReferenceMap.put(sourceRef, type);
            return sourceRef;
        });
    }

    /**
     * Memory reference string to the string, array or object it reads; filled by formatVariable
     * and formatEvaluationResult, read by readMemory. clearFrameCache does not empty it, so a
     * memory reference stays readable after the target resumes.
     */
    private final Map<String, ObjectReference> memoryRegistry = new ConcurrentHashMap<>();

    /** Skip JDK internal classes during step-in. */
    private volatile boolean skipJdkInternals = true;

    /** Custom class/package patterns to filter out during step-in. */
    private final java.util.List<String> customStepFilters = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Every call allocates a new id, even for an object registered before, so formatting the same
     * object twice gives two ids. Once the map grows past MAX_OBJECT_REGISTRY_SIZE, up to 1000
     * keys are dropped in ConcurrentHashMap iteration order, which is not insertion order, so
     * recent ids can be evicted and getVariables then returns an empty list for them.
     */
    private long registerObject(ObjectReference obj) {
        if (objectRegistry.size() > MAX_OBJECT_REGISTRY_SIZE) {
            int toRemove = 1000;
            for (Iterator<Long> it = objectRegistry.keySet().iterator(); it.hasNext() && toRemove-- > 0;) {
                it.next(); it.remove();
            }
        }
        // nextHandle is shared with frames, scopes and source references, so this id never equals
        // a key in the other registries.
        long id = nextHandle.incrementAndGet();
        objectRegistry.put(id, obj);
        return id;
    }

    /**
     * Only stores the callback; no connection exists until attach or launch runs.
     */
    public JdiSession(EventCallback callback) {
        this.callback = callback;
    }

    /**
     * Attaches over a socket: picks the connector named com.sun.jdi.SocketAttach, fills its
     * hostname and port arguments and connects. A missing connector throws IllegalStateException,
     * and a failed attach propagates with running still false and no event loop started.
     */
    public synchronized void attach(String host, int port) throws Exception {
        VirtualMachineManager vmm = Bootstrap.virtualMachineManager();
        AttachingConnector connector = null;
        for (AttachingConnector ac : vmm.attachingConnectors()) {
            if ("com.sun.jdi.SocketAttach".equals(ac.name())) {
                connector = ac;
                break;
            }
        }

        if (connector == null) {
            throw new IllegalStateException("com.sun.jdi.SocketAttach connector not found");
        }

        Map<String, Connector.Argument> args = connector.defaultArguments();
        Connector.Argument hostname = args.get("hostname");
        if (hostname != null) {
            hostname.setValue(host == null || host.isEmpty() ? "127.0.0.1" : host);
        }
        Connector.Argument portArg = args.get("port");
        if (portArg != null) {
            portArg.setValue(String.valueOf(port));
        }
        // Null marks attach mode; disconnect without an explicit terminate flag then detaches
        // instead of ending the target.
        launchedProcess = null; // attached — not launched
        vm = connector.attach(args);
        running.set(true);

        // No class filter, so every class loaded from now on raises a ClassPrepareEvent and the
        // event loop places any stored breakpoints for it.
        ClassPrepareRequest cpr = vm.eventRequestManager().createClassPrepareRequest();
        // SUSPEND_ALL halts the whole target at each class load until the loop resumes the set, so
        // breakpoints on a class exist before any of its code runs.
        cpr.setSuspendPolicy(EventRequest.SUSPEND_ALL);
        cpr.enable();

        startEventLoop();
    }

    /**
     * Starts a new target JVM through the connector named com.sun.jdi.CommandLineLaunch. Its
     * "main" argument becomes the class name followed by the quoted program arguments, "options"
     * gets "-cp" with the joined classpath and then the JVM arguments, and "cwd" is set only when
     * the connector offers it. Output pumps, the class-prepare request and the event loop follow
     * as in attach. Example: main "app.Main" with arguments ["a b", "c"] gives the main argument
     * app.Main "a b" c.
     */
    public synchronized void launch(String mainClass, List<String> classpath, List<String> arguments, List<String> jvmArgs, String cwd) throws Exception {
        VirtualMachineManager vmm = Bootstrap.virtualMachineManager();
        LaunchingConnector connector = null;
        for (LaunchingConnector lc : vmm.launchingConnectors()) {
            if ("com.sun.jdi.CommandLineLaunch".equals(lc.name())) {
                connector = lc;
                break;
            }
        }

        if (connector == null) {
            throw new IllegalStateException("com.sun.jdi.CommandLineLaunch connector not found");
        }

        Map<String, Connector.Argument> args = connector.defaultArguments();

        StringBuilder mainBuilder = new StringBuilder(mainClass);
        // Null and empty arguments are skipped here, so an empty argument never reaches the target
        // even though quoteCommandArg would turn it into a pair of quotes.
        if (arguments != null) {
            for (String arg : arguments) {
                if (arg != null && !arg.isEmpty()) {
                    mainBuilder.append(" ").append(quoteCommandArg(arg));
                }
            }
        }
        Connector.Argument mainArg = args.get("main");
        if (mainArg != null) {
            mainArg.setValue(mainBuilder.toString());
        }

        StringBuilder optionsBuilder = new StringBuilder();
        if (classpath != null && !classpath.isEmpty()) {
            // A null or empty classpath leaves currentClasspath as it was; a given one is copied
            // into a new list before being stored.
            currentClasspath = new ArrayList<>(classpath);
            // Example: ["a.jar", "lib dir"] with ':' as path separator yields -cp "a.jar:lib dir"
            // followed by a space; the quotes keep a path with spaces as one option.
            optionsBuilder.append("-cp \"").append(String.join(File.pathSeparator, classpath)).append("\" ");
        }
        if (jvmArgs != null) {
            for (String arg : jvmArgs) {
                if (arg != null && !arg.isEmpty()) {
                    optionsBuilder.append(arg).append(" ");
                }
            }
        }
        Connector.Argument optionsArg = args.get("options");
        // The options argument is written only when something was added; trim() drops the trailing
        // space that each appended part leaves.
        if (optionsArg != null && optionsBuilder.length() > 0) {
            optionsArg.setValue(optionsBuilder.toString().trim());
        }

        Connector.Argument cwdArg = args.get("cwd");
        if (cwdArg != null && cwd != null && !cwd.isEmpty()) {
            cwdArg.setValue(cwd);
        }

        // On Windows, prefer javaw.exe for the debugged JVM to avoid a console window; stdout/
        // stderr are still piped to the DAP client via the pump threads below.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            // vmexec becomes "javaw" only if the connector has that argument and the adapter JVM's
            // own java.home contains bin/javaw.exe; the check looks at this process's
            // installation.
            Connector.Argument vmExec = args.get("vmexec");
            if (vmExec != null) {
                String javaHome = System.getProperty("java.home", "");
                if (!javaHome.isEmpty() && new File(javaHome, "bin/javaw.exe").isFile()) {
                    vmExec.setValue("javaw");
                }
            }
        }

        // The connector starts the process and returns its mirror; running is set right after, so
        // startEventLoop below sees true.
        vm = connector.launch(args);
        running.set(true);

        // A launched target's output arrives through these pipes, and each stream gets its own
        // daemon reader so the target's writes are drained while it runs. When vm.process() is
        // null, no output is forwarded.
        Process proc = vm.process();
        launchedProcess = proc;
        if (proc != null) {
            pumpProcessStream(proc.getInputStream(), "stdout", "scry-target-stdout");
            pumpProcessStream(proc.getErrorStream(), "stderr", "scry-target-stderr");
        }

        // Same class-prepare setup as attach: no filter and SUSPEND_ALL, so breakpoints are placed
        // for each class as it loads.
        ClassPrepareRequest cpr = vm.eventRequestManager().createClassPrepareRequest();
        cpr.setSuspendPolicy(EventRequest.SUSPEND_ALL);
        cpr.enable();

        startEventLoop();
    }

    /**
     * Prepares one command-line argument for JDI. Arguments containing whitespace or quotes are
     * quoted so the target VM's command-line parser does not split them.
     */
    private static String quoteCommandArg(String arg) {
        // Null or empty yields a pair of double quotes, so the target's parser sees one empty
        // argument instead of none.
        if (arg == null || arg.isEmpty()) {
            return "\"\"";
        }
        // Quoting is needed only for whitespace or a double quote; an argument such as a\b without
        // either is returned unchanged, backslash included.
        boolean needQuotes = false;
        for (int i = 0; i < arg.length(); i++) {
            char c = arg.charAt(i);
            if (Character.isWhitespace(c) || c == '"') {
                needQuotes = true;
                break;
            }
        }
        if (!needQuotes) {
            return arg;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not itself doubled. Example: say "hi" becomes "say \"hi\"", and a\b c becomes "a\\b c".
        return "\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Copies target JVM output to the DAP client. */
    private void pumpProcessStream(final InputStream in, final String category, final String threadName) {
        // Reads up to 1024 chars at a time, decoding UTF-8, and forwards each chunk as one output
        // event, so an event can hold part of a line or several lines. The thread ends at end of
        // stream or on any read error, without reporting it.
        Thread t = new Thread(() -> {
            try (InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                char[] buf = new char[1024];
                int n;
                while ((n = isr.read(buf)) != -1) {
                    callback.onOutput(category, new String(buf, 0, n));
                }
            } catch (Exception ignored) {
                // Target exited or stream closed
            }
        }, threadName);
        // Daemon, so a target that keeps its streams open does not keep the adapter's JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Registers thread start and death requests, then starts the single event-loop thread; attach
     * and launch call it once each, after vm and running are set.
     */
    private void startEventLoop() {
        // Enable Thread Start/Death events so the client gets started/exited reasons
        try {
            // SUSPEND_NONE keeps thread start and exit from pausing the target; they only produce
            // onThread calls. A failure to create them is ignored, which leaves thread
            // notifications off while breakpoints still work.
            EventRequestManager erm = vm.eventRequestManager();
            ThreadStartRequest tsr = erm.createThreadStartRequest();
            tsr.setSuspendPolicy(EventRequest.SUSPEND_NONE);
            tsr.enable();
            ThreadDeathRequest tdr = erm.createThreadDeathRequest();
            tdr.setSuspendPolicy(EventRequest.SUSPEND_NONE);
            tdr.enable();
        } catch (Exception ignored) {}

        // Each pass takes one EventSet and handles every event in it. shouldResume starts true and
        // an event that reports a stop sets it false, so the set, and with SUSPEND_ALL the whole
        // target, stays suspended until the front end resumes it. Events without a handler branch
        // leave the set to be resumed.
        eventThread = new Thread(() -> {
            EventQueue queue = vm.eventQueue();
            // Re-checked after every set; disconnect clears it and interrupts the thread so a
            // blocked remove() ends.
            while (running.get()) {
                try {
                    EventSet eventSet = queue.remove();
                    boolean shouldResume = true;
                    for (Event event : eventSet) {
                        if (event instanceof VMStartEvent) {
                            // Nothing to do
                        } else if (event instanceof ClassPrepareEvent cpe) {
                            // Runs while the target is held by the class-prepare SUSPEND_ALL; the
                            // set is resumed at the end of the pass, after the requests exist.
                            applyPendingBreakpointsForClass(cpe.referenceType());
                        } else if (event instanceof BreakpointEvent be) {
                            Location loc = be.location();
                            int line = loc.lineNumber();
                            // The spec is found through the location's declaring type and line; a
                            // hit with no matching spec stops unconditionally.
                            BreakpointSpec spec = findBreakpointSpec(loc.declaringType(), line);
                            boolean shouldStop = true;
                            if (spec != null) {
                                // The count rises on every hit, including hits the hit condition
                                // or condition then skip. Example: with hitCondition ">=3" the
                                // first two hits resume and the third and later ones stop.
                                spec.currentHits++;
                                if (spec.hasHitCondition() && !checkHitCondition(spec.hitCondition, spec.currentHits)) {
                                    shouldStop = false;
                                }
                                // The log line is written on every hit that gets here, before the
                                // condition is checked, so a logpoint with a false condition still
                                // logs. A logpoint with neither condition nor hit condition never
                                // stops; with either one, that condition still decides whether to
                                // stop.
                                if (spec.hasLogMessage()) {
                                    String logOut = interpolateLogMessage(be.thread(), spec.logMessage);
                                    callback.onOutput("stdout", "[Breakpoint Log L" + line + "] " + logOut + "\n");
                                    if (!spec.hasCondition() && !spec.hasHitCondition()) shouldStop = false;
                                }
                                // Only a BooleanValue false cancels the stop; a null or
                                // non-boolean result keeps it, and so does an evaluation error,
                                // after being reported on stderr.
                                if (shouldStop && spec.hasCondition()) {
                                    try {
                                        Value condResult = evaluateCondition(be.thread(), spec.condition);
                                        if (condResult instanceof BooleanValue bv && !bv.value()) shouldStop = false;
                                    } catch (Exception ce) {
                                        callback.onOutput("stderr", "[Breakpoint Condition Error L" + line + "]: " + ce.getMessage() + "\n");
                                    }
                                }
                            }
                            // Handles from the previous stop are dropped before onStopped, so the
                            // front end's follow-up requests get fresh ids for the new positions.
                            if (shouldStop) {
                                clearFrameCache();
                                callback.onStopped("breakpoint", be.thread().uniqueID(), "Breakpoint hit at line " + line);
                                shouldResume = false;
                            }
                        } else if (event instanceof StepEvent se) {
                            // doStep gives each step request a count filter of 1, and JDI allows
                            // only one pending step request per thread, so the finished request is
                            // deleted before the next step creates one.
                            vm.eventRequestManager().deleteEventRequest(se.request());
                            clearFrameCache();
                            callback.onStopped("step", se.thread().uniqueID(), "Step completed at line " + se.location().lineNumber());
                            shouldResume = false;
                        } else if (event instanceof ExceptionEvent ee) {
                            // Clear stale frame/object registries before any evaluation or VM mutation
                            clearFrameCache();
                            ObjectReference exObj = ee.exception();
                            String exName = exObj != null ? exObj.referenceType().name() : "Exception";
                            // A non-null catch location means a handler will catch the exception;
                            // this decides whether "caught" or "uncaught" filters can accept it.
                            boolean isCaught = (ee.catchLocation() != null);
                            boolean shouldStop = true;
                            // With filters, a spec applies only if its filterId is "caught" for a
                            // caught exception or "uncaught" for an uncaught one, ignoring case;
                            // any other filterId never applies. The first applying spec that
                            // accepts stops; if none does, the event is skipped without building
                            // exception info. Example: a single "caught" spec without pattern or
                            // condition stops on a caught IllegalStateException but skips a caught
                            // java.io.FileNotFoundException.
                            if (!exceptionFilterSpecs.isEmpty()) {
                                shouldStop = false;
                                for (ExceptionFilterSpec spec : exceptionFilterSpecs) {
                                    boolean modeMatch = ("caught".equalsIgnoreCase(spec.filterId) && isCaught) || ("uncaught".equalsIgnoreCase(spec.filterId) && !isCaught);
                                    if (modeMatch) {
                                        // A spec whose pattern does not match the exception name
                                        // is passed over and the next spec is tried.
                                        if (spec.hasPattern() && !spec.matchesException(exName)) continue;
                                        if (spec.hasCondition()) {
                                            // The condition alone is tried as a name here; the
                                            // pattern, tested above, would accept every name.
                                            if (new ExceptionFilterSpec(spec.filterId, spec.condition).matchesException(exName)) { shouldStop = true; break; }
                                            // When the condition is not itself a matching name, it
                                            // is evaluated as an expression in the throwing
                                            // thread's top frame; only a true BooleanValue stops,
                                            // while errors and other results move on to the next
                                            // spec.
                                            try {
                                                Value condResult = evaluateCondition(ee.thread(), spec.condition);
                                                if (condResult instanceof BooleanValue bv && bv.value()) { shouldStop = true; break; }
                                            } catch (Exception ignored) {}
                                        } else {
                                            // Skip common noisy exceptions when they are caught
                                            if (isCaught && (
                                                exName.equals("java.lang.ClassNotFoundException") ||
                                                exName.equals("java.lang.NoSuchMethodException") ||
                                                exName.equals("java.io.FileNotFoundException")
                                            )) {
                                                // Caught exceptions of these three names pass specs
                                                // without a condition; the loop continues, so a
                                                // later spec with a condition may still accept them.
                                                continue;
                                            }
                                            shouldStop = true; break;
                                        }
                                    }
                                }
                                // No spec accepted the exception, so it is skipped and the next
                                // event in the set is handled.
                                if (!shouldStop) {
                                    shouldResume = true;
                                    continue;
                                }
                            }
                            // The message is read from the detailMessage field directly, not
                            // through getMessage(), so no code runs in the stopped thread and an
                            // overridden getMessage() is not reflected.
                            String detailMsg = null;
                            if (exObj != null) {
                                try {
                                    com.sun.jdi.Field f = exObj.referenceType().fieldByName("detailMessage");
                                    if (f != null) {
                                        Value msgVal = exObj.getValue(f);
                                        if (msgVal instanceof StringReference sr) detailMsg = sr.value();
                                    }
                                } catch (Exception ignored) {}
                            }
                            // Example: an IllegalStateException with message "bad" gives
                            // "java.lang.IllegalStateException: bad"; with a null or empty message
                            // it becomes the name, " thrown at " and the location's text.
                            String description = (detailMsg != null && !detailMsg.isEmpty()) ? (exName + ": " + detailMsg) : (exName + " thrown at " + ee.location());
                            // Build exception details for exceptionInfo responses
                            Map<String, Object> detailsMap = new java.util.LinkedHashMap<>();
                            // Without a message the description is repeated as message, so the
                            // field is never null.
                            detailsMap.put("message", detailMsg != null ? detailMsg : description);
                            detailsMap.put("typeName", exName);
                            detailsMap.put("fullTypeName", exName);
                            StringBuilder stackSb = new StringBuilder(description).append("\n");
                            try {
                                // Each frame is rendered with Location.toString(); if the frames
                                // cannot be read, the trace is just the description.
                                for (StackFrame sf : ee.thread().frames()) {
                                    stackSb.append("\tat ").append(sf.location()).append("\n");
                                }
                            } catch (Exception ignored) {}
                            detailsMap.put("stackTrace", stackSb.toString().trim());
                            Map<String, Object> excInfo = new java.util.LinkedHashMap<>();
                            excInfo.put("exceptionId", exName);
                            excInfo.put("description", description);
                            // A caught exception is reported with breakMode "userUnhandled", an
                            // uncaught one with "unhandled".
                            excInfo.put("breakMode", ee.catchLocation() != null ? "userUnhandled" : "unhandled");
                            excInfo.put("details", detailsMap);
                            // Kept per thread for getExceptionInfo until resume() clears all
                            // entries or resumeThread removes this thread's entry; a later
                            // exception on the same thread replaces it.
                            lastExceptionInfo.put(ee.thread().uniqueID(), excInfo);
                            callback.onStopped("exception", ee.thread().uniqueID(), description);
                            shouldResume = false;
                        } else if (event instanceof com.sun.jdi.event.MethodEntryEvent mee) {
                            // The first spec whose matches() accepts the declaring class and
                            // method decides. With a global request every method entry in the
                            // target arrives here, and entries without a matching spec are resumed
                            // at the end of the pass.
                            com.sun.jdi.Method m = mee.method();
                            String mName = m.name();
                            String cName = m.declaringType().name();
                            FunctionBreakpointSpec matchSpec = null;
                            for (FunctionBreakpointSpec fbs : functionBreakpointSpecs) {
                                if (fbs.matches(cName, mName)) { matchSpec = fbs; break; }
                            }
                            if (matchSpec != null) {
                                boolean shouldStop = true;
                                matchSpec.currentHits++;
                                // Unlike line breakpoints, the hit condition replaces the stop
                                // decision outright, and no log message is handled here.
                                if (matchSpec.hasHitCondition()) shouldStop = checkHitCondition(matchSpec.hitCondition, matchSpec.currentHits);
                                if (shouldStop && matchSpec.hasCondition()) {
                                    try {
                                        Value condResult = evaluateCondition(mee.thread(), matchSpec.condition);
                                        if (condResult instanceof BooleanValue bv && !bv.value()) shouldStop = false;
                                    } catch (Exception e) { callback.onOutput("stderr", "[Function Breakpoint Condition Error]: " + e.getMessage() + "\n"); }
                                }
                                if (shouldStop) {
                                    clearFrameCache();
                                    callback.onStopped("function breakpoint", mee.thread().uniqueID(), "Function breakpoint hit: " + cName + "." + mName);
                                    shouldResume = false;
                                }
                            }
                        } else if (event instanceof AccessWatchpointEvent awe) {
                            // The first spec on the same Field with access type "read" or
                            // "readWrite" applies; with no matching spec the event still stops,
                            // since shouldStop starts true.
                            com.sun.jdi.Field field = awe.field();
                            Value valCur = awe.valueCurrent();
                            WatchpointSpec matchSpec = null;
                            for (WatchpointSpec spec : watchpointSpecs) {
                                if (spec.field.equals(field) && ("read".equals(spec.accessType) || "readWrite".equals(spec.accessType))) { matchSpec = spec; break; }
                            }
                            boolean shouldStop = true;
                            if (matchSpec != null) {
                                matchSpec.currentHits++;
                                if (matchSpec.hasHitCondition()) shouldStop = checkHitCondition(matchSpec.hitCondition, matchSpec.currentHits);
                                if (shouldStop && matchSpec.hasCondition()) {
                                    try {
                                        Value condResult = evaluateCondition(awe.thread(), matchSpec.condition);
                                        if (condResult instanceof BooleanValue bv && !bv.value()) shouldStop = false;
                                    } catch (Exception e) { callback.onOutput("stderr", "[Watchpoint Condition Error]: " + e.getMessage() + "\n"); }
                                }
                            }
                            if (shouldStop) {
                                clearFrameCache();
                                // The current value is rendered with Value.toString(), not through
                                // getObjectPreview.
                                callback.onStopped("data breakpoint", awe.thread().uniqueID(), "Read access on field '" + field.name() + "': " + valCur);
                                shouldResume = false;
                            }
                        } else if (event instanceof ModificationWatchpointEvent mwe) {
                            // Modification events carry both the current value and the value about
                            // to be written; spec selection works as for reads but with "write" or
                            // "readWrite".
                            com.sun.jdi.Field field = mwe.field();
                            Value valCur = mwe.valueCurrent();
                            Value valToBe = mwe.valueToBe();
                            WatchpointSpec matchSpec = null;
                            for (WatchpointSpec spec : watchpointSpecs) {
                                if (spec.field.equals(field) && ("write".equals(spec.accessType) || "readWrite".equals(spec.accessType))) { matchSpec = spec; break; }
                            }
                            boolean shouldStop = true;
                            if (matchSpec != null) {
                                matchSpec.currentHits++;
                                if (matchSpec.hasHitCondition()) shouldStop = checkHitCondition(matchSpec.hitCondition, matchSpec.currentHits);
                                if (shouldStop && matchSpec.hasCondition()) {
                                    try {
                                        Value condResult = evaluateCondition(mwe.thread(), matchSpec.condition);
                                        if (condResult instanceof BooleanValue bv && !bv.value()) shouldStop = false;
                                    } catch (Exception e) { callback.onOutput("stderr", "[Watchpoint Condition Error]: " + e.getMessage() + "\n"); }
                                }
                            }
                            if (shouldStop) {
                                clearFrameCache();
                                callback.onStopped("data breakpoint", mwe.thread().uniqueID(), "Field '" + field.name() + "' modified: " + valCur + " -> " + valToBe);
                                shouldResume = false;
                            }
                        } else if (event instanceof ThreadStartEvent tse) {
                            // Thread notifications never stop the target; they only forward the
                            // thread's unique id.
                            callback.onThread("started", tse.thread().uniqueID());
                        } else if (event instanceof ThreadDeathEvent tde) {
                            callback.onThread("exited", tde.thread().uniqueID());
                        } else if (event instanceof VMDeathEvent || event instanceof VMDisconnectEvent) {
                            // The loop returns here without resuming the set, so no later event is
                            // read.
                            running.set(false);
                            callback.onTerminated();
                            return;
                        }
                    }
                    // Resumes the threads this set's suspend policy stopped; after a reported stop
                    // they stay suspended until resume, resumeThread or a step.
                    if (shouldResume) {
                        eventSet.resume();
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (VMDisconnectedException e) {
                    // A lost connection is treated like VM death: the loop ends and onTerminated
                    // is sent.
                    running.set(false);
                    callback.onTerminated();
                    break;
                } catch (Exception e) {
                    // Any other error is reported and the loop goes on to the next set; the set
                    // being handled is not resumed on this path.
                    callback.onOutput("stderr", "JDI Event Loop error: " + e.getMessage() + "\n");
                }
            }
        }, "scry-jdi-event-loop");
        // Daemon, so the loop does not keep the adapter's JVM alive after its other threads end.
        eventThread.setDaemon(true);
        eventThread.start();
    }

    // ── Source mapping helper methods ─────────────────────────────

    public synchronized void configureSourceRoots(List<String> roots, String workspacePath) {
        // A workspace adds up to four candidates in this order: src/main/java, src/test/java, src
        // and the workspace itself. addCandidateSourceRoot keeps only existing directories, so the
        // broader roots are probed after the conventional ones.
        if (workspacePath != null && !workspacePath.trim().isEmpty()) {
            workspaceRoot = workspacePath.replace('\\', '/');
            addCandidateSourceRoot(new File(workspaceRoot, "src/main/java"));
            addCandidateSourceRoot(new File(workspaceRoot, "src/test/java"));
            addCandidateSourceRoot(new File(workspaceRoot, "src"));
            addCandidateSourceRoot(new File(workspaceRoot));
        }
        if (roots != null) {
            for (String root : roots) {
                if (root != null && !root.trim().isEmpty()) {
                    addCandidateSourceRoot(new File(root));
                }
            }
        }
    }

    /**
     * Roots are stored absolute with forward slashes; the duplicate test is an exact string
     * compare, so one directory spelled with different case counts as two roots.
     */
    private void addCandidateSourceRoot(File dir) {
        if (dir.isDirectory()) {
            String path = dir.getAbsolutePath().replace('\\', '/');
            if (!configuredSourceRoots.contains(path)) {
                configuredSourceRoots.add(path);
            }
        }
    }

    /**
     * Stores the same normalized path under several lower-case keys: the bare file name, the part
     * after each standard root marker present, and the whole path. Example:
     * C:\w\src\main\java\a\B.java gives b.java, a/b.java (after /src/main/java/),
     * main/java/a/b.java (after /src/) and c:/w/src/main/java/a/b.java. Later registrations
     * overwrite a key, so of two files named B.java the last one registered wins for b.java.
     */
    public void registerKnownSourcePath(String absolutePath) {
        if (absolutePath == null || absolutePath.isEmpty()) return;
        String normalized = absolutePath.replace('\\', '/');
        int lastSlash = normalized.lastIndexOf('/');
        String fileName = lastSlash >= 0 ? normalized.substring(lastSlash + 1) : normalized;
        knownSourceFileMap.put(fileName.toLowerCase(), normalized);

        // Extract relative path from standard source roots
        String[] roots = {"/src/main/java/", "/src/test/java/", "/src/main/kotlin/", "/src/test/kotlin/", "/src/"};
        for (String root : roots) {
            int idx = normalized.toLowerCase().indexOf(root);
            if (idx >= 0) {
                String relative = normalized.substring(idx + root.length());
                knownSourceFileMap.put(relative.toLowerCase(), normalized);
            }
        }
        // The full path as its own key lets the first step of resolveSourcePathString find a
        // source path that is already absolute.
        knownSourceFileMap.put(normalized.toLowerCase(), normalized);
    }

    /**
     * Tries five ways in order, each cache lookup before its file probes: the JDI source path as a
     * key, that path under each configured root, the file name as a key, the file name directly
     * under each root, and the class name turned into a path. A file found by probing is cached
     * under the key it was looked up with. If nothing resolves it returns the first non-null
     * input, a class name with ".java" added, and null only when all three inputs are null.
     */
    private String resolveSourcePathString(String sourcePath, String sourceName, String className) {
        // 1. Check registered absolute paths directly by full path
        if (sourcePath != null) {
            // Keys are lower-cased, matching how registerKnownSourcePath stores them, so lookups
            // ignore case.
            String key = sourcePath.replace('\\', '/').toLowerCase();
            String resolved = knownSourceFileMap.get(key);
            if (resolved != null) return resolved;

            // 2. Resolve sourcePath (relative path) against configured roots
            for (String root : configuredSourceRoots) {
                // Example: source path com/app/Main.java and root /w/src/main/java give
                // /w/src/main/java/com/app/Main.java when that exists, cached under
                // com/app/main.java.
                File file = new File(root, sourcePath);
                if (file.exists()) {
                    String abs = file.getAbsolutePath().replace('\\', '/');
                    knownSourceFileMap.put(key, abs);
                    return abs;
                }
            }
        }
        // 3. Check by filename in cache
        if (sourceName != null) {
            // The file-name steps find files registered through registerKnownSourcePath, or lying
            // directly in a root, even when the package path differs.
            String resolved = knownSourceFileMap.get(sourceName.toLowerCase());
            if (resolved != null) return resolved;

            // 4. Check by filename in configured roots
            for (String root : configuredSourceRoots) {
                File file = new File(root, sourceName);
                if (file.exists()) {
                    String abs = file.getAbsolutePath().replace('\\', '/');
                    knownSourceFileMap.put(sourceName.toLowerCase(), abs);
                    return abs;
                }
            }
        }
        // 5. Derive source path from full class name (e.g., com.myapp.Main -> com/myapp/Main.java)
        if (className != null) {
            // Example: com.app.Main becomes com/app/Main.java; a nested name such as
            // com.app.Main$Inner keeps its $ in the file name.
            String relPath = className.replace('.', '/') + ".java";
            String key = relPath.toLowerCase();
            String resolved = knownSourceFileMap.get(key);
            if (resolved != null) return resolved;

            for (String root : configuredSourceRoots) {
                File file = new File(root, relPath);
                if (file.exists()) {
                    String abs = file.getAbsolutePath().replace('\\', '/');
                    knownSourceFileMap.put(key, abs);
                    return abs;
                }
            }
        }
        // Because the fallback is non-null whenever any input is, getStackTrace's sourceReference
        // branch runs only when all three inputs are null.
        return sourcePath != null ? sourcePath : (sourceName != null ? sourceName : (className != null ? className + ".java" : null));
    }

    /**
     * Missing debug attributes leave sourcePath or sourceName null instead of failing; the
     * declaring type's name still allows the class-name step.
     */
    private String resolveAbsoluteSourcePath(Location loc) {
        String sourcePath = null;
        String sourceName = null;
        try { sourcePath = loc.sourcePath(); } catch (AbsentInformationException ignored) {}
        try { sourceName = loc.sourceName(); } catch (AbsentInformationException ignored) {}
        return resolveSourcePathString(sourcePath, sourceName, loc.declaringType() != null ? loc.declaringType().name() : null);
    }

    // ── Breakpoint methods ───────────────────────────────────────

    public synchronized void setBreakpoints(String sourcePath, List<Integer> lines) {
        // Builds one spec per line with null for the constructor's three other arguments; a null
        // list yields no specs and so clears the file's breakpoints.
        List<BreakpointSpec> specs = new ArrayList<>();
        if (lines != null) {
            for (int line : lines) {
                specs.add(new BreakpointSpec(line, null, null, null));
            }
        }
        setBreakpointsWithSpecs(sourcePath, specs);
    }

    public synchronized void setBreakpointsWithSpecs(String sourcePath, List<BreakpointSpec> specs) {
        registerKnownSourcePath(sourcePath);
        String key = normalizeSourcePath(sourcePath);
        Map<Integer, BreakpointSpec> oldSpecs = desiredBreakpointSpecs.get(key);
        Map<Integer, BreakpointSpec> newSpecs = new ConcurrentHashMap<>();
        Set<Integer> newLines = new HashSet<>();
        if (specs != null) {
            for (BreakpointSpec spec : specs) {
                if (oldSpecs != null) {
                    BreakpointSpec old = oldSpecs.get(spec.line);
                    if (old != null && Objects.equals(old.condition, spec.condition) && Objects.equals(old.hitCondition, spec.hitCondition)) {
                        spec.currentHits = old.currentHits;
                    }
                }
                // Duplicate lines in the input leave the later spec in the map and a single entry
                // in the line set.
                newSpecs.put(spec.line, spec);
                newLines.add(spec.line);
            }
        }
        desiredBreakpointSpecs.put(key, newSpecs);
        desiredBreakpoints.put(key, newLines);
        // Before attach or launch only the desired state is stored.
        if (vm == null) return;
        // Deletion goes by the request location's declaring type, so every request on a class this
        // key matches is removed, whichever line it was made for. A request whose location cannot
        // be read is skipped.
        for (BreakpointRequest request : activeBreakpointRequests) {
            try {
                if (matchesClass(key, request.location().declaringType())) {
                    try { vm.eventRequestManager().deleteEventRequest(request); } catch (Exception ignored) {}
                    activeBreakpointRequests.remove(request);
                }
            } catch (Exception ignored) {}
        }
        // Walks every loaded class, so the cost grows with the number of classes in the target;
        // each match gets requests for all new lines.
        for (ReferenceType type : vm.allClasses()) {
            if (matchesClass(key, type)) applyBreakpointsToClass(key, type, newLines);
        }
    }

    /**
     * Called from the event loop for every ClassPrepareEvent; a class matching several keys gets
     * requests for each of them.
     */
    private void applyPendingBreakpointsForClass(ReferenceType type) {
        for (Map.Entry<String, Set<Integer>> entry : desiredBreakpoints.entrySet()) {
            String sourcePath = entry.getKey();
            if (matchesClass(sourcePath, type)) applyBreakpointsToClass(sourcePath, type, entry.getValue());
        }
    }

    /**
     * Decides whether a loaded type belongs to a source-path key, which every caller passes
     * already lower-cased through normalizeSourcePath. Three tests in order: the key without
     * ".java" ends with the type's path, or with the outer-class part of a nested type, or the
     * type's source-file attribute equals the key's file name and the key contains the type's
     * package folders.
     */
    private boolean matchesClass(String sourcePath, ReferenceType type) {
        String normalizedType = type.name().toLowerCase().replace('.', '/');
        // Example: key /w/src/com/app/main.java becomes /w/src/com/app/main, and type com.app.Main
        // becomes com/app/main, so the first test matches.
        String normalizedPath = sourcePath.endsWith(".java") ? sourcePath.substring(0, sourcePath.length() - 5) : sourcePath;
        if (normalizedPath.endsWith("/" + normalizedType) || normalizedPath.equals(normalizedType)) return true;
        int dollarIndex = normalizedType.indexOf('$');
        // Example: com.app.Main$Inner gives the outer part com/app/main, so breakpoints in
        // Main.java reach its nested and anonymous classes.
        if (dollarIndex > 0) {
            String outerClass = normalizedType.substring(0, dollarIndex);
            if (normalizedPath.endsWith("/" + outerClass) || normalizedPath.equals(outerClass)) return true;
        }
        // This last test covers top-level types named differently from their file, such as a
        // second class declared in Main.java: source name main.java must equal the key's file name
        // and com/app must appear as folders in the key. Without a source-file attribute the test
        // fails and only the name tests above can match.
        try {
            String sourceName = normalizeSourcePath(type.sourceName());
            // An empty source name cannot match any file name, so it is rejected early.
            if (sourceName.isEmpty()) return false;
            int lastSlash = sourcePath.lastIndexOf('/');
            String fileName = lastSlash >= 0 ? sourcePath.substring(lastSlash + 1) : sourcePath;
            if (!fileName.equals(sourceName)) return false;
            int typeLastSlash = normalizedType.lastIndexOf('/');
            // A type in the default package (no slash) matches on the file name alone.
            if (typeLastSlash <= 0) return true;
            String typePackageFolder = normalizedType.substring(0, typeLastSlash);
            return normalizedPath.contains("/" + typePackageFolder + "/") || normalizedPath.endsWith("/" + typePackageFolder);
        } catch (AbsentInformationException e) { return false; }
    }

    /**
     * For each requested line it asks the type for that line's code locations; an empty list means
     * this type has no code there, though another type matching the same file may. With a column
     * on the spec and several locations on the line, only the first location gets a request;
     * otherwise every location does. A line with a spec is then reported through onBreakpoint as
     * "changed" and verified, with its resolved source path.
     */
    private void applyBreakpointsToClass(String sourcePath, ReferenceType type, Set<Integer> lines) {
        Map<Integer, BreakpointSpec> specs = desiredBreakpointSpecs.get(sourcePath);
        for (Integer line : lines) {
            try {
                // Throws AbsentInformationException for a type without line-number information;
                // that line then gets no request and no event.
                List<Location> locations = type.locationsOfLine(line);
                if (locations.isEmpty()) continue;
                BreakpointSpec spec = specs != null ? specs.get(line) : null;
                if (spec != null && spec.column != null && locations.size() > 1) {
                    BreakpointRequest request = vm.eventRequestManager().createBreakpointRequest(locations.get(0));
                    request.setSuspendPolicy(EventRequest.SUSPEND_ALL);
                    request.enable();
                    activeBreakpointRequests.add(request);
                } else {
                    // Several locations on one line each get their own request, so one source
                    // breakpoint may fire more than once while that line executes.
                    for (Location location : locations) {
                        BreakpointRequest request = vm.eventRequestManager().createBreakpointRequest(location);
                        request.setSuspendPolicy(EventRequest.SUSPEND_ALL);
                        request.enable();
                        activeBreakpointRequests.add(request);
                    }
                }
                // Lines without a spec get requests but no "changed" event.
                if (specs != null && spec != null) {
                    Map<String, Object> bpMap = new LinkedHashMap<>();
                    bpMap.put("id", spec.id);
                    bpMap.put("verified", true);
                    bpMap.put("line", locations.get(0).lineNumber());
                    if (spec.column != null) bpMap.put("column", spec.column);
                    String sp = resolveAbsoluteSourcePath(locations.get(0));
                    if (sp != null) {
                        Map<String, Object> sourceMap = new LinkedHashMap<>();
                        sourceMap.put("path", sp);
                        bpMap.put("source", sourceMap);
                    }
                    // Sent once per matching class and line, so a line found in two classes is
                    // reported twice with the same id.
                    callback.onBreakpoint("changed", bpMap);
                }
            } catch (AbsentInformationException ignored) {}
        }
    }

    // ── Step methods ─────────────────────────────────────────────

    private void clearPendingStepRequests() {
        // Used before every resume and step: a leftover step request would otherwise stop the next
        // run, and JDI accepts only one pending step request per thread.
        if (vm == null) return;
        try {
            EventRequestManager erm = vm.eventRequestManager();
            // A copy of the request list is walked so the deletions do not act on the list being
            // iterated.
            for (StepRequest req : new ArrayList<>(erm.stepRequests())) {
                try { erm.deleteEventRequest(req); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    /**
     * Order matters: step requests go first so no stale step fires, handles are dropped since
     * every frame becomes invalid once threads run, all exception info is cleared, and only then
     * does every thread resume.
     */
    public synchronized void resume() {
        if (vm != null) { clearPendingStepRequests(); clearFrameCache(); lastExceptionInfo.clear(); vm.resume(); }
    }

    /** Resume one thread when its ID is known; otherwise fall back to resume-all. @return whether the caller should treat this as resume-all. */
    public synchronized boolean resumeThread(long threadId) {
        // Returns true when not connected, so the caller treats the request as resume-all.
        if (vm == null) { return true; }
        ThreadReference thread = findThread(threadId);
        // Only this thread resumes, yet pending step requests of all threads and all frame and
        // object ids are dropped, so ids of other, still suspended threads must be fetched again.
        if (thread != null) {
            clearPendingStepRequests();
            clearFrameCache();
            lastExceptionInfo.remove(threadId);
            thread.resume();
            return false;
        }
        // An unknown id resumes the whole target and reports resume-all.
        resume();
        return true;
    }

    /** Returns exception info captured when this thread last stopped on an exception event. */
    public synchronized Map<String, Object> getExceptionInfo(long threadId) {
        // Never returns null: without a recorded exception the caller gets a fixed
        // "UnknownException" entry with an empty stack trace.
        Map<String, Object> info = lastExceptionInfo.get(threadId);
        if (info != null) return info;
        Map<String, Object> fallback = new java.util.LinkedHashMap<>();
        fallback.put("exceptionId", "UnknownException");
        fallback.put("description", "No active exception recorded for thread " + threadId);
        fallback.put("breakMode", "unhandled");
        Map<String, Object> details = new java.util.LinkedHashMap<>();
        details.put("message", "No active exception recorded for thread " + threadId);
        details.put("typeName", "UnknownException");
        details.put("fullTypeName", "UnknownException");
        details.put("stackTrace", "");
        fallback.put("details", details);
        return fallback;
    }

    public synchronized void stepOver(long threadId) {
        stepOver(threadId, null);
    }

    /**
     * The public step methods all delegate to doStep with a JDI depth constant; granularity
     * "instruction", ignoring case, steps by bytecode index, anything else by source line.
     */
    public synchronized void stepOver(long threadId, String granularity) {
        doStep(threadId, StepRequest.STEP_OVER, granularity, null);
    }

    public synchronized void stepIn(long threadId) {
        stepIn(threadId, null, null);
    }

    public synchronized void stepIn(long threadId, String granularity, Integer targetId) {
        doStep(threadId, StepRequest.STEP_INTO, granularity, targetId);
    }

    public synchronized void stepOut(long threadId) {
        stepOut(threadId, null);
    }

    public synchronized void stepOut(long threadId, String granularity) {
        doStep(threadId, StepRequest.STEP_OUT, granularity, null);
    }

    private synchronized void doStep(long threadId, int depth) {
        doStep(threadId, depth, null, null);
    }

    /**
     * Creates a {@link com.sun.jdi.request.StepRequest} with JDI-internal noise filters.
     *
     * @param threadId    The thread to step
     * @param depth       {@link StepRequest#STEP_OVER}, {@link StepRequest#STEP_INTO}, or {@link StepRequest#STEP_OUT}
     * @param granularity "instruction" for bytecode-level stepping, "line" (default) for source lines
     * @param targetId    Step-into target ID; currently unused
     */
    private synchronized void doStep(long threadId, int depth, String granularity, Integer targetId) {
        // Returns silently when not connected or the thread is unknown. Old step requests are
        // deleted first; the new one gets SUSPEND_ALL and a count filter of 1, class exclusions
        // only for step-into with skipJdkInternals on, and then the handles are dropped and the
        // whole target resumes.
        if (vm == null) return;
        ThreadReference threadRef = findThread(threadId);
        if (threadRef == null) return;
        clearPendingStepRequests();
        // Determine step size: instruction-level (-1) vs line-level (-2)
        int size = "instruction".equalsIgnoreCase(granularity) ? StepRequest.STEP_MIN : StepRequest.STEP_LINE;
        // The request is bound to this thread; the other threads run freely until the step event's
        // SUSPEND_ALL stops them all.
        StepRequest stepRequest = vm.eventRequestManager().createStepRequest(threadRef, size, depth);
        stepRequest.setSuspendPolicy(EventRequest.SUSPEND_ALL);
        // Count filter 1 makes the request fire once; the event loop then deletes it.
        stepRequest.addCountFilter(1);
        // Excluded classes are stepped through without reporting a location, so a step into
        // String.format from user code ends at the next line outside these packages. Custom
        // filters apply only together with the built-in ones; with skipJdkInternals off neither is
        // added.
        if (depth == StepRequest.STEP_INTO && skipJdkInternals) {
            stepRequest.addClassExclusionFilter("java.*");
            stepRequest.addClassExclusionFilter("javax.*");
            stepRequest.addClassExclusionFilter("sun.*");
            stepRequest.addClassExclusionFilter("com.sun.*");
            stepRequest.addClassExclusionFilter("jdk.*");
            stepRequest.addClassExclusionFilter("oracle.*");
            for (String pattern : customStepFilters) {
                if (pattern != null && !pattern.trim().isEmpty()) {
                    stepRequest.addClassExclusionFilter(pattern.trim());
                }
            }
        }
        stepRequest.enable();
        clearFrameCache();
        // vm.resume() resumes every thread, not only the stepping one.
        vm.resume();
    }

    /**
     * Read by doStep, so a change takes effect on the next step-into.
     */
    public synchronized void setSkipJdkInternals(boolean skip) { this.skipJdkInternals = skip; }

    /**
     * Replaces the custom patterns with the trimmed, non-blank entries; a null list clears them.
     */
    public synchronized void setStepFilters(java.util.List<String> filters) {
        customStepFilters.clear();
        if (filters != null) {
            for (String f : filters) {
                if (f != null && !f.trim().isEmpty()) customStepFilters.add(f.trim());
            }
        }
    }

    /**
     * vm.suspend() suspends every thread, so the loop reports the first non-system thread in
     * allThreads() order, and only that thread gets a stopped event. If all threads are system
     * threads, the first thread in the list is reported instead.
     */
    public synchronized void pause() {
        if (vm != null) {
            vm.suspend();
            clearFrameCache();
            for (ThreadReference thread : vm.allThreads()) {
                if (thread.isSuspended() && !isSystemThread(thread)) {
                    callback.onStopped("pause", thread.uniqueID(), "Paused by user");
                    return;
                }
            }
            if (!vm.allThreads().isEmpty()) callback.onStopped("pause", vm.allThreads().get(0).uniqueID(), "Paused by user");
        }
    }

    /** Suspends a specific thread when its ID is known. */
    public synchronized void pauseThread(long threadId) {
        // Not connected: nothing happens. An id of 0 or less pauses the whole target.
        if (vm == null) return;
        if (threadId <= 0) {
            pause();
            return;
        }
        // A matching thread is suspended alone and reported; if its suspend throws, the search
        // goes on and ends in pausing everything.
        for (ThreadReference thread : vm.allThreads()) {
            if (thread.uniqueID() == threadId) {
                try {
                    thread.suspend();
                    clearFrameCache();
                    callback.onStopped("pause", threadId, "Thread paused by user");
                    return;
                } catch (Exception ignored) {}
            }
        }
        // Unknown id: the whole target is paused instead.
        pause();
    }

    public synchronized void disconnect() {
        disconnect(null, null);
    }

    /**
     * Stops the loop first, then deletes the exception, function and watchpoint requests and the
     * function and watchpoint specs, drops pending steps and handles, and finally ends or detaches
     * from the target. desiredBreakpoints and the exception filters are kept, so a later attach or
     * launch on this session places the same line breakpoints as classes load.
     */
    public synchronized void disconnect(Boolean terminateDebuggee, Boolean suspendDebuggee) {
        running.set(false);
        // interrupt() ends the loop's blocking remove() with an InterruptedException, which the
        // loop treats as a request to stop.
        if (eventThread != null) eventThread.interrupt();
        lastExceptionInfo.clear();
        if (vm != null) {
            try {
                for (ExceptionRequest req : activeExceptionRequests) { try { vm.eventRequestManager().deleteEventRequest(req); } catch (Exception ignored) {} }
                activeExceptionRequests.clear();
                for (com.sun.jdi.request.MethodEntryRequest req : activeFunctionBreakpointRequests) { try { vm.eventRequestManager().deleteEventRequest(req); } catch (Exception ignored) {} }
                activeFunctionBreakpointRequests.clear();
                functionBreakpointSpecs.clear();
                for (com.sun.jdi.request.EventRequest req : activeWatchpointRequests) { try { vm.eventRequestManager().deleteEventRequest(req); } catch (Exception ignored) {} }
                activeWatchpointRequests.clear();
                watchpointSpecs.clear();
                clearPendingStepRequests();
                clearFrameCache();
                // An explicit terminate flag wins; without one a launched target is ended and an
                // attached one left running. Example: attach with terminateDebuggee null detaches,
                // launch with null exits the target.
                boolean killTarget = terminateDebuggee != null ? terminateDebuggee : (launchedProcess != null);
                if (killTarget) {
                    // vm.exit(0) ends the target through JDI, and the launched process handle is
                    // then also destroyed and dropped.
                    try { vm.exit(0); } catch (Exception ignored) {}
                    if (launchedProcess != null) { try { launchedProcess.destroy(); } catch (Exception ignored) {} launchedProcess = null; }
                } else {
                    // Only an explicit false resumes the target before dispose(); null and true
                    // skip this resume.
                    if (Boolean.FALSE.equals(suspendDebuggee)) { try { vm.resume(); } catch (Exception ignored) {} }
                    vm.dispose();
                    launchedProcess = null;
                }
            } catch (Exception ignored) {}
            // From here on every method sees a disconnected session; a second disconnect only
            // clears the flag and interrupts the finished loop thread.
            vm = null;
        }
    }

    // ── Threads & Frames ─────────────────────────────────────────

    public List<Map<String, Object>> getThreads() {
        List<Map<String, Object>> result = new ArrayList<>();
        if (vm == null) return result;
        // Every live thread is listed, system threads included, with " (System)" added to names
        // matching isSystemThread; a thread group that cannot be read is left out.
        for (ThreadReference tr : vm.allThreads()) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("id", tr.uniqueID());
            t.put("name", tr.name() + (isSystemThread(tr) ? " (System)" : ""));
            try { ThreadGroupReference tg = tr.threadGroup(); if (tg != null) t.put("threadGroup", tg.name()); } catch (Exception ignored) {}
            result.add(t);
        }
        return result;
    }

    /**
     * Each call allocates fresh ids for up to 50 top frames and registers each as a LiveFrame at
     * its depth; earlier ids stay valid until the next clearFrameCache, so repeated calls add more
     * entries. A thread that is not suspended yields an output message and an empty list, as does
     * an unknown thread id.
     */
    public List<Map<String, Object>> getStackTrace(long threadId) {
        List<Map<String, Object>> frames = new ArrayList<>();
        if (vm == null) return frames;
        ThreadReference threadRef = findThread(threadId);
        if (threadRef == null) return frames;
        try {
            int idx = 0;
            for (StackFrame frame : threadRef.frames()) {
                long frameId = nextHandle.incrementAndGet();
                frameRegistry.put(frameId, LiveFrame.of(threadRef, idx));
                Location loc = frame.location();
                Map<String, Object> frameMap = new LinkedHashMap<>();
                frameMap.put("id", frameId);
                frameMap.put("name", loc.declaringType().name() + "." + loc.method().name());
                frameMap.put("line", loc.lineNumber());
                frameMap.put("column", 0);
                Map<String, Object> sourceMap = new LinkedHashMap<>();
                // Without a source-file attribute the name falls back to the class's full name
                // plus ".java".
                try { sourceMap.put("name", loc.sourceName()); } catch (AbsentInformationException e) { sourceMap.put("name", loc.declaringType().name() + ".java"); }
                // A path is set whenever the declaring type has a name, because
                // resolveSourcePathString falls back to its unresolved input; the source reference
                // is used only when no path can be produced.
                String absPath = resolveAbsoluteSourcePath(loc);
                if (absPath != null) sourceMap.put("path", absPath);
                else {
                    long ref = registerSourceReference(loc.declaringType());
                    if (ref > 0) sourceMap.put("sourceReference", ref);
                }
                frameMap.put("source", sourceMap);
                frames.add(frameMap);
                idx++;
                // At most 50 frames are returned; deeper frames are left out and no total count is
                // given.
                if (idx >= 50) break;
            }
        } catch (IncompatibleThreadStateException e) { callback.onOutput("stderr", "Thread not suspended: " + e.getMessage() + "\n"); }
        return frames;
    }

    /**
     * The Locals scope reuses the frame id as its variablesReference, so getVariables finds it in
     * frameRegistry. A Static scope, with a new id on every call, is added only when the frame's
     * declaring type has at least one static field, inherited ones counted. An unknown frame id
     * returns an empty list.
     */
    public List<Map<String, Object>> getScopes(long frameId) {
        List<Map<String, Object>> scopes = new ArrayList<>();
        StackFrame frame = frameRegistry.get(frameId);
        if (frame == null) return scopes;

        // Local variables scope (keyed by frameId)
        Map<String, Object> localScope = new LinkedHashMap<>();
        localScope.put("name", "Locals");
        localScope.put("variablesReference", frameId);
        localScope.put("expensive", false);
        scopes.add(localScope);

        // Static scope (keyed by allocated ID)
        try {
            // frame is a LiveFrame proxy, so this reads the frame again if an evaluation has run
            // in the thread since the id was handed out.
            ReferenceType type = frame.location().declaringType();
            boolean hasStatics = false;
            for (com.sun.jdi.Field f : type.allFields()) {
                if (f.isStatic()) { hasStatics = true; break; }
            }
            if (hasStatics) {
                long staticId = nextHandle.incrementAndGet();
                staticScopeRegistry.put(staticId, type);
                Map<String, Object> staticScope = new LinkedHashMap<>();
                staticScope.put("name", "Static");
                staticScope.put("variablesReference", staticId);
                staticScope.put("expensive", false);
                scopes.add(staticScope);
            }
        } catch (Exception ignored) {}

        return scopes;
    }

    public List<Map<String, Object>> getVariables(long variablesReference) {
        return getVariables(variablesReference, null, null, null);
    }

    public List<Map<String, Object>> getVariables(long variablesReference, String filter, Integer start, Integer count) {
        return getVariables(variablesReference, filter, start, count, null);
    }

    /**
     * Resolves the reference in three registries in order: a Static scope lists static fields, a
     * frame lists visible locals and then this, and an object lists array elements, unwrapped
     * List, Map, Set or Queue contents, or its instance fields. A reference found nowhere,
     * including one dropped by clearFrameCache or by registerObject's eviction, gives an empty
     * list. filter "named", start and count page indexed content; formatting is passed on for hex
     * display.
     */
    public List<Map<String, Object>> getVariables(long variablesReference, String filter, Integer start, Integer count, Map<String, Object> formatting) {
        List<Map<String, Object>> variables = new ArrayList<>();
        ReferenceType staticType = staticScopeRegistry.get(variablesReference);
        if (staticType != null) {
            try {
                for (com.sun.jdi.Field field : staticType.allFields()) {
                    if (field.isStatic()) {
                        // Each static field is read with its own call; a failure ends the listing
                        // but keeps the fields already read.
                        Value val = staticType.getValue(field);
                        variables.add(formatVariable(field.name(), val, formatting));
                    }
                }
            } catch (Exception ignored) {}
            return variables;
        }

        StackFrame frame = frameRegistry.get(variablesReference);
        if (frame != null) {
            try {
                // Each local is read with its own call; a class compiled without local variable
                // tables throws here and gets a single <info> row instead.
                for (LocalVariable var : frame.visibleVariables()) {
                    Value val = frame.getValue(var);
                    variables.add(formatVariable(var.name(), val, formatting));
                }
                // thisObject() is null in static methods, so no this row appears there.
                ObjectReference thisObj = frame.thisObject();
                if (thisObj != null) {
                    variables.add(formatVariable("this", thisObj, formatting));
                }
            } catch (AbsentInformationException e) {
                Map<String, Object> infoVar = new LinkedHashMap<>();
                infoVar.put("name", "<info>");
                infoVar.put("value", "Variable information absent (compile with -g)");
                infoVar.put("variablesReference", 0);
                variables.add(infoVar);
            } catch (InvalidStackFrameException | VMDisconnectedException | ObjectCollectedException e) {
                // Frame is stale or VM is gone; return what was collected
            }
            return variables;
        }

        ObjectReference obj = objectRegistry.get(variablesReference);
        if (obj != null) {
            try {
                ReferenceType type = obj.referenceType();

                // Handle array indexing / named filter
                if (obj instanceof ArrayReference) {
                    ArrayReference arrayRef = (ArrayReference) obj;
                    // Example: length 250 with no start or count lists [0] to [99] plus "150 more
                    // items"; start 240 with count 20 reads min(20, 250 - 240) = 10 elements,
                    // [240] to [249], and no "more" row.
                    int length = arrayRef.length();

                    // "named" returns only the length, for front ends that ask for named and
                    // indexed children separately.
                    if ("named".equals(filter)) {
                        Map<String, Object> sizeVar = new LinkedHashMap<>();
                        sizeVar.put("name", "length");
                        sizeVar.put("value", String.valueOf(length));
                        sizeVar.put("type", "int");
                        sizeVar.put("variablesReference", 0);
                        variables.add(sizeVar);
                        return variables;
                    }

                    int actualStart = (start != null && start >= 0) ? start : 0;
                    int actualCount;
                    if (count != null && count > 0) {
                        actualCount = Math.min(count, Math.max(0, length - actualStart));
                    } else {
                        actualCount = Math.min(100, Math.max(0, length - actualStart));
                    }

                    if (actualCount > 0 && actualStart < length) {
                        List<Value> values = arrayRef.getValues(actualStart, actualCount);
                        for (int i = 0; i < values.size(); i++) {
                            Value val = values.get(i);
                            variables.add(formatVariable("[" + (actualStart + i) + "]", val, formatting));
                        }
                    }

                    // The "more" row appears only when no count was given, since a front end that
                    // pages asks for the following ranges itself.
                    if (count == null || count <= 0) {
                        if (actualStart + actualCount < length) {
                            int remaining = length - (actualStart + actualCount);
                            Map<String, Object> moreVar = new LinkedHashMap<>();
                            moreVar.put("name", "...");
                            moreVar.put("value", remaining + " more items");
                            moreVar.put("variablesReference", 0);
                            variables.add(moreVar);
                        }
                    }
                    return variables;
                }

                // Attempt to unwrap List/Map/Set/Queue types for tree expansion
                boolean handled = false;
                try {
                    // Only lists with both a size field and an elementData array are unwrapped;
                    // other lists fall through to the plain field listing because handled stays
                    // false. The size row comes first on every page, not only for the "named"
                    // filter.
                    if (EvaluationEngine.isInstanceOf(type, "java.util.List")) {
                        com.sun.jdi.Field sizeField = type.fieldByName("size");
                        com.sun.jdi.Field dataField = type.fieldByName("elementData");
                        if (sizeField != null && dataField != null) {
                            Value sizeVal = obj.getValue(sizeField);
                            Value dataVal = obj.getValue(dataField);
                            if (sizeVal instanceof com.sun.jdi.PrimitiveValue && dataVal instanceof ArrayReference) {
                                int size = ((com.sun.jdi.PrimitiveValue) sizeVal).intValue();
                                ArrayReference arrayRef = (ArrayReference) dataVal;

                                if ("named".equals(filter)) {
                                    Map<String, Object> sizeVar = new LinkedHashMap<>();
                                    sizeVar.put("name", "size");
                                    sizeVar.put("value", String.valueOf(size));
                                    sizeVar.put("type", "int");
                                    sizeVar.put("variablesReference", 0);
                                    variables.add(sizeVar);
                                    return variables;
                                }

                                // Show size
                                Map<String, Object> sizeVar = new LinkedHashMap<>();
                                sizeVar.put("name", "size");
                                sizeVar.put("value", String.valueOf(size));
                                sizeVar.put("type", "int");
                                sizeVar.put("variablesReference", 0);
                                variables.add(sizeVar);

                                int actualStart = (start != null && start >= 0) ? start : 0;
                                int actualCount;
                                if (count != null && count > 0) {
                                    actualCount = Math.min(count, Math.max(0, size - actualStart));
                                } else {
                                    actualCount = Math.min(100, Math.max(0, size - actualStart));
                                }

                                // Elements are read from the backing array only up to size, so
                                // spare capacity slots after the last element are not shown.
                                if (actualCount > 0 && actualStart < size) {
                                    List<Value> elements = arrayRef.getValues(actualStart, actualCount);
                                    for (int i = 0; i < elements.size(); i++) {
                                        Value el = elements.get(i);
                                        variables.add(formatVariable("[" + (actualStart + i) + "]", el, formatting));
                                    }
                                }

                                if ((count == null || count <= 0) && actualStart + actualCount < size) {
                                    int remaining = size - (actualStart + actualCount);
                                    Map<String, Object> moreVar = new LinkedHashMap<>();
                                    moreVar.put("name", "...");
                                    moreVar.put("value", remaining + " more items");
                                    moreVar.put("variablesReference", 0);
                                    variables.add(moreVar);
                                }
                                handled = true;
                            }
                        }
                    } else if (EvaluationEngine.isInstanceOf(type, "java.util.Map")) {
                        // Maps are unwrapped only when they have a "size" field. Entries are found
                        // by walking the "table" array and each node's "next" chain, reading "key"
                        // and "value". At most count entries (100 by default) are listed, starting
                        // from entry start in table order.
                        com.sun.jdi.Field sizeField = type.fieldByName("size");
                        // A map with a size field but no table array shows only the size row and
                        // is still treated as handled, so its fields are not listed.
                        com.sun.jdi.Field tableField = type.fieldByName("table");
                        if (sizeField != null) {
                            Value sizeVal = obj.getValue(sizeField);
                            if (sizeVal instanceof com.sun.jdi.PrimitiveValue) {
                                int size = ((com.sun.jdi.PrimitiveValue) sizeVal).intValue();
                                Map<String, Object> sizeVar = new LinkedHashMap<>();
                                sizeVar.put("name", "size");
                                sizeVar.put("value", String.valueOf(size));
                                sizeVar.put("type", "int");
                                sizeVar.put("variablesReference", 0);
                                variables.add(sizeVar);

                                if ("named".equals(filter)) return variables;

                                Value tableVal = tableField != null ? obj.getValue(tableField) : null;
                                if (tableVal instanceof ArrayReference && size > 0) {
                                    ArrayReference arrayRef = (ArrayReference) tableVal;
                                    // count_ counts rows added, start_ is the first entry index to
                                    // show, and index counts every key-value node walked, those
                                    // before start_ included.
                                    int count_ = 0;
                                    int start_ = (start != null && start >= 0) ? start : 0;
                                    int maxCount = (count != null && count > 0) ? count : 100;
                                    int index = 0;
                                    // getValues() reads the whole bucket array in one call,
                                    // however few rows are wanted.
                                    for (Value el : arrayRef.getValues()) {
                                        Value node = el;
                                        // Each bucket's chain is followed through next; a node
                                        // type lacking key or value is passed over without being
                                        // counted.
                                        while (node instanceof ObjectReference && count_ < maxCount) {
                                            ObjectReference nodeObj = (ObjectReference) node;
                                            Field keyField = nodeObj.referenceType().fieldByName("key");
                                            Field valField = nodeObj.referenceType().fieldByName("value");
                                            Field nextField = nodeObj.referenceType().fieldByName("next");
                                            if (keyField != null && valField != null) {
                                                if (index >= start_) {
                                                    Value keyVal = nodeObj.getValue(keyField);
                                                    Value valValue = nodeObj.getValue(valField);
                                                    String keyStr = formatPreview(keyVal);
                                                    variables.add(formatVariable("[" + keyStr + "]", valValue, formatting));
                                                    count_++;
                                                }
                                                index++;
                                            }
                                            // A node type without a next field ends the chain
                                            // after its first node.
                                            node = nextField != null ? nodeObj.getValue(nextField) : null;
                                        }
                                        if (count_ >= maxCount) break;
                                    }
                                    // Example: size 250 with the default cap lists 100 entries and
                                    // a "150 more entries" row. Entries before start do not count
                                    // as remaining.
                                    if (index < size) {
                                        int remaining = size - index;
                                        Map<String, Object> moreVar = new LinkedHashMap<>();
                                        moreVar.put("name", "...");
                                        moreVar.put("value", remaining + " more entries");
                                        moreVar.put("variablesReference", 0);
                                        variables.add(moreVar);
                                    }
                                }
                                handled = true;
                            }
                        }
                    } else if (EvaluationEngine.isInstanceOf(type, "java.util.Set")) {
                        // The size comes from the set's own size field, or else from the size
                        // field of the backing map held in the "map" field or, failing that, the
                        // "m" field. Elements are the backing map's keys, read from its table the
                        // same way as map entries.
                        com.sun.jdi.Field sizeField = type.fieldByName("size");
                        com.sun.jdi.Field setBackingMapField = type.fieldByName("map");
                        com.sun.jdi.Field hashSetBackingMapField = type.fieldByName("m");
                        
                        int size = -1;
                        if (sizeField != null) {
                            Value sizeVal = obj.getValue(sizeField);
                            if (sizeVal instanceof com.sun.jdi.PrimitiveValue) {
                                size = ((com.sun.jdi.PrimitiveValue) sizeVal).intValue();
                            }
                        }
                        
                        ObjectReference backingMap = null;
                        if (setBackingMapField != null) {
                            Value mapValue = obj.getValue(setBackingMapField);
                            if (mapValue instanceof ObjectReference) {
                                backingMap = (ObjectReference) mapValue;
                            }
                        } else if (hashSetBackingMapField != null) {
                            Value mapValue = obj.getValue(hashSetBackingMapField);
                            if (mapValue instanceof ObjectReference) {
                                backingMap = (ObjectReference) mapValue;
                            }
                        }
                        
                        // The set's own size takes precedence; the backing map is asked only when
                        // the set has none.
                        if (backingMap != null && size < 0) {
                            com.sun.jdi.Field mapSizeField = backingMap.referenceType().fieldByName("size");
                            if (mapSizeField != null) {
                                Value mapSizeVal = backingMap.getValue(mapSizeField);
                                if (mapSizeVal instanceof com.sun.jdi.PrimitiveValue) {
                                    size = ((com.sun.jdi.PrimitiveValue) mapSizeVal).intValue();
                                }
                            }
                        }
                        
                        // Rows appear when either the size or the backing map is known; a size
                        // still unknown is shown as 0.
                        if (size >= 0 || backingMap != null) {
                            if (size < 0) size = 0;
                            Map<String, Object> sizeVar = new LinkedHashMap<>();
                            sizeVar.put("name", "size");
                            sizeVar.put("value", String.valueOf(size));
                            sizeVar.put("type", "int");
                            sizeVar.put("variablesReference", 0);
                            variables.add(sizeVar);
                            
                            if ("named".equals(filter)) return variables;
                            
                            if (backingMap != null && size > 0) {
                                com.sun.jdi.Field tableField = backingMap.referenceType().fieldByName("table");
                                Value tableVal = tableField != null ? backingMap.getValue(tableField) : null;
                                if (tableVal instanceof ArrayReference) {
                                    ArrayReference arrayRef = (ArrayReference) tableVal;
                                    int count_ = 0;
                                    int start_ = (start != null && start >= 0) ? start : 0;
                                    int maxCount = (count != null && count > 0) ? count : 100;
                                    
                                    int index = 0;
                                    for (Value el : arrayRef.getValues()) {
                                        Value node = el;
                                        while (node instanceof ObjectReference && count_ < maxCount) {
                                            ObjectReference nodeObj = (ObjectReference) node;
                                            Field keyField = nodeObj.referenceType().fieldByName("key");
                                            Field nextField = nodeObj.referenceType().fieldByName("next");
                                            if (keyField != null) {
                                                Value keyVal = nodeObj.getValue(keyField);
                                                if (index >= start_) {
                                                    // Set rows are named by walk position, [0], [1] and
                                                    // so on, since set elements have no keys; map rows
                                                    // are named by key preview instead.
                                                    variables.add(formatVariable("[" + index + "]", keyVal, formatting));
                                                    count_++;
                                                }
                                                index++;
                                            }
                                            node = nextField != null ? nodeObj.getValue(nextField) : null;
                                        }
                                        if (count_ >= maxCount) break;
                                    }
                                    if (index < size) {
                                        int remaining = size - index;
                                        Map<String, Object> moreVar = new LinkedHashMap<>();
                                        moreVar.put("name", "...");
                                        moreVar.put("value", remaining + " more items");
                                        moreVar.put("variablesReference", 0);
                                        variables.add(moreVar);
                                    }
                                }
                            }
                            handled = true;
                        }
                    } else if (EvaluationEngine.isInstanceOf(type, "java.util.Queue")) {
                        // The storage is the "elements" array or else the "queue" array; without a
                        // size field the array length serves as size. Rows are array slots from
                        // start_, named by slot index, and no "more" row is added.
                        com.sun.jdi.Field sizeField = type.fieldByName("size");
                        com.sun.jdi.Field elementsField = type.fieldByName("elements");
                        com.sun.jdi.Field queueBackingField = type.fieldByName("queue");
                        
                        int size = -1;
                        if (sizeField != null) {
                            Value sizeVal = obj.getValue(sizeField);
                            if (sizeVal instanceof com.sun.jdi.PrimitiveValue) {
                                size = ((com.sun.jdi.PrimitiveValue) sizeVal).intValue();
                            }
                        }
                        
                        Value storageVal = null;
                        if (elementsField != null) {
                            storageVal = obj.getValue(elementsField);
                        } else if (queueBackingField != null) {
                            storageVal = obj.getValue(queueBackingField);
                        }
                        
                        if (storageVal instanceof ArrayReference) {
                            ArrayReference arrayRef = (ArrayReference) storageVal;
                            if (size < 0) size = arrayRef.length();
                            
                            Map<String, Object> sizeVar = new LinkedHashMap<>();
                            sizeVar.put("name", "size");
                            sizeVar.put("value", String.valueOf(size));
                            sizeVar.put("type", "int");
                            sizeVar.put("variablesReference", 0);
                            variables.add(sizeVar);
                            
                            if ("named".equals(filter)) return variables;
                            
                            int start_ = (start != null && start >= 0) ? start : 0;
                            int maxCount = (count != null && count > 0) ? count : 100;
                            
                            // Example: size 3 with a storage array of 16 slots and no paging reads
                            // min(100, 3) = 3 slots, [0] to [2].
                            int displayCount = Math.min(maxCount, Math.max(0, size - start_));
                            if (displayCount > 0 && start_ < arrayRef.length()) {
                                List<Value> elements = arrayRef.getValues(start_, Math.min(displayCount, arrayRef.length() - start_));
                                for (int i = 0; i < elements.size(); i++) {
                                    Value el = elements.get(i);
                                    // Slots holding null within the read range are left out, so a
                                    // page can have fewer rows than slots read.
                                    if (el != null) {
                                        variables.add(formatVariable("[" + (start_ + i) + "]", el, formatting));
                                    }
                                }
                            }
                            handled = true;
                        }
                    }
                } catch (Exception ignored) {}

                // Reached when no collection branch handled the object, including one that failed
                // before setting handled; rows such a branch already added stay in front of the
                // field rows.
                if (!handled) {
                    // Static fields are listed in the Static scope, so only instance fields are
                    // shown here, read in a single batched getValues() call.
                    java.util.List<com.sun.jdi.Field> allFields = type.allFields();
                    java.util.List<com.sun.jdi.Field> instanceFields = new java.util.ArrayList<>();
                    for (com.sun.jdi.Field f : allFields) {
                        if (!f.isStatic()) instanceFields.add(f);
                    }
                    // Classes without instance fields skip the getValues call and yield no rows.
                    Map<com.sun.jdi.Field, Value> fieldValues = instanceFields.isEmpty()
                            ? java.util.Collections.emptyMap() : obj.getValues(instanceFields);
                    for (com.sun.jdi.Field field : instanceFields) {
                        Value val = fieldValues.get(field);
                        variables.add(formatVariable(field.name(), val, formatting));
                    }
                }
            } catch (VMDisconnectedException | InvalidStackFrameException | ObjectCollectedException e) {
                // VM or object is stale; return what was collected
            }
            return variables;
        }

        return variables;
    }

    /**
     * Builds a one-line preview from fields read directly, so no method such as toString() runs in
     * the target. Boxed numbers and booleans show their value, chars go in single quotes, strings
     * in double quotes without escaping, atomics as AtomicInteger(5) and the like, Optional as
     * Optional[...] or Optional.empty, files as File("path"), and lists, sets and maps as simple
     * class name with size. Anything else, or any read failure, shows as class name and unique id
     * in hex.
     */
    public String getObjectPreview(ObjectReference obj) {
        if (obj == null) return "null";
        ReferenceType type = obj.referenceType();
        String typeName = type.name();
        try {
            switch (typeName) {
                case "java.lang.Integer":
                case "java.lang.Long":
                case "java.lang.Short":
                case "java.lang.Byte":
                case "java.lang.Float":
                case "java.lang.Double":
                case "java.lang.Boolean": {
                    Field valField = type.fieldByName("value");
                    if (valField != null) {
                        Value val = obj.getValue(valField);
                        if (val != null) return val.toString();
                    }
                    break;
                }
                case "java.lang.Character": {
                    Field valField = type.fieldByName("value");
                    if (valField != null) {
                        Value val = obj.getValue(valField);
                        if (val != null) return "'" + val.toString() + "'";
                    }
                    break;
                }
                case "java.lang.String":
                    if (obj instanceof StringReference) {
                        return "\"" + ((StringReference) obj).value() + "\"";
                    }
                    break;
                case "java.util.concurrent.atomic.AtomicInteger":
                case "java.util.concurrent.atomic.AtomicLong":
                case "java.util.concurrent.atomic.AtomicBoolean": {
                    Field valField = type.fieldByName("value");
                    if (valField != null) {
                        Value val = obj.getValue(valField);
                        if (val != null) return typeName.substring(typeName.lastIndexOf('.') + 1) + "(" + val + ")";
                    }
                    break;
                }
                case "java.util.Optional": {
                    Field valField = type.fieldByName("value");
                    if (valField != null) {
                        Value val = obj.getValue(valField);
                        // An empty Optional holds null in its value field; a present value is
                        // rendered through formatPreview, which recurses for a nested Optional.
                        if (val == null) return "Optional.empty";
                        return "Optional[" + formatPreview(val) + "]";
                    }
                    break;
                }
                case "java.io.File": {
                    Field pathField = type.fieldByName("path");
                    if (pathField != null) {
                        Value val = obj.getValue(pathField);
                        if (val instanceof StringReference) {
                            return "File(\"" + ((StringReference) val).value() + "\")";
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            // Generic size field for collections
            if (EvaluationEngine.isInstanceOf(type, "java.util.List") || EvaluationEngine.isInstanceOf(type, "java.util.Set")) {
                // Lists and sets show their size here; a queue that is neither a List nor a Set
                // falls to the name@id form below.
                Field sizeField = type.fieldByName("size");
                if (sizeField != null) {
                    Value val = obj.getValue(sizeField);
                    if (val instanceof com.sun.jdi.PrimitiveValue) {
                        return typeName.substring(typeName.lastIndexOf('.') + 1) + " (size = " + val + ")";
                    }
                }
            } else if (EvaluationEngine.isInstanceOf(type, "java.util.Map")) {
                Field sizeField = type.fieldByName("size");
                if (sizeField != null) {
                    Value val = obj.getValue(sizeField);
                    if (val instanceof com.sun.jdi.PrimitiveValue) {
                        return typeName.substring(typeName.lastIndexOf('.') + 1) + " (size = " + val + ")";
                    }
                }
            }
        } catch (Exception ignored) {}
        // Example: an object of class com.app.Node with unique id 255 previews as com.app.Node@ff.
        return typeName + "@" + Long.toHexString(obj.uniqueID());
    }

    /**
     * Shared by map key previews and Optional contents; strings are quoted without escaping, so a
     * key containing a quote shows it raw.
     */
    public String formatPreview(Value val) {
        if (val == null) return "null";
        if (val instanceof StringReference) {
            return "\"" + ((StringReference) val).value() + "\"";
        }
        if (val instanceof com.sun.jdi.PrimitiveValue) {
            return val.toString();
        }
        if (val instanceof ObjectReference) {
            return getObjectPreview((ObjectReference) val);
        }
        return val.toString();
    }

    /**
     * Used by setVariable, whose returned rows never use hex formatting.
     */
    private Map<String, Object> formatVariable(String name, Value val) {
        return formatVariable(name, val, null);
    }

    /**
     * Builds one variable row; variablesReference 0 marks a leaf, any other value is an
     * objectRegistry id the front end can expand. With hex formatting, integral primitives and
     * char are shown in hex, while float, double and boolean stay as they are.
     */
    private Map<String, Object> formatVariable(String name, Value val, Map<String, Object> formatting) {
        Map<String, Object> var = new LinkedHashMap<>();
        var.put("name", name);
        boolean hex = formatting != null && Boolean.TRUE.equals(formatting.get("hex"));
        try {
            if (val == null) {
                var.put("value", "null");
                var.put("type", "null");
                var.put("variablesReference", 0);
            } else if (val instanceof com.sun.jdi.PrimitiveValue) {
                if (hex) {
                    if (val instanceof IntegerValue) {
                        var.put("value", "0x" + Integer.toHexString(((IntegerValue) val).value()));
                    } else if (val instanceof LongValue) {
                        var.put("value", "0x" + Long.toHexString(((LongValue) val).value()));
                    } else if (val instanceof ShortValue) {
                        // Masking keeps negative values at the type's width: short -1 shows as
                        // 0xffff and byte -1 as 0xff, where Integer.toHexString alone would give
                        // 0xffffffff.
                        var.put("value", "0x" + Integer.toHexString(((ShortValue) val).value() & 0xFFFF));
                    } else if (val instanceof ByteValue) {
                        var.put("value", "0x" + Integer.toHexString(((ByteValue) val).value() & 0xFF));
                    } else if (val instanceof CharValue) {
                        var.put("value", "0x" + Integer.toHexString(((CharValue) val).value()));
                    } else {
                        var.put("value", val.toString());
                    }
                } else {
                    var.put("value", val.toString());
                }
                var.put("type", val.type().name());
                var.put("variablesReference", 0);
            } else if (val instanceof StringReference) {
                var.put("value", "\"" + ((StringReference) val).value() + "\"");
                var.put("type", "java.lang.String");
                var.put("variablesReference", 0);
                // A string has no children, but readMemory reads its bytes through this reference.
                String memoryRef = String.valueOf(nextHandle.incrementAndGet());
                memoryRegistry.put(memoryRef, (StringReference) val);
                var.put("memoryReference", memoryRef);
            } else if (val instanceof ArrayReference) {
                ArrayReference arr = (ArrayReference) val;
                // Each formatting of an array registers it anew, and the same number serves as
                // both variablesReference and memoryReference.
                long objId = registerObject(arr);
                String memoryRef = String.valueOf(objId);
                memoryRegistry.put(memoryRef, arr);
                var.put("value", arr.type().name() + "[" + arr.length() + "]");
                var.put("type", arr.type().name());
                var.put("variablesReference", objId);
                // indexedVariables tells the front end it can page the elements with start and
                // count.
                var.put("indexedVariables", arr.length());
                var.put("memoryReference", memoryRef);
            } else if (val instanceof ObjectReference) {
                ObjectReference objRef = (ObjectReference) val;
                long objId = registerObject(objRef);
                String memoryRef = String.valueOf(objId);
                memoryRegistry.put(memoryRef, objRef);
                var.put("value", getObjectPreview(objRef));
                var.put("type", objRef.referenceType().name());
                var.put("variablesReference", objId);
                var.put("memoryReference", memoryRef);

                // Check for collections to populate indexedVariables for expandability
                if (EvaluationEngine.isInstanceOf(objRef.referenceType(), "java.util.List") ||
                    EvaluationEngine.isInstanceOf(objRef.referenceType(), "java.util.Set") ||
                    EvaluationEngine.isInstanceOf(objRef.referenceType(), "java.util.Map") ||
                    EvaluationEngine.isInstanceOf(objRef.referenceType(), "java.util.Queue")) {
                    // For collections with a size field, the size becomes indexedVariables so the
                    // front end offers paging; one without such a field gets none.
                    Field sizeField = objRef.referenceType().fieldByName("size");
                    if (sizeField != null) {
                        try {
                            Value sizeVal = objRef.getValue(sizeField);
                            if (sizeVal instanceof com.sun.jdi.PrimitiveValue) {
                                var.put("indexedVariables", ((com.sun.jdi.PrimitiveValue) sizeVal).intValue());
                            }
                        } catch (Exception ignored) {}
                    }
                }
            } else {
                var.put("value", val.toString());
                var.put("type", val.type() != null ? val.type().name() : "unknown");
                var.put("variablesReference", 0);
            }
        } catch (ObjectCollectedException e) {
            // A collected object yields a placeholder row instead of failing the whole listing.
            var.put("value", "<collected>");
            var.put("type", "unknown");
            var.put("variablesReference", 0);
        }
        return var;
    }

    /**
     * Linear search over all threads on each call; callers must make sure vm is not null.
     */
    private ThreadReference findThread(long threadId) {
        for (ThreadReference tr : vm.allThreads()) {
            if (tr.uniqueID() == threadId) return tr;
        }
        return null;
    }

    /**
     * Name-prefix test used only for thread labels and for choosing which thread pause() reports.
     */
    private boolean isSystemThread(ThreadReference tr) {
        String name = tr.name();
        return name.startsWith("Common-Cleaner") ||
               name.startsWith("Signal Dispatcher") ||
               name.startsWith("Finalizer") ||
               name.startsWith("Reference Handler") ||
               name.startsWith("Notification Thread");
    }

    /**
     * Returns the first spec for this line among all keys the type matches; with several matching
     * keys, ConcurrentHashMap iteration order decides.
     */
    private BreakpointSpec findBreakpointSpec(ReferenceType type, int line) {
        for (Map.Entry<String, Map<Integer, BreakpointSpec>> entry : desiredBreakpointSpecs.entrySet()) {
            if (matchesClass(entry.getKey(), type)) {
                BreakpointSpec spec = entry.getValue().get(line);
                if (spec != null) return spec;
            }
        }
        return null;
    }

    /**
     * Accepts ">=n", "<=n", "==n", ">n", "<n", "%m" and "%m==r", or a bare number meaning equal.
     * Two-character operators are tested before one-character ones so ">=3" is not read as ">"
     * followed by "=3". Anything unparseable returns true, so a malformed condition stops on every
     * hit.
     */
    private boolean checkHitCondition(String hitCondition, int currentHits) {
        try {
            String cond = hitCondition.trim();
            if (cond.startsWith(">=")) {
                return currentHits >= Integer.parseInt(cond.substring(2).trim());
            } else if (cond.startsWith("<=")) {
                return currentHits <= Integer.parseInt(cond.substring(2).trim());
            } else if (cond.startsWith("==")) {
                return currentHits == Integer.parseInt(cond.substring(2).trim());
            } else if (cond.startsWith(">")) {
                return currentHits > Integer.parseInt(cond.substring(1).trim());
            } else if (cond.startsWith("<")) {
                return currentHits < Integer.parseInt(cond.substring(1).trim());
            } else if (cond.startsWith("%")) {
                // Example: "%3" stops on hits 3, 6, 9; "%3==1" stops on 1, 4, 7; "%0" never stops
                // because m must be positive.
                String modPart = cond.substring(1).trim();
                int eqIdx = modPart.indexOf("==");
                int r = 0;
                String mStr = modPart;
                if (eqIdx >= 0) {
                    String[] parts = modPart.split("==");
                    mStr = parts[0].trim();
                    r = Integer.parseInt(parts[1].trim());
                }
                int m = Integer.parseInt(mStr);
                return m > 0 && (currentHits % m == r);
            } else {
                // Example: "5" stops only on the fifth hit.
                int target = Integer.parseInt(cond);
                return currentHits == target;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Evaluates in the thread's top frame through a LiveFrame, so the frame survives calls the
     * evaluation makes into the target; a thread without frames gives null, which callers treat as
     * not false.
     */
    private Value evaluateCondition(ThreadReference thread, String expression) throws Exception {
        if (thread.frameCount() == 0) return null;
        StackFrame frame = LiveFrame.of(thread, 0);
        // The launch classpath is passed along; after attach it is empty.
        return EvaluationEngine.evaluate(vm, frame, expression, currentClasspath, 2000);
    }

    /**
     * Replaces each {expression} with its value evaluated in the thread's top frame: strings
     * without quotes, primitives as text, other objects through formatEvaluationResult, and null
     * as "null"; braces do not nest. Example: "x={x} y={y" with x = 5 gives "x=5 y={y", since an
     * unclosed brace and the rest of the text are copied literally.
     */
    private String interpolateLogMessage(ThreadReference thread, String message) {
        if (message == null || !message.contains("{")) return message;
        StringBuilder interpolated = new StringBuilder();
        int idx = 0;
        while (idx < message.length()) {
            int start = message.indexOf('{', idx);
            if (start < 0) {
                interpolated.append(message.substring(idx));
                break;
            }
            interpolated.append(message, idx, start);
            // The first closing brace after the opening one ends the expression, so "{a}b}"
            // evaluates a and keeps "b}" as text.
            int end = message.indexOf('}', start);
            if (end < 0) {
                interpolated.append(message.substring(start));
                break;
            }
            String expr = message.substring(start + 1, end).trim();
            try {
                // A thread without frames keeps the placeholder as text, unevaluated.
                if (thread.frameCount() > 0) {
                    StackFrame frame = LiveFrame.of(thread, 0);
                    Value evalVal = EvaluationEngine.evaluate(vm, frame, expr, currentClasspath, 1000);
                    if (evalVal instanceof StringReference) {
                        interpolated.append(((StringReference) evalVal).value());
                    } else if (evalVal instanceof com.sun.jdi.PrimitiveValue) {
                        interpolated.append(evalVal.toString());
                    } else if (evalVal != null) {
                        Object resObj = formatEvaluationResult(evalVal).get("result");
                        interpolated.append(resObj != null ? resObj.toString() : evalVal.toString());
                    } else {
                        interpolated.append("null");
                    }
                } else {
                    interpolated.append("{").append(expr).append("}");
                }
            } catch (Exception e) {
                // A failed expression is shown inline as <error: message>, and the remaining
                // placeholders are still evaluated.
                interpolated.append("<error: ").append(e.getMessage()).append(">");
            }
            idx = end + 1;
        }
        return interpolated.toString();
    }

    /**
     * An unknown or expired frame id falls back to the top frame of the first suspended thread
     * with frames, in allThreads() order; with none found it throws IllegalStateException.
     */
    public synchronized Map<String, Object> evaluate(long frameId, String expression, String context) throws Exception {
        if (vm == null) throw new IllegalStateException("Debugger not connected");
        StackFrame frame = frameRegistry.get(frameId);
        if (frame == null) {
            for (ThreadReference thread : vm.allThreads()) {
                if (thread.isSuspended() && thread.frameCount() > 0) { frame = LiveFrame.of(thread, 0); break; }
            }
        }
        if (frame == null) throw new IllegalStateException("No active suspended stack frame found for evaluation");
        return formatEvaluationResult(EvaluationEngine.evaluate(vm, frame, expression, currentClasspath, 3000));
    }

    /** Evaluate with formatting hints (e.g. {@code hex: true}). */
    public synchronized Map<String, Object> evaluate(long frameId, String expression, String context, Map<String, Object> formatting) throws Exception {
        if (vm == null) throw new IllegalStateException("Debugger not connected");
        StackFrame frame = frameRegistry.get(frameId);
        if (frame == null) {
            for (ThreadReference thread : vm.allThreads()) {
                if (thread.isSuspended() && thread.frameCount() > 0) { frame = LiveFrame.of(thread, 0); break; }
            }
        }
        if (frame == null) throw new IllegalStateException("No active suspended stack frame found for evaluation");
        // Same frame choice as the overload without formatting; formatting only changes how
        // primitives are shown.
        return formatEvaluationResult(EvaluationEngine.evaluate(vm, frame, expression, currentClasspath, 3000), formatting);
    }

    /** Assign a value to an lvalue expression ({@code setExpression}) by evaluating {@code expression = valueText}. */
    public synchronized Map<String, Object> setExpression(long frameId, String expression, String valueText) throws Exception {
        if (vm == null) {
            throw new IllegalStateException("Debugger not connected");
        }
        StackFrame frame = frameRegistry.get(frameId);
        if (frame == null) {
            for (ThreadReference thread : vm.allThreads()) {
                if (thread.isSuspended() && thread.frameCount() > 0) { frame = LiveFrame.of(thread, 0); break; }
            }
        }
        if (frame == null) {
            throw new IllegalStateException("No active suspended stack frame found for setExpression");
        }
        // The assignment is built as text and evaluated as one expression: expression a.b with
        // value 5 becomes "a.b = 5". The evaluation's "result" is returned under "value".
        String assignment = expression + " = " + valueText;
        Map<String, Object> evalResult = formatEvaluationResult(
            EvaluationEngine.evaluate(vm, frame, assignment, currentClasspath, 3000));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("value", evalResult.get("result"));
        out.put("type", evalResult.get("type"));
        out.put("variablesReference", evalResult.get("variablesReference"));
        return out;
    }

    public Map<String, Object> formatEvaluationResult(Value val) {
        return formatEvaluationResult(val, null);
    }

    /**
     * Same rules as formatVariable but under the key "result" and without a name; strings here get
     * no memoryReference.
     */
    public Map<String, Object> formatEvaluationResult(Value val, Map<String, Object> formatting) {
        Map<String, Object> res = new LinkedHashMap<>();
        boolean hex = formatting != null && Boolean.TRUE.equals(formatting.get("hex"));
        if (val == null) {
            res.put("result", "null");
            res.put("type", "null");
            res.put("variablesReference", 0);
        } else if (val instanceof com.sun.jdi.PrimitiveValue) {
            if (hex) {
                if (val instanceof IntegerValue) {
                    res.put("result", "0x" + Integer.toHexString(((IntegerValue) val).value()));
                } else if (val instanceof LongValue) {
                    res.put("result", "0x" + Long.toHexString(((LongValue) val).value()));
                } else if (val instanceof ShortValue) {
                    res.put("result", "0x" + Integer.toHexString(((ShortValue) val).value() & 0xFFFF));
                } else if (val instanceof ByteValue) {
                    res.put("result", "0x" + Integer.toHexString(((ByteValue) val).value() & 0xFF));
                } else if (val instanceof CharValue) {
                    res.put("result", "0x" + Integer.toHexString(((CharValue) val).value()));
                } else {
                    res.put("result", val.toString());
                }
            } else {
                res.put("result", val.toString());
            }
            res.put("type", val.type().name());
            res.put("variablesReference", 0);
        } else if (val instanceof com.sun.jdi.StringReference) {
            res.put("result", "\"" + ((com.sun.jdi.StringReference) val).value() + "\"");
            res.put("type", "java.lang.String");
            res.put("variablesReference", 0);
        } else if (val instanceof ArrayReference) {
            ArrayReference arr = (ArrayReference) val;
            long objId = registerObject(arr);
            String memoryRef = String.valueOf(objId);
            memoryRegistry.put(memoryRef, arr);
            res.put("result", arr.type().name() + "[" + arr.length() + "]");
            res.put("type", arr.type().name());
            res.put("variablesReference", objId);
            res.put("indexedVariables", arr.length());
            res.put("memoryReference", memoryRef);
        } else if (val instanceof ObjectReference) {
            ObjectReference objRef = (ObjectReference) val;
            long objId = registerObject(objRef);
            String memoryRef = String.valueOf(objId);
            memoryRegistry.put(memoryRef, objRef);
            res.put("result", getObjectPreview(objRef));
            res.put("type", objRef.referenceType().name());
            res.put("variablesReference", objId);
            res.put("memoryReference", memoryRef);

            if (EvaluationEngine.isInstanceOf(objRef.referenceType(), "java.util.List") ||
                EvaluationEngine.isInstanceOf(objRef.referenceType(), "java.util.Set") ||
                EvaluationEngine.isInstanceOf(objRef.referenceType(), "java.util.Map") ||
                EvaluationEngine.isInstanceOf(objRef.referenceType(), "java.util.Queue")) {
                Field sizeField = objRef.referenceType().fieldByName("size");
                if (sizeField != null) {
                    try {
                        Value sizeVal = objRef.getValue(sizeField);
                        if (sizeVal instanceof com.sun.jdi.PrimitiveValue) {
                            res.put("indexedVariables", ((com.sun.jdi.PrimitiveValue) sizeVal).intValue());
                        }
                    } catch (Exception ignored) {}
                }
            }
        } else {
            res.put("result", val.toString());
            res.put("type", val.type() != null ? val.type().name() : "unknown");
            res.put("variablesReference", 0);
        }
        return res;
    }

    /**
     * Compiles the given source, finds every loaded class named like each compiled class and
     * redefines them all in one call. The compile classpath is the extra entries first, then the
     * launch classpath without duplicates. Every failure, compile errors included, comes back as
     * success false with a message rather than as an exception.
     */
    public synchronized Map<String, Object> redefineClasses(String className, String sourceCode, List<String> additionalClasspath) {
        Map<String, Object> resp = new LinkedHashMap<>();
        if (vm == null) {
            resp.put("success", false);
            resp.put("message", "Target VM is not connected");
            return resp;
        }
        if (!vm.canRedefineClasses()) {
            resp.put("success", false);
            resp.put("message", "Target VM does not support redefineClasses (Hot Code Replace)");
            return resp;
        }
        try {
            // Construct combined classpath including launch configuration parameters
            List<String> fullCp = new java.util.ArrayList<>();
            if (additionalClasspath != null) fullCp.addAll(additionalClasspath);
            if (currentClasspath != null) {
                for (String cp : currentClasspath) {
                    if (!fullCp.contains(cp)) fullCp.add(cp);
                }
            }

            // Compile updated class code
            String targetVersion = detectVmTargetVersion();
            // detectVmTargetVersion gives null when the target's version string cannot be parsed;
            // CompilerEngine receives that value as it is.
            java.util.Map<String, byte[]> compiledBytecodes = CompilerEngine.compileSource(className, sourceCode, fullCp, targetVersion);
            if (compiledBytecodes.isEmpty()) {
                resp.put("success", false);
                resp.put("message", "Compilation produced zero class definitions");
                return resp;
            }

            // Find loaded reference types matching the compiled classes
            java.util.Map<com.sun.jdi.ReferenceType, byte[]> redefineMap = new java.util.HashMap<>();
            java.util.List<String> replacedNames = new java.util.ArrayList<>();
            for (java.util.Map.Entry<String, byte[]> entry : compiledBytecodes.entrySet()) {
                String targetName = entry.getKey();
                // One name can match several loaded types from different class loaders; each gets
                // the same bytes and is listed in redefinedClasses.
                java.util.List<com.sun.jdi.ReferenceType> matchingClasses = vm.classesByName(targetName);
                for (com.sun.jdi.ReferenceType rt : matchingClasses) {
                    redefineMap.put(rt, entry.getValue());
                    replacedNames.add(rt.name());
                }
            }

            if (redefineMap.isEmpty()) {
                resp.put("success", false);
                resp.put("message", "No loaded class found in VM matching compiled output: " + compiledBytecodes.keySet());
                return resp;
            }

            vm.redefineClasses(redefineMap);
            // Handles are dropped after redefinition so the front end fetches frames and variables
            // again.
            clearFrameCache();
            resp.put("success", true);
            resp.put("redefinedClasses", replacedNames);
            resp.put("compiler", CompilerEngine.isEcjAvailable() ? "ECJ" : "javac");
        } catch (Exception e) {
            resp.put("success", false);
            resp.put("message", "redefineClasses failed: " + e.getMessage());
        }
        return resp;
    }

    /**
     * Empties only the frame, object and static-scope registries; memory and source references
     * survive, and nextHandle keeps counting so new ids never repeat old ones.
     */
    private void clearFrameCache() {
        frameRegistry.clear();
        objectRegistry.clear();
        staticScopeRegistry.clear();
    }

    // ── Exception breakpoints ────────────────────────────────────

    public synchronized void setExceptionBreakpoints(boolean caught, boolean uncaught) {
        // This overload clears any exception filters.
        setExceptionBreakpoints(caught, uncaught, java.util.Collections.emptyList());
    }

    /**
     * Filters are replaced even when not connected, but the request is created only by a call
     * while connected, so a call made before attach or launch keeps just the filters. One request
     * without a type covers all exceptions, caught and uncaught as the flags say; both false
     * leaves no request, and the filters then never run.
     */
    public synchronized void setExceptionBreakpoints(boolean caught, boolean uncaught, java.util.List<ExceptionFilterSpec> filters) {
        this.exceptionFilterSpecs.clear();
        if (filters != null) this.exceptionFilterSpecs.addAll(filters);
        if (vm == null) return;
        EventRequestManager erm = vm.eventRequestManager();
        for (ExceptionRequest req : activeExceptionRequests) { try { erm.deleteEventRequest(req); } catch (Exception ignored) {} }
        activeExceptionRequests.clear();
        if (caught || uncaught) {
            try {
                ExceptionRequest req = erm.createExceptionRequest(null, caught, uncaught);
                req.setSuspendPolicy(EventRequest.SUSPEND_ALL);
                req.enable();
                activeExceptionRequests.add(req);
            } catch (Exception e) { callback.onOutput("stderr", "Failed to configure exception breakpoints: " + e.getMessage() + "\n"); }
        }
    }

    // ── Frame restart (popFrames) ────────────────────────────────

    /**
     * Restarts the specified stack frame by popping it off the call stack and rewinding
     * the suspended thread's execution position to the beginning of that frame.
     *
     * Requires JVM {@code canPopFrames()} support.
     */
    public synchronized void restartFrame(long frameId) throws Exception {
        // Needs a connection and canPopFrames support; an id that is unknown or was cleared by an
        // earlier stop throws IllegalArgumentException.
        if (vm == null) throw new IllegalStateException("VM not connected");
        if (!vm.canPopFrames()) throw new UnsupportedOperationException(
            "Target VM does not support popping stack frames (restartFrame)");
        StackFrame frame = frameRegistry.get(frameId);
        if (frame == null) throw new IllegalArgumentException("Frame " + frameId + " not found or expired");
        // The proxy forwards thread() to the current JDI frame.
        ThreadReference thread = frame.thread();
        // popFrames needs the thread suspended and the JDI frame itself, and removes that frame
        // together with every frame above it. All handles are stale afterwards, hence the clear.
        thread.popFrames(((LiveFrame) java.lang.reflect.Proxy.getInvocationHandler(frame)).frame());
        clearFrameCache();
        // Emit a stopped event at the restarted position
        int lineNum = thread.frameCount() > 0 ? thread.frame(0).location().lineNumber() : 0;
        // Reports the line of the new top frame, or 0 when the thread has no frames; the thread
        // stays suspended.
        callback.onStopped("restart", thread.uniqueID(), "Restarted to frame at line " + lineNum);
    }

    // ── setVariable ──────────────────────────────────────────────

    /**
     * Sets the value of a variable identified by {@code variablesReference} (scope handle) and
     * {@code name}. Handles local variables in a frame scope and fields/statics in an object scope.
     *
     * @return a formatted map describing the updated value, similar to a scoped variable entry.
     */
    public synchronized Map<String, Object> setVariable(long variablesReference, String name, String newValue) throws Exception {
        // Looks the reference up as a frame, a static scope, then an object, and writes the parsed
        // value there; the returned row is built from the parsed value, not read back from the
        // target. Unknown names or references throw IllegalArgumentException.
        if (vm == null) throw new IllegalStateException("VM not connected");

        // Frame scope (local variables)
        StackFrame frame = frameRegistry.get(variablesReference);
        if (frame != null) {
            ThreadReference thread = frame.thread();
            // The first visible local with this name is written; parseValueForType converts the
            // text to the local's declared type.
            for (LocalVariable var : frame.visibleVariables()) {
                if (var.name().equals(name)) {
                    Value parsed = parseValueForType(vm, thread, var.type(), newValue);
                    frame.setValue(var, parsed);
                    return formatVariable(name, parsed);
                }
            }
            throw new IllegalArgumentException("Local variable '" + name + "' not found in frame");
        }

        // Static scope
        ReferenceType staticType = staticScopeRegistry.get(variablesReference);
        if (staticType != null) {
            ThreadReference thread = null;
            // Boxing runs valueOf inside a thread, so the first suspended thread is borrowed; with
            // none, boxed targets fail in boxValue while primitives still work.
            for (ThreadReference t : vm.allThreads()) { if (t.isSuspended()) { thread = t; break; } }
            Field f = staticType.fieldByName(name);
            // Statics can be written only on a ClassType; otherwise the not-found exception below
            // follows.
            if (f != null && f.isStatic() && staticType instanceof ClassType) {
                Value parsed = parseValueForType(vm, thread, f.type(), newValue);
                ((ClassType) staticType).setValue(f, parsed);
                return formatVariable(name, parsed);
            }
            throw new IllegalArgumentException("Static field '" + name + "' not found on " + staticType.name());
        }

        // Object scope (fields)
        ObjectReference obj = objectRegistry.get(variablesReference);
        if (obj != null) {
            ThreadReference thread = null;
            for (ThreadReference t : vm.allThreads()) { if (t.isSuspended()) { thread = t; break; } }

            // Handle direct array indexed assignment (e.g. "[0]" or "0")
            if (obj instanceof ArrayReference) {
                ArrayReference arrayRef = (ArrayReference) obj;
                // Accepts "[3]" or "3"; any other name throws NumberFormatException, and an index
                // outside the array throws from setValue.
                int index = name.startsWith("[") && name.endsWith("]")
                    ? Integer.parseInt(name.substring(1, name.length() - 1))
                    : Integer.parseInt(name);
                Type componentType = ((ArrayType) arrayRef.type()).componentType();
                Value parsed = parseValueForType(vm, thread, componentType, newValue);
                arrayRef.setValue(index, parsed);
                return formatVariable(name.startsWith("[") ? name : "[" + index + "]", parsed);
            }

            // Handle List indexed assignment (e.g. "[0]" or "0")
            if (EvaluationEngine.isInstanceOf(obj.referenceType(), "java.util.List") && (name.startsWith("[") || name.matches("\\d+"))) {
                // Writes straight into the list's elementData array. Any failure here is ignored
                // and the name goes on to the field lookup below, which throws a not-found error
                // unless the list has a field of that name.
                try {
                    int index = name.startsWith("[") && name.endsWith("]") ? Integer.parseInt(name.substring(1, name.length() - 1)) : Integer.parseInt(name);
                    Field dataField = obj.referenceType().fieldByName("elementData");
                    if (dataField != null) {
                        Value dataVal = obj.getValue(dataField);
                        if (dataVal instanceof ArrayReference) {
                            ArrayReference arrayRef = (ArrayReference) dataVal;
                            Type componentType = ((ArrayType) arrayRef.type()).componentType();
                            Value parsed = parseValueForType(vm, thread, componentType, newValue);
                            arrayRef.setValue(index, parsed);
                            return formatVariable(name.startsWith("[") ? name : "[" + index + "]", parsed);
                        }
                    }
                } catch (Exception ignored) {}
            }

            // Handle Map assignment
            if (EvaluationEngine.isInstanceOf(obj.referenceType(), "java.util.Map") && name.startsWith("[") && name.endsWith("]")) {
                try {
                    // Example: name ["id"] matches a String key id, either through its quoted
                    // preview or through the unquoted text; name [42] matches an Integer key 42
                    // through its preview 42.
                    String keyName = name.substring(1, name.length() - 1);
                    if (keyName.startsWith("\"") && keyName.endsWith("\"") && keyName.length() >= 2) {
                        keyName = keyName.substring(1, keyName.length() - 1);
                    }
                    Field tableField = obj.referenceType().fieldByName("table");
                    if (tableField != null) {
                        Value tableVal = obj.getValue(tableField);
                        if (tableVal instanceof ArrayReference) {
                            ArrayReference arrayRef = (ArrayReference) tableVal;
                            for (Value el : arrayRef.getValues()) {
                                Value node = el;
                                while (node instanceof ObjectReference) {
                                    ObjectReference nodeObj = (ObjectReference) node;
                                    Field keyField = nodeObj.referenceType().fieldByName("key");
                                    Field valField = nodeObj.referenceType().fieldByName("value");
                                    Field nextField = nodeObj.referenceType().fieldByName("next");
                                    if (keyField != null && valField != null) {
                                        Value keyVal = nodeObj.getValue(keyField);
                                        String fmtKey = formatPreview(keyVal);
                                        if (fmtKey.equals(name.substring(1, name.length() - 1)) || (keyVal instanceof StringReference && ((StringReference) keyVal).value().equals(keyName))) {
                                            // The node's declared value type is used; for a
                                            // generic node class that is the erased
                                            // java.lang.Object, so parseValueForType reads quoted
                                            // text as String, true or false as Boolean and digits
                                            // as Integer.
                                            Type valType = valField.type();
                                            Value parsed = parseValueForType(vm, thread, valType, newValue);
                                            nodeObj.setValue(valField, parsed);
                                            return formatVariable(name, parsed);
                                        }
                                    }
                                    node = nextField != null ? nodeObj.getValue(nextField) : null;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

            // A plain field name, static or instance, is written directly; statics need a
            // ClassType owner.
            Field f = obj.referenceType().fieldByName(name);
            if (f != null) {
                Value parsed = parseValueForType(vm, thread, f.type(), newValue);
                if (f.isStatic() && obj.referenceType() instanceof ClassType) {
                    ((ClassType) obj.referenceType()).setValue(f, parsed);
                } else {
                    obj.setValue(f, parsed);
                }
                return formatVariable(name, parsed);
            }
            throw new IllegalArgumentException("Field '" + name + "' not found on " + obj.referenceType().name());
        }

        throw new IllegalArgumentException("Invalid variablesReference: " + variablesReference);
    }

    // ── readMemory ───────────────────────────────────────────────

    /**
     * Reads raw bytes from a memory reference (array or string) at the given byte offset.
     *
     * @param memoryReference the reference string (numeric object ID)
     * @param offset          start byte offset
     * @param count           number of bytes to return
     * @return map with {@code address} (hex string), {@code unreadableBytes}, and base64 {@code data}
     */
    public Map<String, Object> readMemory(String memoryReference, long offset, int count) {
        // Reads bytes from a string, array or object registered by its memory reference. The
        // address is only the requested offset in hex, not a location in the target. Array offsets
        // and counts are in elements, each narrowed to one byte, while strings give their UTF-8
        // bytes. Bytes past the end count as unreadable, and an unknown reference or any other
        // object kind makes all bytes unreadable.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("address", "0x" + Long.toHexString(offset));

        if (memoryReference == null) {
            result.put("unreadableBytes", count);
            result.put("data", "");
            return result;
        }

        ObjectReference obj = memoryRegistry.get(memoryReference);
        if (obj == null) {
            // Try numeric handle lookup
            try {
                // A plain numeric objectRegistry id is accepted too, for references not in
                // memoryRegistry.
                long id = Long.parseLong(memoryReference);
                obj = objectRegistry.get(id);
            } catch (Exception ignored) {}
        }

        if (obj == null) {
            result.put("unreadableBytes", count);
            result.put("data", "");
            return result;
        }

        // Convert to bytes
        byte[] bytes = null;
        try {
            if (obj instanceof ArrayReference) {
                ArrayReference arrayRef = (ArrayReference) obj;
                int len = arrayRef.length();
                // Offsets are clamped into [0, length], so reading past the end returns fewer
                // bytes rather than failing. Example: an int array {300} read with offset 0 and
                // count 4 gives one byte, 300 narrowed to 0x2c, and unreadableBytes 3.
                int safeOffset = (int) Math.max(0, Math.min(offset, len));
                int safeCount = Math.min(count, Math.max(0, len - safeOffset));
                List<Value> values = arrayRef.getValues(safeOffset, safeCount);
                bytes = new byte[safeCount];
                for (int i = 0; i < safeCount; i++) {
                    Value v = values.get(i);
                    if (v instanceof ByteValue) bytes[i] = ((ByteValue) v).value();
                    else if (v instanceof com.sun.jdi.PrimitiveValue) bytes[i] = (byte) ((com.sun.jdi.PrimitiveValue) v).intValue();
                    else bytes[i] = 0;
                }
            } else if (obj instanceof StringReference) {
                // Example: "héllo" with offset 1 and count 2 returns the two UTF-8 bytes of é.
                byte[] fullBytes = ((StringReference) obj).value().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                int safeOffset = (int) Math.max(0, Math.min(offset, fullBytes.length));
                int safeCount = Math.min(count, Math.max(0, fullBytes.length - safeOffset));
                bytes = new byte[safeCount];
                System.arraycopy(fullBytes, safeOffset, bytes, 0, safeCount);
            }
        } catch (Exception ignored) {}

        if (bytes != null) {
            result.put("unreadableBytes", Math.max(0, count - bytes.length));
            result.put("data", java.util.Base64.getEncoder().encodeToString(bytes));
        } else {
            result.put("unreadableBytes", count);
            result.put("data", "");
        }
        return result;
    }

    // ── terminateThreads ─────────────────────────────────────────

    /**
     * Terminates (stops) the specified threads by delivering a ThreadDeath exception,
     * falling back to interrupting them.
     */
    public synchronized void terminateThreads(List<Long> threadIds) {
        // For each listed thread, the target's ThreadDeath class, when loaded, is instantiated in
        // that thread and thrown into it with stop(); if the class is not loaded, lacks a
        // no-argument constructor, or any call fails, the thread is interrupted instead. Unknown
        // ids are ignored.
        if (vm == null || threadIds == null || threadIds.isEmpty()) return;
        for (ThreadReference thread : vm.allThreads()) {
            if (threadIds.contains(thread.uniqueID())) {
                try {
                    // Stop the thread with a new ThreadDeath instance; otherwise interrupt it
                    ReferenceType threadDeathType = null;
                    for (ReferenceType rt : vm.classesByName("java.lang.ThreadDeath")) {
                        threadDeathType = rt; break;
                    }
                    if (threadDeathType instanceof ClassType) {
                        Method ctor = ((ClassType) threadDeathType).concreteMethodByName("<init>", "()V");
                        if (ctor != null) {
                            // newInstance runs the constructor inside the target thread, which JDI
                            // requires to be suspended by an event; otherwise the call throws and
                            // the catch below interrupts the thread.
                            ObjectReference deathException = ((ClassType) threadDeathType).newInstance(thread, ctor, java.util.Collections.emptyList(), 1);
                            thread.stop(deathException);
                            continue;
                        }
                    }
                    thread.interrupt();
                } catch (Exception ignored) {
                    try { thread.interrupt(); } catch (Exception ignored2) {}
                }
            }
        }
    }

    // ── source ───────────────────────────────────────────────────

    /**
     * Retrieves the source code content for a source object as a plain text string.
     * Tries the file system first, then falls back to an outline built from the loaded class.
     */
    public Map<String, Object> getSourceContent(Map<String, Object> source, Long sourceReference) {
        // Reads the file at the source path as UTF-8 when it exists and is readable. Otherwise it
        // finds a loaded class by source reference, then by a class name derived from the path or
        // name, and returns a generated outline of its declared fields and methods with line
        // ranges. With no file and no class the content is empty and no mime type is set.
        Map<String, Object> result = new LinkedHashMap<>();
        String path = source != null ? (String) source.get("path") : null;
        String name = source != null ? (String) source.get("name") : null;

        // Try reading from filesystem
        if (path != null) {
            java.io.File file = new java.io.File(path);
            if (file.isFile() && file.canRead()) {
                try {
                    String content = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
                    result.put("content", content);
                    result.put("mimeType", "text/x-java");
                    return result;
                } catch (Exception ignored) {}
            }
        }

        // Fallback: reconstruct source from loaded class mirrors
        if (vm != null) {
            ReferenceType targetClass = null;
            if (sourceReference != null && sourceReference > 0) {
                targetClass = sourceReferenceMap.get(sourceReference);
            }
            if (targetClass == null) {
                String classPathToSearch = null;
                if (path != null) {
                    // Handle virtual source names from JDI (e.g. fully qualified class path)
                    String virtualPath = path.replace('\\', '/');
                    // Example: com/app/Main.java becomes com.app.Main, which classesByName can
                    // look up directly.
                    if (virtualPath.endsWith(".java") || virtualPath.endsWith(".class")) {
                        int ext = virtualPath.lastIndexOf('.');
                        virtualPath = virtualPath.substring(0, ext);
                    }
                    classPathToSearch = virtualPath.replace('/', '.');
                } else if (name != null) {
                    // A bare name such as Main.java becomes Main, which classesByName finds only
                    // for a class in the default package, so the suffix search below usually
                    // decides.
                    classPathToSearch = name.endsWith(".java") || name.endsWith(".class")
                        ? name.substring(0, name.lastIndexOf('.'))
                        : name;
                }
                if (classPathToSearch != null) {
                    java.util.List<ReferenceType> classes = vm.classesByName(classPathToSearch);
                    // Takes the first class in allClasses() order whose name is the searched name
                    // or ends with a dot plus it, so Main can match com.app.Main or a Main from
                    // any other package.
                    if (classes.isEmpty()) {
                        for (ReferenceType rt : vm.allClasses()) {
                            if (rt.name().equals(classPathToSearch) || rt.name().endsWith("." + classPathToSearch)) {
                                targetClass = rt; break;
                            }
                        }
                    } else {
                        targetClass = classes.get(0);
                    }
                }
            }
            if (targetClass != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("// Reconstructed outline from JDI loaded class: ").append(targetClass.name()).append("\n\n");
                int lastDot = targetClass.name().lastIndexOf('.');
                if (lastDot > 0) sb.append("package ").append(targetClass.name().substring(0, lastDot)).append(";\n\n");
                // The outline always declares a public class named after the type's simple name; a
                // nested type keeps its $ part.
                sb.append("public class ").append(targetClass.name().substring(lastDot + 1)).append(" {\n");
                try {
                    for (Field f : targetClass.fields()) {
                        sb.append("    ").append(f.isStatic() ? "static " : "").append(f.typeName()).append(" ").append(f.name()).append(";\n");
                    }
                } catch (Exception ignored) {}
                sb.append("\n");
                try {
                    for (Method m : targetClass.methods()) {
                        sb.append("    // Line range: ");
                        try {
                            // The range runs from the first to the last entry of
                            // allLineLocations(); methods without line locations are marked
                            // native/abstract.
                            java.util.List<Location> locations = m.allLineLocations();
                            if (!locations.isEmpty()) {
                                sb.append(locations.get(0).lineNumber()).append("..").append(locations.get(locations.size() - 1).lineNumber());
                            } else sb.append("native/abstract");
                        } catch (Exception e) { sb.append("unknown"); }
                        sb.append("\n    ").append(m.isStatic() ? "static " : "").append(m.returnTypeName()).append(" ").append(m.name()).append("(");
                        try {
                            java.util.List<String> argTypes = m.argumentTypeNames();
                            for (int i = 0; i < argTypes.size(); i++) {
                                if (i > 0) sb.append(", ");
                                sb.append(argTypes.get(i)).append(" arg").append(i);
                            }
                        } catch (Exception ignored) {}
                        sb.append(") { /* compiled bytecode */ }\n\n");
                    }
                } catch (Exception ignored) {}
                sb.append("}\n");
                result.put("content", sb.toString());
                result.put("mimeType", "text/x-java");
                return result;
            }
        }
        result.put("content", "");
        return result;
    }

    /**
     * Converts user text to a JDI value for a declared type. The text "null" or a null string
     * gives a null reference, and a null type counts as String. Primitives are mirrored directly,
     * boxed types go through boxValue, long and float accept a trailing L or F, char takes the
     * first character, and strings lose one pair of surrounding quotes without unescaping. For
     * Object a quoted string, true or false, or an int literal is accepted; anything else throws
     * IllegalArgumentException, and unparseable numbers throw NumberFormatException.
     */
    private Value parseValueForType(VirtualMachine vm, ThreadReference thread, Type type, String newValue) {
        if (newValue == null || "null".equals(newValue)) return null;
        String typeName = type != null ? type.name() : "java.lang.String";
        switch (typeName) {
            case "boolean": return vm.mirrorOf(Boolean.parseBoolean(newValue));
            case "java.lang.Boolean":
            case "Boolean": {
                BooleanValue unbox = vm.mirrorOf(Boolean.parseBoolean(newValue));
                return boxValue(vm, thread, "java.lang.Boolean", "(Z)Ljava/lang/Boolean;", unbox);
            }
            case "byte": return vm.mirrorOf(Byte.parseByte(newValue));
            case "java.lang.Byte":
            case "Byte": {
                ByteValue unbox = vm.mirrorOf(Byte.parseByte(newValue));
                return boxValue(vm, thread, "java.lang.Byte", "(B)Ljava/lang/Byte;", unbox);
            }
            // An empty text sets char '\0' rather than failing; longer text keeps only its first
            // character, so "ab" gives 'a'.
            case "char": return vm.mirrorOf(newValue.length() > 0 ? newValue.charAt(0) : '\0');
            case "java.lang.Character":
            case "Character": {
                CharValue unbox = vm.mirrorOf(newValue.length() > 0 ? newValue.charAt(0) : '\0');
                return boxValue(vm, thread, "java.lang.Character", "(C)Ljava/lang/Character;", unbox);
            }
            case "short": return vm.mirrorOf(Short.parseShort(newValue));
            case "java.lang.Short":
            case "Short": {
                ShortValue unbox = vm.mirrorOf(Short.parseShort(newValue));
                return boxValue(vm, thread, "java.lang.Short", "(S)Ljava/lang/Short;", unbox);
            }
            case "int": return vm.mirrorOf(Integer.parseInt(newValue));
            case "java.lang.Integer":
            case "Integer": {
                IntegerValue unbox = vm.mirrorOf(Integer.parseInt(newValue));
                return boxValue(vm, thread, "java.lang.Integer", "(I)Ljava/lang/Integer;", unbox);
            }
            case "long": {
                // Example: "12L" is parsed as 12; int accepts no suffix, so "12L" for an int
                // throws NumberFormatException.
                String s = newValue.endsWith("L") || newValue.endsWith("l") ? newValue.substring(0, newValue.length() - 1) : newValue;
                return vm.mirrorOf(Long.parseLong(s));
            }
            case "java.lang.Long":
            case "Long": {
                String s = newValue.endsWith("L") || newValue.endsWith("l") ? newValue.substring(0, newValue.length() - 1) : newValue;
                LongValue unbox = vm.mirrorOf(Long.parseLong(s));
                return boxValue(vm, thread, "java.lang.Long", "(J)Ljava/lang/Long;", unbox);
            }
            case "float": {
                String s = newValue.endsWith("F") || newValue.endsWith("f") ? newValue.substring(0, newValue.length() - 1) : newValue;
                return vm.mirrorOf(Float.parseFloat(s));
            }
            case "java.lang.Float":
            case "Float": {
                String s = newValue.endsWith("F") || newValue.endsWith("f") ? newValue.substring(0, newValue.length() - 1) : newValue;
                Value unbox = vm.mirrorOf(Float.parseFloat(s));
                return boxValue(vm, thread, "java.lang.Float", "(F)Ljava/lang/Float;", unbox);
            }
            case "double": return vm.mirrorOf(Double.parseDouble(newValue));
            case "java.lang.Double":
            case "Double": {
                Value unbox = vm.mirrorOf(Double.parseDouble(newValue));
                return boxValue(vm, thread, "java.lang.Double", "(D)Ljava/lang/Double;", unbox);
            }
            case "java.lang.String":
                String s = newValue;
                // Example: "\"hi\"" becomes hi, and an unquoted hi is taken as it is.
                if (s.startsWith("\"") && s.endsWith("\"") && s.length() >= 2) {
                    s = s.substring(1, s.length() - 1);
                }
                return vm.mirrorOf(s);
            default:
                if (newValue.equals("null")) return null;
                // For Object, an int literal such as 7 is boxed as Integer, while a number beyond
                // int range such as 3000000000 is rejected by the exception below.
                if ("java.lang.Object".equals(typeName)) {
                    // Interpret literal strings if enclosed in quotes
                    if (newValue.startsWith("\"") && newValue.endsWith("\"") && newValue.length() >= 2) {
                        return vm.mirrorOf(newValue.substring(1, newValue.length() - 1));
                    }
                    // Interpret boolean literals
                    if ("true".equals(newValue) || "false".equals(newValue)) {
                        BooleanValue unboxBool = vm.mirrorOf(Boolean.parseBoolean(newValue));
                        return boxValue(vm, thread, "java.lang.Boolean", "(Z)Ljava/lang/Boolean;", unboxBool);
                    }
                    // Default to Integer mirror
                    try {
                        IntegerValue unboxInt = vm.mirrorOf(Integer.parseInt(newValue));
                        return boxValue(vm, thread, "java.lang.Integer", "(I)Ljava/lang/Integer;", unboxInt);
                    } catch (NumberFormatException ignored) {}
                }
                throw new IllegalArgumentException("Direct assignment to type " + typeName + " from string not supported");
        }
    }

    /**
     * Calls the static valueOf with exactly the given JVM signature in the borrowed thread,
     * single-threaded so other suspended threads stay put. This runs code in the target and
     * invalidates that thread's StackFrames, which LiveFrame proxies recover from. A class not
     * loaded in the target or without that method throws IllegalStateException; a failed
     * invocation throws a RuntimeException wrapping the cause.
     */
    private Value boxValue(VirtualMachine vm, ThreadReference thread, String className, String signature, Value unboxedVal) {
        if (thread == null) throw new IllegalStateException("Cannot box primitive value without a suspended thread");
        try {
            java.util.List<ReferenceType> classes = vm.classesByName(className);
            if (!classes.isEmpty() && classes.get(0) instanceof ClassType) {
                ClassType clazz = (ClassType) classes.get(0);
                for (Method m : clazz.methodsByName("valueOf")) {
                    if (m.isStatic() && (signature == null || signature.equals(m.signature()))) {
                        return clazz.invokeMethod(thread, m, java.util.Collections.singletonList(unboxedVal), ObjectReference.INVOKE_SINGLE_THREADED);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to box " + className + ": " + e.getMessage(), e);
        }
        throw new IllegalStateException("Class or valueOf method not found for " + className);
    }

    /**
     * Lists one entry per distinct source file name over all loaded classes, the first class seen
     * deciding its path, so files with the same name in different packages appear once. Classes
     * without a source-file attribute, or collected while being read, are skipped.
     */
    public List<Map<String, Object>> getLoadedSources() {
        List<Map<String, Object>> sources = new ArrayList<>();
        if (vm == null) return sources;
        Set<String> seenPaths = new HashSet<>();
        for (ReferenceType rt : vm.allClasses()) {
            try {
                String sourceName = rt.sourceName();
                if (seenPaths.add(sourceName)) {
                    Map<String, Object> src = new LinkedHashMap<>();
                    src.put("name", sourceName);
                    String loadedPath = null;
                    try {
                        // sourcePaths(null) asks for the default stratum; its first path goes
                        // through the same resolution as stack frames, and name-based resolution
                        // follows when JDI gives none.
                        java.util.List<String> paths = rt.sourcePaths(null);
                        if (paths != null && !paths.isEmpty()) {
                            loadedPath = resolveSourcePathString(paths.get(0), sourceName, rt.name());
                        }
                    } catch (Exception ignored) {}
                    if (loadedPath == null) {
                        loadedPath = resolveSourcePathString(null, sourceName, rt.name());
                    }
                    src.put("path", loadedPath != null ? loadedPath : sourceName);
                    sources.add(src);
                }
            } catch (AbsentInformationException ignored) {
            } catch (com.sun.jdi.ObjectCollectedException ignored) {}
        }
        return sources;
    }

    /**
     * Combines runtime modules with classpath entries, deduplicated by lower-cased id, and returns
     * the requested page plus the total. Runtime modules are reached by reflection on allModules()
     * and name(); any failure there leaves only the classpath entries.
     */
    public synchronized Map<String, Object> getModules(Integer startModule, Integer moduleCount) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> moduleList = new ArrayList<>();
        Set<String> seenIds = new HashSet<>();

        // 1. Add Java 9+ runtime modules reflectively
        try {
            if (vm != null) {
                java.lang.reflect.Method allModulesMethod = vm.getClass().getMethod("allModules");
                Object result0 = allModulesMethod.invoke(vm);
                if (result0 instanceof List) {
                    for (Object mirror : (List<?>) result0) {
                        try {
                            java.lang.reflect.Method nameMethod = mirror.getClass().getMethod("name");
                            String modName = (String) nameMethod.invoke(mirror);
                            if (modName != null && !modName.isEmpty()) {
                                String idKey = modName.toLowerCase();
                                if (seenIds.add(idKey)) {
                                    Map<String, Object> modMap = new LinkedHashMap<>();
                                    modMap.put("id", modName);
                                    modMap.put("name", modName);
                                    // A module counts as user code unless its name starts with
                                    // java. or jdk.
                                    modMap.put("isUserCode", !modName.startsWith("java.") && !modName.startsWith("jdk."));
                                    moduleList.add(modMap);
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {
            // Module mirrors are not available
        }

        // 2. Add classpath entries as user/library modules
        List<String> fullCp = new ArrayList<>();
        if (currentClasspath != null) {
            fullCp.addAll(currentClasspath);
        }
        // The adapter process's own java.class.path is appended, so its entries are listed next to
        // the target's launch classpath.
        String javaCp = System.getProperty("java.class.path");
        if (javaCp != null) {
            for (String path : javaCp.split(File.pathSeparator)) {
                if (!fullCp.contains(path)) {
                    fullCp.add(path);
                }
            }
        }

        for (String cp : fullCp) {
            if (cp != null && !cp.trim().isEmpty()) {
                File f = new File(cp.trim());
                String absolutePath = f.getAbsolutePath().replace('\\', '/');
                String idKey = absolutePath.toLowerCase();
                if (seenIds.add(idKey)) {
                    Map<String, Object> modMap = new LinkedHashMap<>();
                    String name = f.getName();
                    modMap.put("id", absolutePath);
                    modMap.put("name", name.isEmpty() ? absolutePath : name);
                    modMap.put("path", absolutePath);
                    // Entries under the workspace root, compared ignoring case, are user code;
                    // without a workspace root none are.
                    boolean isUserCode = workspaceRoot != null && absolutePath.toLowerCase().startsWith(workspaceRoot.toLowerCase());
                    modMap.put("isUserCode", isUserCode);
                    moduleList.add(modMap);
                }
            }
        }

        // 3. Pagination
        int totalModules = moduleList.size();
        int startIdx = startModule != null && startModule >= 0 ? startModule : 0;
        // Example: 30 modules with start 25 and count 10 return entries 25 to 29; a missing count
        // returns everything from start on, and a start past the end gives an empty page.
        int reqCount = moduleCount != null && moduleCount > 0 ? moduleCount : totalModules;
        int endIdx = Math.min(startIdx + reqCount, totalModules);

        List<Map<String, Object>> pagedModules = startIdx < totalModules ? moduleList.subList(startIdx, endIdx) : Collections.emptyList();
        result.put("modules", pagedModules);
        result.put("totalModules", totalModules);
        return result;
    }

    /**
     * Offers completions for the text before the cursor, with column 1-based and clamped into the
     * text. With a dot, the part before the last dot is resolved to a type, first by evaluating it
     * in the frame and then as a class name, and that type's fields and methods starting with the
     * typed part are offered; without a dot, locals, fields and methods of this, and a few
     * keywords. Matching ignores case, methods appear once per name with "()" appended, and
     * constructors and static initializers are left out.
     */
    public List<Map<String, Object>> getCompletions(long frameId, String text, int column) {
        List<Map<String, Object>> completions = new ArrayList<>();
        if (vm == null) return completions;

        if (text == null) text = "";
        // Example: text "this.na" with column 8 gives cursor index 7, prefix "this" and partial
        // "na".
        int cursorIdx = Math.min(text.length(), Math.max(0, column - 1));
        String textUpToCursor = text.substring(0, cursorIdx);

        int dotIdx = textUpToCursor.lastIndexOf('.');
        if (dotIdx >= 0) {
            // Case: expression.field or prefix.partial_field
            String prefix = textUpToCursor.substring(0, dotIdx).trim();
            String partial = textUpToCursor.substring(dotIdx + 1).trim().toLowerCase();

            ReferenceType targetType = null;
            StackFrame frame = frameRegistry.get(frameId);
            if (frame != null && !prefix.isEmpty()) {
                // Try Evaluation path to resolve prefix expression (e.g. this, local variable, or chained field)
                try {
                    // The prefix is evaluated in the frame, so a local or a chained field resolves
                    // to its runtime type; a null or primitive result leaves the type unresolved.
                    Value val = EvaluationEngine.evaluate(vm, frame, prefix, currentClasspath, 1000);
                    if (val instanceof ObjectReference) {
                        targetType = ((ObjectReference) val).referenceType();
                    }
                } catch (Exception ignored) {}
            }

            // Try type name resolution if evaluation failed
            if (targetType == null && !prefix.isEmpty()) {
                // If evaluation gave no object, the prefix is tried as a class name through
                // EvaluationEngine.resolveClass.
                ReferenceType rt = EvaluationEngine.resolveClass(vm, prefix);
                if (rt != null) {
                    targetType = rt;
                }
            }

            if (targetType != null) {
                try {
                    // Suggest fields
                    for (Field f : targetType.allFields()) {
                        if (f.name().toLowerCase().startsWith(partial)) {
                            Map<String, Object> cm = new LinkedHashMap<>();
                            cm.put("label", f.name());
                            cm.put("type", "field");
                            completions.add(cm);
                        }
                    }
                    // Suggest methods
                    Set<String> seenMethods = new HashSet<>();
                    for (Method m : targetType.allMethods()) {
                        if (m.name().toLowerCase().startsWith(partial) && !m.isConstructor() && !m.isStaticInitializer()) {
                            if (seenMethods.add(m.name())) {
                                Map<String, Object> cm = new LinkedHashMap<>();
                                cm.put("label", m.name() + "()");
                                cm.put("type", "method");
                                completions.add(cm);
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
        } else {
            // Case: standalone identifier
            String partial = textUpToCursor.trim().toLowerCase();
            // Without a frame only keywords are offered.
            StackFrame frame = frameRegistry.get(frameId);
            if (frame != null) {
                try {
                    // Local variables
                    for (LocalVariable v : frame.visibleVariables()) {
                        if (v.name().toLowerCase().startsWith(partial)) {
                            Map<String, Object> cm = new LinkedHashMap<>();
                            cm.put("label", v.name());
                            cm.put("type", "variable");
                            completions.add(cm);
                        }
                    }
                    // Frame 'this'
                    ObjectReference thisObj = frame.thisObject();
                    if (thisObj != null) {
                        for (Field f : thisObj.referenceType().allFields()) {
                            if (f.name().toLowerCase().startsWith(partial)) {
                                Map<String, Object> cm = new LinkedHashMap<>();
                                cm.put("label", f.name());
                                cm.put("type", "field");
                                completions.add(cm);
                            }
                        }
                        Set<String> seenMethods = new HashSet<>();
                        for (Method m : thisObj.referenceType().allMethods()) {
                            if (m.name().toLowerCase().startsWith(partial) && !m.isConstructor() && !m.isStaticInitializer()) {
                                if (seenMethods.add(m.name())) {
                                    Map<String, Object> cm = new LinkedHashMap<>();
                                    cm.put("label", m.name() + "()");
                                    cm.put("type", "method");
                                    completions.add(cm);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
            // Keywords
            String[] keywords = {"this", "null", "true", "false", "new", "instanceof"};
            // Keywords are offered even when no frame is known; an empty partial offers all six.
            for (String kw : keywords) {
                if (kw.startsWith(partial)) {
                    Map<String, Object> cm = new LinkedHashMap<>();
                    cm.put("label", kw);
                    cm.put("type", "keyword");
                    completions.add(cm);
                }
            }
        }

        return completions;
    }

    /**
     * Maps the target's version string to a compiler release number. Example: "1.8.0_392" gives
     * "8", "17.0.8" gives "17", "21-ea" gives "21" and a bare "21" stays "21"; a leading part that
     * is not an integer gives null.
     */
    private String detectVmTargetVersion() {
        if (vm == null) return null;
        try {
            String vmVersion = vm.version();
            if (vmVersion == null || vmVersion.isEmpty()) return null;
            if (vmVersion.startsWith("1.8")) return "8";
            if (vmVersion.startsWith("1.7")) return "7";
            // For standard Java versions (e.g. 21.0.2, 17.0.8, 11.0.15),
            // the major release is the major version number component.
            int dot = vmVersion.indexOf('.');
            if (dot > 0) {
                String major = vmVersion.substring(0, dot);
                Integer.parseInt(major); // validate
                return major;
            } else {
                // handle non-dotted version or a dash suffix e.g. "21-ea"
                int dashSuffix = vmVersion.indexOf('-');
                String major = dashSuffix > 0 ? vmVersion.substring(0, dashSuffix) : vmVersion;
                Integer.parseInt(major); // validate
                return major;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Produces a dataId of the form ClassName#field for a variable the front end wants to watch,
     * looking in an object scope, a Static scope, the frame's this, and finally at the name itself
     * as Class#field or Class.field. The id names only the class, and setDataBreakpoints adds no
     * instance filter, so a watch set from one object's field fires for that field on every
     * instance. Without connection or name, or when no field is found, dataId is null with a
     * description.
     */
    public synchronized Map<String, Object> getDataBreakpointInfo(Number variablesReference, String name, Number frameId) {
        Map<String, Object> res = new LinkedHashMap<>();
        if (vm == null || name == null || name.trim().isEmpty()) {
            res.put("dataId", null);
            res.put("description", "Debugger not running or invalid variable name");
            return res;
        }

        String varName = name.trim();
        long varRef = variablesReference != null ? variablesReference.longValue() : 0;
        long fId = frameId != null ? frameId.longValue() : 0;

        // 1. Check if this is a field of an ObjectReference scope
        if (varRef > 0) {
            ObjectReference obj = objectRegistry.get(varRef);
            if (obj != null) {
                Field f = obj.referenceType().fieldByName(varName);
                if (f != null) {
                    String dataId = obj.referenceType().name() + "#" + varName;
                    res.put("dataId", dataId);
                    res.put("description", "Field '" + varName + "' of " + obj.referenceType().name());
                    res.put("accessTypes", java.util.Arrays.asList("read", "write", "readWrite"));
                    res.put("canPersist", true);
                    return res;
                }
            }
            // Check static scope
            ReferenceType staticType = staticScopeRegistry.get(varRef);
            if (staticType != null) {
                Field f = staticType.fieldByName(varName);
                if (f != null) {
                    String dataId = staticType.name() + "#" + varName;
                    res.put("dataId", dataId);
                    res.put("description", "Static field '" + varName + "' of " + staticType.name());
                    res.put("accessTypes", java.util.Arrays.asList("read", "write", "readWrite"));
                    res.put("canPersist", true);
                    return res;
                }
            }
        }

        // 2. Check if this is a field of frameId 'this' scope
        if (fId > 0) {
            StackFrame frame = frameRegistry.get(fId);
            if (frame != null && frame.thisObject() != null) {
                ObjectReference thisObj = frame.thisObject();
                Field f = thisObj.referenceType().fieldByName(varName);
                if (f != null) {
                    String dataId = thisObj.referenceType().name() + "#" + varName;
                    res.put("dataId", dataId);
                    res.put("description", "Field '" + varName + "' of " + thisObj.referenceType().name());
                    res.put("accessTypes", java.util.Arrays.asList("read", "write", "readWrite"));
                    res.put("canPersist", true);
                    return res;
                }
            }
        }

        // 3. Check if this is an explicitly parsed static dataId
        int sep = varName.lastIndexOf('#');
        // The last '#' is preferred, else the last dot. Example: com.app.Main.count gives class
        // com.app.Main and field count, returned as com.app.Main#count.
        if (sep < 0) sep = varName.lastIndexOf('.');
        if (sep > 0) {
            String clsName = varName.substring(0, sep);
            String fieldName = varName.substring(sep + 1);
            java.util.List<ReferenceType> classes = vm.classesByName(clsName);
            if (!classes.isEmpty()) {
                ReferenceType rt = classes.get(0);
                Field f = rt.fieldByName(fieldName);
                if (f != null) {
                    res.put("dataId", clsName + "#" + fieldName);
                    res.put("description", "Field '" + fieldName + "' of " + clsName);
                    res.put("accessTypes", java.util.Arrays.asList("read", "write", "readWrite"));
                    res.put("canPersist", true);
                    return res;
                }
            }
        }

        res.put("dataId", null);
        res.put("description", "Data breakpoints are only supported on object and class fields");
        return res;
    }

    /**
     * Replaces all data breakpoints; old requests and specs are removed first, even when not
     * connected. Each entry needs a dataId containing '#', split at the first '#' into class and
     * field, and the access type defaults to write. A field found in a loaded class gets a spec,
     * requests where the VM supports them and a verified response; a field not found gets an
     * unverified response, and entries without a usable dataId get no response at all.
     */
    public synchronized List<Map<String, Object>> setDataBreakpoints(List<Map<String, Object>> dataBreakpoints) {
        List<Map<String, Object>> results = new ArrayList<>();
        // Remove existing watchpoint requests
        for (com.sun.jdi.request.EventRequest req : activeWatchpointRequests) {
            try { if (vm != null) vm.eventRequestManager().deleteEventRequest(req); } catch (Exception ignored) {}
        }
        activeWatchpointRequests.clear();
        watchpointSpecs.clear();

        if (dataBreakpoints == null || dataBreakpoints.isEmpty() || vm == null) return results;

        for (Map<String, Object> bp : dataBreakpoints) {
            String dataId = (String) bp.get("dataId");
            if (dataId == null || !dataId.contains("#")) continue;

            String accessType = (String) bp.getOrDefault("accessType", "write");
            String condition = (String) bp.get("condition");
            String hitCondition = (String) bp.get("hitCondition");

            // Resolve Field from dataId format "ClassName#FieldName"
            String[] parts = dataId.split("#", 2);
            String clsName = parts[0];
            String fieldName = parts[1];

            Field targetField = null;
            // The first loaded class of that name that has the field wins.
            for (ReferenceType rt : vm.classesByName(clsName)) {
                targetField = rt.fieldByName(fieldName);
                if (targetField != null) break;
            }

            if (targetField != null) {
                WatchpointSpec spec = new WatchpointSpec(dataId, targetField, accessType, condition, hitCondition);
                watchpointSpecs.add(spec);

                try {
                    // readWrite creates both request kinds; a VM lacking a capability gets no
                    // request of that kind, while the response still reads verified.
                    if ("read".equals(accessType) || "readWrite".equals(accessType)) {
                        if (vm.canWatchFieldAccess()) {
                            com.sun.jdi.request.AccessWatchpointRequest awr = vm.eventRequestManager().createAccessWatchpointRequest(targetField);
                            awr.setSuspendPolicy(EventRequest.SUSPEND_ALL);
                            awr.enable();
                            activeWatchpointRequests.add(awr);
                        }
                    }
                    if ("write".equals(accessType) || "readWrite".equals(accessType)) {
                        if (vm.canWatchFieldModification()) {
                            com.sun.jdi.request.ModificationWatchpointRequest mwr = vm.eventRequestManager().createModificationWatchpointRequest(targetField);
                            mwr.setSuspendPolicy(EventRequest.SUSPEND_ALL);
                            mwr.enable();
                            activeWatchpointRequests.add(mwr);
                        }
                    }
                } catch (Exception e) {
                    callback.onOutput("stderr", "Failed to set watchpoint for " + dataId + ": " + e.getMessage() + "\n");
                }

                Map<String, Object> resp = new LinkedHashMap<>();
                resp.put("id", spec.id);
                resp.put("verified", true);
                results.add(resp);
            } else {
                Map<String, Object> resp = new LinkedHashMap<>();
                resp.put("verified", false);
                resp.put("message", "Field not found: " + dataId);
                results.add(resp);
            }
        }
        return results;
    }

    /**
     * Replaces all function breakpoints. Class.method names restrict by class; a bare method name
     * is global. If any global one exists, a single unfiltered method-entry request serves all
     * specs; otherwise each distinct class name gets a request filtered by "*" plus the name.
     * Example: Main.run gives class Main and filter *Main, which also admits com.app.DomainMain,
     * and matches() then rejects that class because it needs Main or a name ending in .Main. Blank
     * names are skipped without a response.
     */
    public synchronized List<Map<String, Object>> setFunctionBreakpoints(List<Map<String, Object>> functionBreakpoints) {
        List<Map<String, Object>> results = new ArrayList<>();
        // Remove existing function breakpoint method entry requests
        for (com.sun.jdi.request.MethodEntryRequest req : activeFunctionBreakpointRequests) {
            try { if (vm != null) vm.eventRequestManager().deleteEventRequest(req); } catch (Exception ignored) {}
        }
        activeFunctionBreakpointRequests.clear();
        functionBreakpointSpecs.clear();

        if (functionBreakpoints == null || functionBreakpoints.isEmpty() || vm == null) return results;

        boolean hasGlobal = false;
        Set<String> targetClasses = new HashSet<>();

        for (Map<String, Object> fb : functionBreakpoints) {
            String name = (String) fb.get("name");
            if (name == null || name.trim().isEmpty()) continue;
            String condition = (String) fb.get("condition");
            String hitCondition = (String) fb.get("hitCondition");

            FunctionBreakpointSpec spec = new FunctionBreakpointSpec(name, condition, hitCondition);
            functionBreakpointSpecs.add(spec);

            if (spec.className == null) {
                hasGlobal = true;
            } else {
                targetClasses.add(spec.className);
            }

            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("id", spec.id);
            resp.put("verified", true);
            results.add(resp);
        }

        // Add vm method entry filters
        try {
            if (hasGlobal) {
                com.sun.jdi.request.MethodEntryRequest req = vm.eventRequestManager().createMethodEntryRequest();
                req.setSuspendPolicy(EventRequest.SUSPEND_ALL);
                req.enable();
                activeFunctionBreakpointRequests.add(req);
            } else {
                for (String clsName : targetClasses) {
                    com.sun.jdi.request.MethodEntryRequest req = vm.eventRequestManager().createMethodEntryRequest();
                    // addClassFilter takes a class name, optionally with a leading or trailing
                    // '*'. The leading '*' lets "Main" reach com.a.Main, as matches() allows.
                    req.addClassFilter("*" + clsName);
                    req.setSuspendPolicy(EventRequest.SUSPEND_ALL);
                    req.enable();
                    activeFunctionBreakpointRequests.add(req);
                }
            }
        } catch (Exception e) {
            callback.onOutput("stderr", "Failed to create function breakpoint request: " + e.getMessage() + "\n");
        }
        return results;
    }

    /**
     * JDI invalidates every StackFrame of a thread whenever the thread runs, an invokeMethod or
     * newInstance of an evaluation included. The frames handed out through of() therefore call the
     * JDI frame held and, once that one is invalid, the thread's frame at the same depth, got
     * again, so a frame id and one evaluation outlast the calls made into the target.
     */
    private static final class LiveFrame implements java.lang.reflect.InvocationHandler {
        private final ThreadReference thread;
        private final int depth;
        /**
         * The current JDI frame at this depth; frame() replaces it once JDI reports it invalid.
         */
        private StackFrame held;

        /**
         * The frame is fetched at once, so of() fails with IncompatibleThreadStateException when
         * the thread is not suspended.
         */
        private LiveFrame(ThreadReference thread, int depth) throws IncompatibleThreadStateException {
            this.thread = thread;
            this.depth = depth;
            this.held = thread.frame(depth);
        }

        /**
         * The proxy implements only StackFrame; restartFrame unwraps it with
         * Proxy.getInvocationHandler, which works because every frameRegistry value is created
         * here.
         */
        static StackFrame of(ThreadReference thread, int depth) throws IncompatibleThreadStateException {
            return (StackFrame) java.lang.reflect.Proxy.newProxyInstance(StackFrame.class.getClassLoader(),
                new Class<?>[] {StackFrame.class}, new LiveFrame(thread, depth));
        }

        /**
         * thread() serves as a cheap validity probe, since JDI throws InvalidStackFrameException
         * for a frame invalidated by the thread running. The replacement is the frame at the same
         * depth, which is the same method only while the stack keeps its shape.
         */
        StackFrame frame() throws IncompatibleThreadStateException {
            try {
                held.thread();
            } catch (InvalidStackFrameException e) {
                held = thread.frame(depth);
            }
            return held;
        }

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
            try {
                // Every StackFrame call, equals, hashCode and toString included, is forwarded to
                // the current frame.
                return method.invoke(frame(), args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                // Rethrowing the cause lets callers catch JDI exceptions such as
                // AbsentInformationException directly rather than a reflection wrapper.
                throw e.getCause();
            }
        }
    }

    /**
     * ids come from a static counter shared by all sessions in the adapter's JVM, starting at 1
     * and never reset.
     */
    public static class FunctionBreakpointSpec {
        private static final AtomicInteger ID_GEN = new AtomicInteger(1);
        public final int id;
        public final String rawName;
        public final String className;
        public final String methodName;
        public final String condition;
        public final String hitCondition;
        /**
         * Updated by the event loop on each matching method entry; a spec newly created by
         * setFunctionBreakpoints starts at 0.
         */
        public int currentHits;

        public FunctionBreakpointSpec(String name, String condition, String hitCondition) {
            this.id = ID_GEN.getAndIncrement();
            this.rawName = name != null ? name.trim() : "";
            this.condition = condition != null && !condition.trim().isEmpty() ? condition.trim() : null;
            this.hitCondition = hitCondition != null && !hitCondition.trim().isEmpty() ? hitCondition.trim() : null;
            this.currentHits = 0;

            // The name is split at its last dot. Example: com.app.Main.run gives class
            // com.app.Main and method run; run alone, or .run with its dot at index 0, gives no
            // class and the whole text as method name.
            int dotIdx = this.rawName.lastIndexOf('.');
            if (dotIdx > 0) {
                this.className = this.rawName.substring(0, dotIdx);
                this.methodName = this.rawName.substring(dotIdx + 1);
            } else {
                this.className = null;
                this.methodName = this.rawName;
            }
        }

        public boolean matches(String actualClassName, String actualMethodName) {
            if (!this.methodName.equals(actualMethodName)) return false;
            if (this.className == null) return true;
            // The class matches exactly or as a dotted suffix: Main matches com.app.Main but not
            // com.app.DomainMain, and Outer$Inner matches com.app.Outer$Inner.
            return this.className.equals(actualClassName) || actualClassName.endsWith("." + this.className);
        }

        public boolean hasCondition() {
            return condition != null;
        }

        public boolean hasHitCondition() {
            return hitCondition != null;
        }
    }

    /**
     * One data breakpoint; field is the resolved JDI Field, compared with equals() against each
     * watch event's field, and its id counter is separate from FunctionBreakpointSpec's.
     */
    public static class WatchpointSpec {
        private static final AtomicInteger ID_GEN = new AtomicInteger(1);
        public final int id;
        public final String dataId;
        public final Field field;
        public final String accessType;
        public final String condition;
        public final String hitCondition;
        public int currentHits;

        public WatchpointSpec(String dataId, Field field, String accessType, String condition, String hitCondition) {
            this.id = ID_GEN.getAndIncrement();
            this.dataId = dataId;
            this.field = field;
            // A null access type becomes write, as in setDataBreakpoints; blank condition and hit
            // condition become null.
            this.accessType = accessType != null ? accessType : "write";
            this.condition = condition != null && !condition.trim().isEmpty() ? condition.trim() : null;
            this.hitCondition = hitCondition != null && !hitCondition.trim().isEmpty() ? hitCondition.trim() : null;
            this.currentHits = 0;
        }

        public boolean hasCondition() {
            return condition != null;
        }

        public boolean hasHitCondition() {
            return hitCondition != null;
        }
    }

    /**
     * Produces the key of the breakpoint maps; lower-casing makes source paths case-insensitive,
     * so two paths differing only in case share one key, and null gives the empty string.
     */
    private String normalizeSourcePath(String sourcePath) {
        if (sourcePath == null) return "";
        return sourcePath.replace('\\', '/').toLowerCase();
    }
}

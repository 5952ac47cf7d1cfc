/*
 * Runs whole debug sessions against demo.App: launching it with arguments, attaching to a JVM
 * started separately with a JDWP agent and then detaching, and terminating a running target before
 * disconnecting. Each test checks the target's output or exit and, where the session ends, that
 * the adapter process exits too.
 */
package com.zalnotia.dap;

import static com.zalnotia.dap.DapClient.TARGET_CLASSES;
import static com.zalnotia.dap.DapClient.line;
import static com.zalnotia.dap.DapClient.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class SessionTest {

    @Test
    void launchRunsTheProgramWithItsArguments() throws Exception {
        try (DapClient client = new DapClient()) {
            client.initialize();
            // The second argument contains a space and must reach main as one argument, printed
            // after the bar.
            client.launch("one", "two words");
            assertEquals("started", client.event("thread").get("reason"));
            client.event("terminated");
            String output = client.output();
            assertTrue(output.contains("args one|two words\n"), output);
            // With no breakpoints the run ends normally: the loop totals 55 and r is compute(1) =
            // 12.
            assertTrue(output.contains("total 55 name demo item b r 12\n"), output);
            // App writes its pid to standard error, so the output is expected to include that
            // stream.
            assertTrue(output.contains("pid "), output);
        }
    }

    @Test
    void attachStopsInTheRunningJvmAndDetachLeavesItRunning() throws Exception {
        int port;
        // Binding to port 0 yields a free port; closing the socket leaves it for the target to
        // listen on.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // suspend=y holds the target before main until a debugger attaches, so the breakpoint set
        // before attach is still reached.
        Process target = new ProcessBuilder(java, "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=localhost:" + port,
            "-cp", TARGET_CLASSES, "demo.App").redirectErrorStream(true).start();
        try (DapClient client = new DapClient()) {
            client.initialize();
            client.setBreakpoints(map("line", line("print")));
            BufferedReader targetOutput = new BufferedReader(new InputStreamReader(target.getInputStream()));
            // The JDWP agent's listening line shows the port is open before attach is sent.
            assertTrue(targetOutput.readLine().startsWith("Listening for transport dt_socket"));
            client.body("attach", "host", "localhost", "port", port);
            client.stopped("breakpoint", line("print"));
            // terminateDebuggee false resumes the target instead of killing it, so it finishes
            // main and exits with status 0.
            client.body("disconnect", "terminateDebuggee", false);
            assertTrue(target.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, target.exitValue());
            String rest = targetOutput.lines().collect(Collectors.joining("\n"));
            assertTrue(rest.contains("total 55") && rest.contains("end"), rest);
            assertTrue(client.adapter.waitFor(10, TimeUnit.SECONDS));
        } finally {
            // Kills the target if an assertion failed before it exited.
            target.destroyForcibly();
        }
    }

    @Test
    void terminateEndsTheTargetAndDisconnectEndsTheAdapter() throws Exception {
        try (DapClient client = new DapClient()) {
            client.initialize();
            // spin keeps main looping for about 20 seconds, so the target is still alive when
            // terminate is sent; the caught line shows main is past the catch block.
            client.launch("spin");
            client.awaitOutput("caught");
            // The pid comes from the line App writes at start-up.
            Matcher pid = Pattern.compile("pid (\\d+)").matcher(client.output());
            assertTrue(pid.find());
            ProcessHandle target = ProcessHandle.of(Long.parseLong(pid.group(1))).orElseThrow();
            client.body("terminate");
            target.onExit().get(30, TimeUnit.SECONDS);
            assertFalse(target.isAlive());
            // Once the target is gone, no threads are reported.
            assertEquals(List.of(), client.body("threads").get("threads"));
            client.body("disconnect");
            assertTrue(client.adapter.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, client.adapter.exitValue());
        }
    }
}

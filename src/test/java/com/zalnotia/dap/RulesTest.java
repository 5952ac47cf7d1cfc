/*
 * Checks three helpers without a debug session: how BreakpointSpec normalises its text fields, how
 * ExceptionFilterSpec decides whether an exception class name matches, and what
 * CompilerEngine.compileSource returns or throws for Java source text.
 */
package com.zalnotia.dap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void breakpointSpecTrimsValuesAndTreatsBlankAsAbsent() {
        // Each text field is trimmed, tabs included, before it is stored.
        BreakpointSpec padded = new BreakpointSpec(12, Integer.valueOf(4), "  x > 1 ", " %2 ", "\ttotal is {total} ");
        assertEquals("x > 1", padded.condition);
        assertEquals("%2", padded.hitCondition);
        assertEquals("total is {total}", padded.logMessage);
        assertTrue(padded.hasCondition() && padded.hasHitCondition() && padded.hasLogMessage());

        // Whitespace-only, empty and null all leave a field absent, so every has method reports
        // false.
        BreakpointSpec blank = new BreakpointSpec(12, "   ", "", null);
        assertNull(blank.condition);
        assertFalse(blank.hasCondition() || blank.hasHitCondition() || blank.hasLogMessage());
        // Each spec gets its own id, even for the same line.
        assertTrue(blank.id != padded.id);
    }

    @Test
    void exceptionFilterMatchesByPatternConditionOrNeither() {
        // The third argument is a wildcard pattern matched against the full name or, as IO* shows,
        // against the simple name.
        ExceptionFilterSpec pattern = new ExceptionFilterSpec("caught", null, "java.io.*Exception");
        assertTrue(pattern.matchesException("java.io.IOException"));
        assertFalse(pattern.matchesException("java.lang.IllegalStateException"));
        assertTrue(new ExceptionFilterSpec("caught", null, "IO*").matchesException("java.io.IOException"));

        // A trimmed plain class name matches either the simple or the fully qualified name, and a
        // trailing star matches any suffix.
        ExceptionFilterSpec exact = new ExceptionFilterSpec("caught", " IllegalStateException ");
        assertTrue(exact.matchesException("java.lang.IllegalStateException"));
        assertFalse(exact.matchesException("java.lang.IllegalArgumentException"));
        assertTrue(new ExceptionFilterSpec("caught", "java.lang.IllegalStateException").matchesException("java.lang.IllegalStateException"));
        assertTrue(new ExceptionFilterSpec("caught", "Illegal*").matchesException("java.lang.IllegalArgumentException"));

        // A dollar sign in the pattern matches a nested class name literally.
        assertTrue(new ExceptionFilterSpec("caught", null, "demo.App$*").matchesException("demo.App$Failure"));
        // A condition that is an expression rather than a class name is expected not to match.
        assertFalse(new ExceptionFilterSpec("caught", "word.endsWith(\")\")").matchesException("java.lang.IllegalStateException"));

        // With both left blank, any non-null name matches and a null name does not.
        ExceptionFilterSpec neither = new ExceptionFilterSpec("uncaught", "  ", " ");
        assertTrue(neither.matchesException("any.Thing"));
        assertFalse(neither.matchesException(null));
    }

    @Test
    void compileSourceGivesEveryClassItsBytesAndFailuresTheirDiagnostics() throws Exception {
        String source = "package pkg;\npublic class Outer {\n    static class Inner {}\n    Runnable r = new Runnable() { public void run() {} };\n}\n";
        // Results are keyed by binary class name, so the nested class and the anonymous Runnable
        // appear as Outer$Inner and Outer$1.
        Map<String, byte[]> classes = CompilerEngine.compileSource("pkg/Outer.java", source, List.of(), "17");
        assertEquals(Set.of("pkg.Outer", "pkg.Outer$Inner", "pkg.Outer$1"), classes.keySet());
        for (byte[] bytes : classes.values()) {
            // Every entry must start with the four magic bytes that begin a class file.
            assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE}, Arrays.copyOf(bytes, 4));
        }

        // The three-argument form with a null file name still compiles; an unresolved name makes
        // it throw with the diagnostic in its message.
        Exception failure = assertThrows(Exception.class,
            () -> CompilerEngine.compileSource(null, "public class Evaluator { int x = missing; }", null));
        assertTrue(failure.getMessage().startsWith("Compilation failed:"), failure.getMessage());
        assertTrue(failure.getMessage().contains("missing"), failure.getMessage());
    }
}

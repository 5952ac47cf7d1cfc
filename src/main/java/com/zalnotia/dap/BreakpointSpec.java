/*
 * Holds one source breakpoint: its line, an optional column, and an optional condition, hit
 * condition and log message, each normalized so that a blank value reads the same as an absent
 * one. All four constructors lead into the full one. The two without an id take the next number
 * from a static counter shared by every instance; the two with an id use the caller's value as
 * given. The has-methods only test for null, which the constructor makes mean "absent or blank".
 */
package com.zalnotia.dap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Specification for a DAP source breakpoint, with an optional condition, hit condition and log message.
 *
 * Optional values that are null or blank are stored as null; all others are stored trimmed.
 */
public final class BreakpointSpec {

    /** Monotonically incrementing ID generator; shared across all threads. */
    private static final AtomicInteger ID_GEN = new AtomicInteger(1);

    /**
     * Set once at construction, either from the shared counter (first value 1) or from the caller;
     * nothing here checks whether a supplied id clashes with a generated one.
     */
    public final int    id;

    /**
     * Stored exactly as given, with no range check.
     */
    public final int    line;
    public final Integer column;  // null = not specified

    /** Condition expression. Null = no condition. */
    public final String condition;

    /** Hit count condition. Null = no hit condition. */
    public final String hitCondition;

    /** Logpoint message. Null = no log message. */
    public final String logMessage;

    /** Mutable hit counter; starts at zero. */
    public int          currentHits;

    /**
     * Draws a fresh id from the shared counter and leaves the column null.
     */
    public BreakpointSpec(
        final int    line,
        final String condition,
        final String hitCondition,
        final String logMessage
    ) {
        // getAndIncrement returns the value before incrementing, so the first generated spec gets
        // 1 and the next gets 2, even across threads and without locking.
        this( ID_GEN.getAndIncrement(), line, (Integer)null, condition, hitCondition, logMessage );
    }

    public BreakpointSpec(
        final int    line,
        final Integer column,
        final String condition,
        final String hitCondition,
        final String logMessage
    ) {
        // Same as the line-only form, but keeps the caller's column, which may itself be null.
        this( ID_GEN.getAndIncrement(), line, column, condition, hitCondition, logMessage );
    }

    /**
     * The caller supplies the id, so the shared counter is not advanced.
     */
    public BreakpointSpec(
        final int    id,
        final int    line,
        final String condition,
        final String hitCondition,
        final String logMessage
    ) {
        this( id, line, (Integer)null, condition, hitCondition, logMessage );
    }

    public BreakpointSpec(
        final int     id,
        final int     line,
        final Integer column,
        final String  condition,
        final String  hitCondition,
        final String  logMessage
    ) {
        this.id           = id;
        this.line         = line;
        this.column       = column;
        // Trimming before the emptiness test means "  x > 1 " is stored as "x > 1" and "   " is
        // stored as null, so hasCondition is false for whitespace-only input.
        this.condition    = (condition != null && !condition.trim().isEmpty()) ? condition.trim() : null;
        this.hitCondition = (hitCondition != null && !hitCondition.trim().isEmpty()) ? hitCondition.trim() : null;
        this.logMessage   = (logMessage != null && !logMessage.trim().isEmpty()) ? logMessage.trim() : null;
        // Every spec starts uncounted; nothing in this class ever changes the count afterwards.
        this.currentHits  = 0;
    }


    /** Returns true if a condition expression has been set. */
    public boolean hasCondition() { return condition != null; }

    /** Returns true if a hit count condition has been set. */
    public boolean hasHitCondition() { return hitCondition != null; }

    /** Returns true if a logpoint message has been set. */
    public boolean hasLogMessage() { return logMessage != null; }
}

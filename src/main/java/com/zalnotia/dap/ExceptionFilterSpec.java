/*
 * Decides whether an exception class name is selected by a filter. The pattern is tried first as a
 * wildcard against the full and simple class names. Then the condition is tried as an exact name
 * or a wildcard. The first success returns true, and having neither set matches every non-null
 * name. filterId is stored and printed but never used in matching.
 */
package com.zalnotia.dap;

import java.util.regex.Pattern;

/**
 * Exception filter specification: a filter ID with an optional condition and an optional
 * wildcard pattern used to match exception class names.
 */
public final class ExceptionFilterSpec {

    public final String filterId;      // The exception name or filter ID from DAP
    public final String condition;     // Optional condition/expression
    public final String pattern;       // Optional pattern for exception matching

    public ExceptionFilterSpec( final String filterId, final String condition ) {
        this( filterId, condition, null );
    }

    public ExceptionFilterSpec( final String filterId, final String condition, final String pattern ) {
        // A null id becomes the empty string, so filterId is never null. Unlike the optional
        // fields, a blank id is kept as-is.
        this.filterId   = (filterId != null) ? filterId.trim() : "";
        this.condition  = (condition != null && !condition.trim().isEmpty()) ? condition.trim() : null;
        this.pattern    = (pattern != null && !pattern.trim().isEmpty()) ? pattern.trim() : null;
    }

    public boolean hasCondition() { return (condition != null); }
    public boolean hasPattern()   { return (pattern != null); }

    /**
     * Check if a given exception matches this filter.
     * Matches exception name against:
     * 1. Pattern (if provided)
     * 2. Condition (if provided)
     * 3. If neither provided, every non-null exception name matches
     */
    public boolean matchesException( final String exceptionName ) {
        if( exceptionName == null ) return false;

        // If no pattern or condition, everything matches
        if( pattern == null && condition == null ) {
            return true;
        }

        // Check pattern match if provided
        if( pattern != null ) {
            // Only "*" is translated; every other character, "." and "$" among them, stands for
            // itself. For example, "java.io.*Exception" matches "java.io.IOException".
            String regexPattern = Pattern.quote( pattern ).replace( "*", "\\E.*\\Q" );
            // String.matches must match the whole string, so "IO*" fails against
            // "java.io.IOException" but then succeeds against the simple name "IOException".
            if( exceptionName.matches( regexPattern ) ) {
                return true;
            }
            // Also try matching just the class name (not package)
            String simpleName = exceptionName.substring(exceptionName.lastIndexOf('.') + 1);
            if( simpleName.matches( regexPattern ) ) {
                return true;
            }
        }

        // Check condition if provided (exact string match against FQCN or simple name)
        if( condition != null ) {
            // The constructor already trimmed the condition, so this trim changes nothing.
            String condNorm = condition.trim();
            if( exceptionName.equals( condNorm ) ) {
                return true;
            }
            // Also try matching just the class name (not package)
            String simpleName = exceptionName.substring(exceptionName.lastIndexOf('.') + 1);
            if( simpleName.equals( condNorm ) ) {
                return true;
            }
            // Also try wildcard matching in condition
            String regexCond = Pattern.quote( condNorm ).replace( "*", "\\E.*\\Q" );
            if( exceptionName.matches( regexCond ) || simpleName.matches( regexCond ) ) {
                return true;
            }
        }

        // Reached only when neither the pattern nor the condition accepted the name.
        return false;
    }

    @Override
    public String toString() {
        return "ExceptionFilterSpec{" +
               "filterId='" + filterId + '\'' +
               ", condition='" + condition + '\'' +
               ", pattern='" + pattern + '\'' +
               '}';
    }
}

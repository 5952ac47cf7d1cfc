/*
 * Evaluates Java expression text against a suspended stack frame in a debuggee reached through JDI
 * and returns the result as a JDI Value. evaluate tries a fixed ladder of hand-written steps:
 * literals, ++ and --, assignment, ternary, logical, comparison, arithmetic, cast, unary
 * operators, new, this, locals, and then dotted chains of fields, calls and subscripts. Each step
 * splits the text at a top-level operator and calls evaluate again on the operands. Reads and
 * writes go straight through frame, object and class mirrors, while method and constructor calls
 * run in the target on the frame's thread and are waited on through a shared daemon watchdog pool
 * with a timeout. When no step handles the text, a one-method class holding the expression is
 * compiled with CompilerEngine and defined through the frame class's loader, and its static eval
 * method is invoked with this and the locals the expression names. The only shared state is that
 * pool and a counter that gives each snippet class a fresh name.
 */
package com.zalnotia.dap;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InvocationException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Evaluates Java expressions against JDI stack frames, falling back to compiling a snippet class
 * via {@link CompilerEngine} and defining it in the debuggee.
 */
public final class EvaluationEngine {

    /**
     * Each watched JDI call runs on a pool thread, so the calling thread can stop waiting through
     * future.get once the timeout passes. The cached pool reuses idle threads and grows when
     * several evaluations run at once. Its threads are daemons, so a call that is still blocked in
     * the target after a timeout does not keep this JVM from exiting.
     */
    private static final ExecutorService WATCHDOG_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scry-JdiEval-Watchdog");
        t.setDaemon(true);
        return t;
    });

    /**
     * Numbers the snippet classes. incrementAndGet runs before each use, so the first snippet is
     * named with 2, and no two snippets in this JVM share a name. That matters because a class
     * loader can define a given class name only once, so repeated evaluations in the same frame
     * class's loader need distinct names.
     */
    private static final AtomicLong SNIPPET_COUNTER = new AtomicLong(1);

    /**
     * Holds only static methods; the private constructor prevents instances.
     */
    private EvaluationEngine() {}

    /**
     * Evaluates an expression in the given frame with no extra compile entries.
     *
     * @return evaluated JDI value, possibly {@code null}
     */
    public static Value evaluate(VirtualMachine vm, StackFrame frame, String expression, long timeoutMs)
            throws Exception {
        // Passes an empty immutable list, so no extra source-level paths reach CompilerEngine when
        // this overload ends in snippet compilation.
        return evaluate(vm, frame, expression, Collections.<String> emptyList(), timeoutMs);
    }

    /**
     * Evaluates an expression in the given frame; {@code sourceLevelPaths} is passed to the compiler when a
     * snippet has to be compiled.
     *
     * @return evaluated value or {@code null}
     */
    public static Value evaluate(
            VirtualMachine vm,
            StackFrame frame,
            String expression,
            List<String> sourceLevelPaths,
            long timeoutMs) throws Exception {
        // Null or blank text gives null rather than an error. That is the same result as the
        // literal null, so callers cannot tell the two apart.
        if (expression == null || expression.trim().isEmpty()) {
            return null;
        }
        // Redundant wrapping parentheses are removed here, so "((x + 1))" is handled as "x + 1".
        // Every recursive call on an operand strips again, so "(a) && (b)" reaches the logical
        // step with its operands later unwrapped on their own.
        String expr = stripOuterParentheses(expression.trim());

        // The literal null is answered before the ladder starts. Every step uses null to mean "not
        // handled", so letting null through would carry it all the way to snippet compilation.
        if ("null".equals(expr)) {
            return null;
        }

        // Each step below returns null to mean "not handled here", so a step cannot return an
        // expression whose real value is null. Evaluation then goes on to the next step and may
        // end in snippet compilation. The step order is the precedence order, loosest first: "a =
        // b == c" is an assignment, "c ? x : y || z" a ternary, and "a && b || c" splits at ||.
        // The one exception is a chain whose last call returned null; see CallReturnedNull.
        Value literal = tryEvaluateLiteral(vm, expr);
        if (literal != null) {
            return literal;
        }

        Value incDec = tryEvaluateIncrementDecrement(vm, frame, expr, sourceLevelPaths, timeoutMs);
        if (incDec != null) {
            return incDec;
        }

        Value assignment = tryEvaluateAssignment(vm, frame, expr, sourceLevelPaths, timeoutMs);
        if (assignment != null) {
            return assignment;
        }

        Value ternary = tryEvaluateTernary(vm, frame, expr, sourceLevelPaths, timeoutMs);
        if (ternary != null) {
            return ternary;
        }

        Value logical = tryEvaluateLogical(vm, frame, expr, sourceLevelPaths, timeoutMs);
        if (logical != null) {
            return logical;
        }

        Value comparison = tryEvaluateBinaryComparison(vm, frame, expr, sourceLevelPaths, timeoutMs);
        if (comparison != null) {
            return comparison;
        }

        Value binary = tryEvaluateBinaryArithmetic(vm, frame, expr, sourceLevelPaths, timeoutMs);
        if (binary != null) {
            return binary;
        }

        Value cast = tryEvaluateCast(vm, frame, expr, sourceLevelPaths, timeoutMs);
        if (cast != null) {
            return cast;
        }

        Value unaryMinus = tryEvaluateUnaryMinus(vm, frame, expr, sourceLevelPaths, timeoutMs);
        if (unaryMinus != null) {
            return unaryMinus;
        }

        Value unaryBitwise = tryEvaluateUnaryBitwiseNot(vm, frame, expr, sourceLevelPaths, timeoutMs);
        if (unaryBitwise != null) {
            return unaryBitwise;
        }

        // Only text that starts with "new " is tried as an instance or array creation. Any
        // failure, such as an unloaded class or a constructor that throws, is swallowed. That way
        // "new Foo().bar()" can still be handled as a chain whose head is the new-expression, or
        // be compiled.
        if (expr.startsWith("new ")) {
            try {
                Value newValue = tryEvaluateNew(vm, frame, expr, sourceLevelPaths, timeoutMs);
                if (newValue != null) {
                    return newValue;
                }
            } catch (Exception ignored) {
                // fall through to chain evaluation or snippet compilation
            }
        }

        // In a static or native frame thisObject gives null. That null is returned as the answer
        // rather than handed to later steps.
        if (expr.equals("this")) {
            return frame.thisObject();
        }

        // A bare name that is visible as a local in the frame is read directly. Fields of this,
        // static fields and dotted paths are left to the chain step below.
        LocalVariable lv = findLocalVariable(frame, expr);
        if (lv != null) {
            return frame.getValue(lv);
        }

        // Dotted paths, unqualified calls and subscripts go through evaluateDotChain. Any
        // exception from it other than CallReturnedNull is dropped here, so snippet compilation
        // still gets a chance at the text.
        try {
            Value chainResult = evaluateDotChain(vm, frame, expr, timeoutMs);
            // A chain that yields null (a null field) looks the same as one that could not be
            // resolved. Both continue to snippet compilation. A last call that returned null ends
            // here, so it does not run a second time.
            if (chainResult != null) {
                return chainResult;
            }
        } catch (CallReturnedNull ranOnce) {
            return null;
        } catch (Exception ignored) {
            // fall through to snippet compilation
        }

        // Snippet compilation needs either ECJ, as reported by CompilerEngine, or a system
        // compiler from javax.tools. With neither available, the text is rejected here and the
        // message carries the stripped expression.
        if (!CompilerEngine.isEcjAvailable() && !canUseSystemCompiler()) {
            throw new IllegalArgumentException("Cannot evaluate expression '" + expr + "'");
        }
        try {
            // Failures while compiling, defining or running the snippet are wrapped. The caller
            // sees a RuntimeException whose message repeats the cause's message, and the cause
            // stays attached.
            return evaluateViaCompilation(vm, frame, expr, sourceLevelPaths, timeoutMs);
        } catch (Exception e) {
            throw new RuntimeException("Expression evaluation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Looked up by reflection, so a runtime that lacks the javax.tools classes answers false
     * instead of failing to link. getSystemJavaCompiler returns null when the running JDK ships no
     * compiler, and that also gives false.
     */
    private static boolean canUseSystemCompiler() {
        try {
            return Class.forName("javax.tools.ToolProvider")
                            .getMethod("getSystemJavaCompiler")
                            .invoke(null) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Recognizes boolean, char, string, int, long, float and double literals and mirrors them in
     * the target VM; anything else gives null. Integer.parseInt accepts a sign, so "-5" is an int
     * literal here and never reaches the unary-minus step. Hex, binary, underscore and
     * exponent-only forms such as "1e5" are not recognized and give null.
     */
    private static Value tryEvaluateLiteral(VirtualMachine vm, String expr) {
        if ("true".equals(expr)) {
            return vm.mirrorOf(true);
        }
        if ("false".equals(expr)) {
            return vm.mirrorOf(false);
        }
        if ("null".equals(expr)) {
            return null;
        }

        // A char literal that parseCharLiteral cannot read, such as 'ab', drops through to the
        // number parsers. Those reject it too, so the result is null.
        if (isQuotedLiteral(expr)) {
            if (expr.startsWith("'")) {
                Character ch = parseCharLiteral(expr);
                if (ch != null) {
                    return vm.mirrorOf(ch.charValue());
                }
            } else {
                // Strips the two quotes and resolves backslash escapes in the body. A quoted a,
                // backslash, t, b becomes a three-character string with a tab in the middle.
                String inner = expr.substring(1, expr.length() - 1);
                return vm.mirrorOf(unescapeJavaString(inner));
            }
        }

        try {
            // A trailing L or l marks a long, so "10L" gives 10 as a long. A name that ends in L,
            // such as "URL", fails parseLong and moves on to the floating-point attempts below.
            if (expr.endsWith("L") || expr.endsWith("l")) {
                return vm.mirrorOf(Long.parseLong(expr.substring(0, expr.length() - 1)));
            }
            // Plain integers must fit in an int. "3000000000" overflows parseInt and, having no
            // point or suffix, ends with null rather than being promoted to a long.
            return vm.mirrorOf(Integer.parseInt(expr));
        } catch (NumberFormatException ignored) {
            // try floating
        }
        try {
            // A trailing f or F marks a float, so "1.5f" gives 1.5f and "2f" gives 2.0f. Text such
            // as "self" fails parseFloat, and that NumberFormatException returns null at once
            // without trying the double parse.
            if (expr.endsWith("f") || expr.endsWith("F")) {
                return vm.mirrorOf(Float.parseFloat(expr.substring(0, expr.length() - 1)));
            }
            // Only text that contains a point is tried as a double. "1.5" and "1.5d" parse, while
            // a dotted path such as "a.b" throws and gives null.
            if (expr.contains(".")) {
                return vm.mirrorOf(Double.parseDouble(expr));
            }
        } catch (NumberFormatException ignored) {
            return null;
        }

        return null;
    }

    /**
     * Handles ||, && and a leading ! on boolean operands. Operands are evaluated by recursive
     * evaluate calls. A non-boolean operand or an exception makes the step answer null, so later
     * steps get the text.
     */
    private static Value tryEvaluateLogical(
            VirtualMachine vm,
            StackFrame frame,
            String expr,
            List<String> sourceLevelPaths,
            long timeoutMs) {
        // findTopLevel gives the first || outside brackets and quotes, so "a || b || c" evaluates
        // "a" and then "b || c" as a new expression. The index must be above 0 and must leave text
        // after the operator, which rules out a leading or trailing ||.
        int orIndex = findTopLevel(expr, "||");
        if (orIndex > 0 && orIndex + 2 < expr.length()) {
            String leftStr = expr.substring(0, orIndex).trim();
            String rightStr = expr.substring(orIndex + 2).trim();
            try {
                Value left = evaluate(vm, frame, leftStr, sourceLevelPaths, timeoutMs);
                // Short-circuit: a true left side returns true without evaluating the right side.
                // Calls or increments in the right operand therefore do not run, just as in Java.
                if (left instanceof BooleanValue && ((BooleanValue) left).value()) {
                    return vm.mirrorOf(true);
                }
                Value right = evaluate(vm, frame, rightStr, sourceLevelPaths, timeoutMs);
                if (right instanceof BooleanValue && ((BooleanValue) right).value()) {
                    return vm.mirrorOf(true);
                }
                // Reached only when neither side is true. false is returned only when both sides
                // are primitive booleans; otherwise the step falls through with null.
                if (left instanceof BooleanValue && right instanceof BooleanValue) {
                    return vm.mirrorOf(false);
                }
            } catch (Exception ignored) {
                // fall through
            }
        }

        int andIndex = findTopLevel(expr, "&&");
        if (andIndex > 0 && andIndex + 2 < expr.length()) {
            String leftStr = expr.substring(0, andIndex).trim();
            String rightStr = expr.substring(andIndex + 2).trim();
            try {
                Value left = evaluate(vm, frame, leftStr, sourceLevelPaths, timeoutMs);
                // A false left side returns false without evaluating the right side, which keeps
                // guards such as "p != null && p.ok()" from touching p.
                if (left instanceof BooleanValue && !((BooleanValue) left).value()) {
                    return vm.mirrorOf(false);
                }
                Value right = evaluate(vm, frame, rightStr, sourceLevelPaths, timeoutMs);
                // If either side is not a BooleanValue, for example a Boolean box object, the step
                // gives null and leaves the text to later steps.
                if (left instanceof BooleanValue && right instanceof BooleanValue) {
                    return vm.mirrorOf(((BooleanValue) left).value() && ((BooleanValue) right).value());
                }
            } catch (Exception ignored) {
                // fall through
            }
        }

        // A leading ! is taken as negation unless it begins "!=". Everything after it is evaluated
        // as one operand, which must come back as a primitive boolean; any other value returns
        // null.
        if (expr.startsWith("!") && !expr.startsWith("!=")) {
            String inner = expr.substring(1).trim();
            try {
                Value val = evaluate(vm, frame, inner, sourceLevelPaths, timeoutMs);
                if (!(val instanceof BooleanValue)) {
                    return null;
                }
                return vm.mirrorOf(!((BooleanValue) val).value());
            } catch (Exception ignored) {
                // fall through
            }
        }

        return null;
    }

    /**
     * Handles instanceof and the six equality and relational operators. Both sides are evaluated
     * by recursion and compared with compareValues.
     */
    private static Value tryEvaluateBinaryComparison(
            VirtualMachine vm,
            StackFrame frame,
            String expr,
            List<String> sourceLevelPaths,
            long timeoutMs) {
        // The spaces around the keyword in the needle keep it from matching inside a longer
        // identifier. A null left side gives false, as Java's instanceof does, and a primitive
        // left side also gives false.
        int instanceOfIdx = findTopLevel(expr, " instanceof ");
        if (instanceOfIdx > 0) {
            String lhsStr = expr.substring(0, instanceOfIdx).trim();
            String typeName = expr.substring(instanceOfIdx + " instanceof ".length()).trim();
            if (!typeName.isEmpty()) {
                try {
                    Value lhs = evaluate(vm, frame, lhsStr, sourceLevelPaths, timeoutMs);
                    if (lhs == null) {
                        return vm.mirrorOf(false);
                    }
                    if (lhs instanceof ObjectReference) {
                        // The type is matched by name through isInstanceOf. A simple name like
                        // "List" therefore matches any type whose name ends in ".List".
                        return vm.mirrorOf(isInstanceOf(((ObjectReference) lhs).referenceType(), typeName));
                    }
                    return vm.mirrorOf(false);
                } catch (Exception ignored) {
                    // fall through
                }
            }
        }
        // Operators are tried in this order, and the first whose split evaluates without an
        // exception wins. == and != come first, so "a < b == c < d" splits at ==. findTopLevel
        // also skips a > or < that is followed by =, so >= and <= are not cut in half.
        String[] operators = new String[] {"==", "!=", ">=", "<=", ">", "<"};
        for (String operator : operators) {
            int index = findTopLevel(expr, operator);
            // An operator at the very start or end of the text would leave one side empty, so that
            // operator is skipped.
            if (index <= 0 || index + operator.length() >= expr.length()) {
                continue;
            }
            String leftStr = expr.substring(0, index).trim();
            String rightStr = expr.substring(index + operator.length()).trim();
            try {
                Value left = evaluate(vm, frame, leftStr, sourceLevelPaths, timeoutMs);
                Value right = evaluate(vm, frame, rightStr, sourceLevelPaths, timeoutMs);
                // Both sides are evaluated before the comparison, so there is no short-circuit
                // here. An exception from either side moves on to the next operator in the list.
                return vm.mirrorOf(compareValues(left, right, operator));
            } catch (Exception ignored) {
                // try next operator
            }
        }
        return null;
    }

    /**
     * Handles a leading parenthesized type, as in "(int) x" or "(java.util.List) o". This step
     * runs after the arithmetic step, so "(int) x + 1" is split at + first and the cast binds to x
     * alone, as it does in Java.
     */
    private static Value tryEvaluateCast(
            VirtualMachine vm,
            StackFrame frame,
            String expr,
            List<String> sourceLevelPaths,
            long timeoutMs) {
        if (!expr.startsWith("(")) {
            return null;
        }
        // close must be past index 1, which rejects "()". It must also fall before the last
        // character, which rejects a parenthesized name with no operand after it. Text wrapped
        // whole in parentheses was already stripped by evaluate.
        int close = findMatchingParen(expr, 0);
        if (close <= 1 || close >= expr.length() - 1) {
            return null;
        }
        String typeName = expr.substring(1, close).trim();
        String operandStr = expr.substring(close + 1).trim();
        // The text in parentheses must look like a primitive or a dotted name with optional []
        // suffixes. "(x + 1) y" is never read as a cast, because "x + 1" is not a name.
        if (!isValidCastType(typeName) || operandStr.isEmpty()) {
            return null;
        }
        // Reject expressions that look like parenthesized sub-expressions treated
        // as operators. A cast operand must not start with a binary operator.
        if (isBinaryOperatorStart(operandStr)) {
            return null;
        }
        try {
            // A failure while evaluating the operand, or a ClassCastException from applyCast,
            // makes the step answer null.
            Value operand = evaluate(vm, frame, operandStr, sourceLevelPaths, timeoutMs);
            return applyCast(vm, operand, typeName);
        } catch (Exception ignored) {
            // fall through
        }
        return null;
    }

    /**
     * Returns the index of the ) that closes the ( at startIndex, or -1 if it is never closed.
     * Only ( and ) are counted. For "(int) (a)" with startIndex 0 the depth returns to 0 at index
     * 4.
     */
    private static int findMatchingParen(String text, int startIndex) {
        int depth = 0;
        for (int i = startIndex; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Accepts the eight primitive names, or an identifier path such as "java.util.List" or
     * "String[][]" once all trailing [] pairs are removed. Generic forms such as "List<String>"
     * fail the pattern and so are not treated as casts.
     */
    private static boolean isValidCastType(String typeName) {
        if (typeName == null || typeName.isEmpty()) {
            return false;
        }
        switch (typeName) {
            case "int":
            case "long":
            case "double":
            case "float":
            case "boolean":
            case "byte":
            case "short":
            case "char":
                return true;
            default:
                break;
        }
        String candidate = typeName;
        while (candidate.endsWith("[]")) {
            candidate = candidate.substring(0, candidate.length() - 2).trim();
        }
        return candidate.matches("^[a-zA-Z_$][a-zA-Z0-9_$]*(\\.[a-zA-Z_$][a-zA-Z0-9_$]*)*$");
    }

    /**
     * True when the text after a parenthesized prefix opens with something that can only continue
     * a binary, ternary or list expression, such as * or ==. In that case the prefix is not taken
     * as a cast type. + and - are not listed, so "(int) -x" still reads as a cast.
     */
    private static boolean isBinaryOperatorStart(String text) {
        if (text.isEmpty()) {
            return false;
        }
        char c = text.charAt(0);
        // Characters that cannot start a valid cast operand
        return c == '*' || c == '/' || c == '%' || c == '&' || c == '|'
                || c == '^' || c == '?' || c == ':' || c == ',' || c == ')'
                || c == ']' || text.startsWith("==") || text.startsWith("!=")
                || text.startsWith("<=") || text.startsWith(">=");
    }

    /**
     * Converts a value to a named type. Each numeric primitive target accepts a primitive, or an
     * object unboxed through its value field, and narrows through double: (int) 3.9 gives 3 and
     * (byte) 300 gives 44. A reference type only checks the runtime type and returns the same
     * reference, or throws ClassCastException.
     */
    private static Value applyCast(VirtualMachine vm, Value operand, String typeName) throws ClassCastException {
        if (typeName == null) {
            return operand;
        }
        typeName = typeName.trim();
        switch (typeName) {
            case "int":
                if (operand instanceof PrimitiveValue) {
                    return vm.mirrorOf((int) toDouble((PrimitiveValue) operand));
                }
                if (operand instanceof ObjectReference) {
                    Value unboxed = tryUnboxValue(vm, (ObjectReference) operand);
                    if (unboxed instanceof PrimitiveValue) {
                        return vm.mirrorOf((int) toDouble((PrimitiveValue) unboxed));
                    }
                }
                break;
            case "long":
                if (operand instanceof PrimitiveValue) {
                    // long uses longValue directly rather than passing through double, so a long
                    // operand keeps every digit.
                    return vm.mirrorOf(((PrimitiveValue) operand).longValue());
                }
                if (operand instanceof ObjectReference) {
                    Value unboxed = tryUnboxValue(vm, (ObjectReference) operand);
                    if (unboxed instanceof PrimitiveValue) {
                        return vm.mirrorOf(((PrimitiveValue) unboxed).longValue());
                    }
                }
                break;
            case "double":
                if (operand instanceof PrimitiveValue) {
                    return vm.mirrorOf(toDouble((PrimitiveValue) operand));
                }
                if (operand instanceof ObjectReference) {
                    Value unboxed = tryUnboxValue(vm, (ObjectReference) operand);
                    if (unboxed instanceof PrimitiveValue) {
                        return vm.mirrorOf(toDouble((PrimitiveValue) unboxed));
                    }
                }
                break;
            case "float":
                if (operand instanceof PrimitiveValue) {
                    return vm.mirrorOf((float) toDouble((PrimitiveValue) operand));
                }
                if (operand instanceof ObjectReference) {
                    Value unboxed = tryUnboxValue(vm, (ObjectReference) operand);
                    if (unboxed instanceof PrimitiveValue) {
                        return vm.mirrorOf((float) toDouble((PrimitiveValue) unboxed));
                    }
                }
                break;
            case "byte":
                if (operand instanceof PrimitiveValue) {
                    return vm.mirrorOf((byte) toDouble((PrimitiveValue) operand));
                }
                if (operand instanceof ObjectReference) {
                    Value unboxed = tryUnboxValue(vm, (ObjectReference) operand);
                    if (unboxed instanceof PrimitiveValue) {
                        return vm.mirrorOf((byte) toDouble((PrimitiveValue) unboxed));
                    }
                }
                break;
            case "short":
                if (operand instanceof PrimitiveValue) {
                    return vm.mirrorOf((short) toDouble((PrimitiveValue) operand));
                }
                if (operand instanceof ObjectReference) {
                    Value unboxed = tryUnboxValue(vm, (ObjectReference) operand);
                    if (unboxed instanceof PrimitiveValue) {
                        return vm.mirrorOf((short) toDouble((PrimitiveValue) unboxed));
                    }
                }
                break;
            case "char":
                if (operand instanceof PrimitiveValue) {
                    return vm.mirrorOf((char) toDouble((PrimitiveValue) operand));
                }
                if (operand instanceof ObjectReference) {
                    Value unboxed = tryUnboxValue(vm, (ObjectReference) operand);
                    if (unboxed instanceof PrimitiveValue) {
                        return vm.mirrorOf((char) toDouble((PrimitiveValue) unboxed));
                    }
                }
                break;
            // A boolean cast accepts only a primitive boolean or an object whose value field holds
            // one; numbers are not turned into booleans here.
            case "boolean":
                if (operand instanceof BooleanValue) {
                    return operand;
                }
                if (operand instanceof ObjectReference) {
                    Value unboxed = tryUnboxValue(vm, (ObjectReference) operand);
                    if (unboxed instanceof BooleanValue) {
                        return unboxed;
                    }
                }
                break;
            default:
                // For a reference type, a null operand passes any cast and stays null.
                if (operand == null) {
                    return null;
                }
                if (operand instanceof ObjectReference) {
                    ObjectReference objRef = (ObjectReference) operand;
                    // isInstanceOf walks superclasses and interfaces by name, so casting a String
                    // to CharSequence returns the same reference.
                    if (isInstanceOf(objRef.referenceType(), typeName)) {
                        return objRef;
                    }
                    throw new ClassCastException("Cannot cast " + objRef.referenceType().name() + " to " + typeName);
                }
                break;
        }
        // When no conversion applies, for example a number cast to boolean, the operand is
        // returned unchanged.
        return operand;
    }

    /**
     * Reads the field named value, which is where the JDK's box classes hold their primitive. Any
     * type with a field of that name gives the field's value whatever its type, so callers check
     * for PrimitiveValue. Returns null when there is no such field or the read fails.
     */
    private static Value tryUnboxValue(VirtualMachine vm, ObjectReference ref) {
        if (ref == null) {
            return null;
        }
        try {
            ReferenceType refType = ref.referenceType();
            Field valueField = refType.fieldByName("value");
            if (valueField == null) {
                return null;
            }
            return ref.getValue(valueField);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Name-based subtype test used by instanceof and reference casts. An [] suffix requires an
     * array and recurses on the component type. Otherwise the type matches when its name equals
     * the target or ends with a dot plus it, so "java.util.ArrayList" matches "ArrayList". Classes
     * then check every superclass and all their interfaces; interface types check only their
     * direct superinterfaces.
     */
    public static boolean isInstanceOf(ReferenceType refType, String targetTypeName) {
        if (refType == null || targetTypeName == null) {
            return false;
        }
        String typeName = targetTypeName.trim();
        if (typeName.endsWith("[]")) {
            if (!(refType instanceof ArrayType)) {
                return false;
            }
            String componentName = typeName.substring(0, typeName.length() - 2).trim();
            try {
                Type component = ((ArrayType) refType).componentType();
                if (component instanceof ReferenceType) {
                    return isInstanceOf((ReferenceType) component, componentName);
                }
                // Primitive components compare by plain name, so an int array matches "int[]" but
                // not "Integer[]".
                return component.name().equals(componentName);
            } catch (Exception e) {
                return false;
            }
        }
        if (refType.name().equals(typeName)) {
            return true;
        }
        if (refType.name().endsWith("." + typeName)) {
            return true;
        }
        if (refType instanceof ClassType) {
            ClassType ct = (ClassType) refType;
            ClassType superClass = ct.superclass();
            while (superClass != null) {
                if (superClass.name().equals(typeName) || superClass.name().endsWith("." + typeName)) {
                    return true;
                }
                superClass = superClass.superclass();
            }
            for (InterfaceType iface : ct.allInterfaces()) {
                if (iface.name().equals(typeName) || iface.name().endsWith("." + typeName)) {
                    return true;
                }
            }
        } else if (refType instanceof InterfaceType) {
            InterfaceType it = (InterfaceType) refType;
            for (InterfaceType iface : it.superinterfaces()) {
                if (iface.name().equals(typeName) || iface.name().endsWith("." + typeName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Peels parentheses that wrap the whole text, repeating for nested pairs, so "((a))" becomes
     * "a". For "(a) + (b)" the depth reaches 0 at the first ), before the last character, so
     * nothing is removed.
     */
    private static String stripOuterParentheses(String expr) {
        if (expr == null) {
            return null;
        }
        String current = expr.trim();
        while (current.startsWith("(") && current.endsWith(")")) {
            int depth = 0;
            boolean balanced = true;
            for (int i = 0; i < current.length() - 1; i++) {
                char c = current.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                    if (depth == 0) {
                        balanced = false;
                        break;
                    }
                }
            }
            // depth must be exactly 1 just before the final ), which means that last character
            // closes the opening ( and the pair can be removed.
            if (!balanced || depth != 1) {
                break;
            }
            current = current.substring(1, current.length() - 1).trim();
        }
        return current;
    }

    /**
     * True for text that is one complete quoted literal. It must start and end with the same
     * quote, the closing quote must not be escaped, and no unescaped quote of that kind may appear
     * inside. Text made of two string literals joined by + is rejected, since the first literal's
     * closing quote sits inside.
     */
    private static boolean isQuotedLiteral(String value) {
        if (value == null || value.length() < 2) {
            return false;
        }
        char quote = value.charAt(0);
        if (quote != '"' && quote != '\'') {
            return false;
        }
        if (value.charAt(value.length() - 1) != quote || isEscaped(value, value.length() - 1)) {
            return false;
        }
        for (int i = 1; i < value.length() - 1; i++) {
            if (value.charAt(i) == quote && !isEscaped(value, i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the body of a char literal: one plain character, a backslash with one escape letter,
     * or a backslash, u and exactly four hex digits. An unknown escape letter stands for itself,
     * so backslash then q gives q. Any other shape returns null, and the literal step then gives
     * null.
     */
    private static Character parseCharLiteral(String value) {
        if (value == null || value.length() < 3 || !value.startsWith("'") || !value.endsWith("'")) {
            return null;
        }
        String body = value.substring(1, value.length() - 1);
        if (body.length() == 1) {
            return Character.valueOf(body.charAt(0));
        }
        if (!body.startsWith("\\")) {
            return null;
        }
        if (body.length() == 2) {
            char escaped = body.charAt(1);
            switch (escaped) {
                case 'b':
                    return Character.valueOf('\b');
                case 't':
                    return Character.valueOf('\t');
                case 'n':
                    return Character.valueOf('\n');
                case 'f':
                    return Character.valueOf('\f');
                case 'r':
                    return Character.valueOf('\r');
                case '\'':
                    return Character.valueOf('\'');
                case '"':
                    return Character.valueOf('"');
                case '\\':
                    return Character.valueOf('\\');
                case '0':
                    return Character.valueOf('\0');
                default:
                    return Character.valueOf(escaped);
            }
        }
        // The four digits are parsed in base 16; a non-hex digit throws and gives null.
        if (body.startsWith("\\u") && body.length() == 6) {
            try {
                return Character.valueOf((char) Integer.parseInt(body.substring(2), 16));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Resolves the same escapes as parseCharLiteral inside a string literal's body. Text with no
     * backslash is returned as it is, without copying.
     */
    private static String unescapeJavaString(String value) {
        if (value == null || !value.contains("\\")) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash in the last position has nothing after it to escape, so it is copied
            // literally.
            if (c != '\\' || i + 1 >= value.length()) {
                sb.append(c);
                continue;
            }
            char next = value.charAt(i + 1);
            switch (next) {
                case 'b':
                    sb.append('\b');
                    i++;
                    break;
                case 't':
                    sb.append('\t');
                    i++;
                    break;
                case 'n':
                    sb.append('\n');
                    i++;
                    break;
                case 'f':
                    sb.append('\f');
                    i++;
                    break;
                case 'r':
                    sb.append('\r');
                    i++;
                    break;
                case '\'':
                    sb.append('\'');
                    i++;
                    break;
                case '"':
                    sb.append('"');
                    i++;
                    break;
                case '\\':
                    sb.append('\\');
                    i++;
                    break;
                case '0':
                    sb.append('\0');
                    i++;
                    break;
                case 'u':
                    // A unicode escape needs four characters after the u, and i + 5 < length
                    // checks that the last digit at i + 5 exists. On success i += 5 lands on the
                    // last digit, and the loop's i++ steps past it.
                    if (i + 5 < value.length()) {
                        try {
                            sb.append((char) Integer.parseInt(value.substring(i + 2, i + 6), 16));
                            i += 5;
                            break;
                        } catch (NumberFormatException ignored) {
                            // fall through to treat as a literal backslash
                        }
                    }
                    // A short or invalid unicode escape keeps the backslash. i is not advanced, so
                    // the u and the following characters are copied by later iterations.
                    sb.append('\\');
                    break;
                default:
                    sb.append(next);
                    i++;
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * A character counts as escaped when an odd number of backslashes directly precede it. In a,
     * backslash, backslash, quote, the quote is not escaped, because the two backslashes escape
     * each other.
     */
    private static boolean isEscaped(String text, int index) {
        int backslashes = 0;
        for (int i = index - 1; i >= 0 && text.charAt(i) == '\\'; i--) {
            backslashes++;
        }
        return backslashes % 2 != 0;
    }

    /**
     * Returns the index of the first occurrence of needle at bracket depth 0 and outside quotes,
     * or -1. Depth counts (, [ and { together. Extra checks per needle skip matches that belong to
     * longer tokens: > after - or before = or >, < before = or <, == next to another = or after !,
     * < or >, and + inside ++ or +=.
     */
    private static int findTopLevel(String text, String needle) {
        if (text == null || needle == null) {
            return -1;
        }
        int depth = 0;
        char quote = '\0';
        int nl = needle.length();
        // The scan stops needle.length() - 1 characters before the end, since no match can start
        // later.
        for (int i = 0; i <= text.length() - nl; i++) {
            char c = text.charAt(i);
            if ((c == '\"' || c == '\'') && !isEscaped(text, i)) {
                if (quote == '\0') {
                    quote = c;
                } else if (quote == c) {
                    quote = '\0';
                }
                continue;
            }
            if (quote != '\0') {
                continue;
            }
            if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            } else if (depth == 0 && text.regionMatches(i, needle, 0, nl)) {
                if (needle.equals(">")) {
                    if (i > 0 && text.charAt(i - 1) == '-') {
                        continue;
                    }
                    if (i + 1 < text.length()
                            && (text.charAt(i + 1) == '=' || text.charAt(i + 1) == '>')) {
                        continue;
                    }
                } else if (needle.equals("<")) {
                    if (i + 1 < text.length()
                            && (text.charAt(i + 1) == '=' || text.charAt(i + 1) == '<')) {
                        continue;
                    }
                } else if (needle.equals("==")) {
                    boolean isSingleEq = false;
                    if (i + 2 < text.length() && text.charAt(i + 2) == '=') {
                        isSingleEq = true;
                    }
                    if (i > 0 && (text.charAt(i - 1) == '=' || text.charAt(i - 1) == '!' ||
                            text.charAt(i - 1) == '<' || text.charAt(i - 1) == '>')) {
                        isSingleEq = true;
                    }
                    if (isSingleEq) {
                        continue;
                    }
                } else if (needle.equals("+")) {
                    if (i + 1 < text.length()
                            && (text.charAt(i + 1) == '+' || text.charAt(i + 1) == '=')) {
                        continue;
                    }
                    if (i > 0 && text.charAt(i - 1) == '+') {
                        continue;
                    }
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits "c ? x : y" at the first top-level ? and the : that balances it, counting nested ?
     * and :. "a ? b ? c : d : e" has true branch "b ? c : d" and false branch "e", while "a ? b :
     * c ? d : e" has false branch "c ? d : e". Only the chosen branch is evaluated.
     */
    private static Value tryEvaluateTernary(
            VirtualMachine vm,
            StackFrame frame,
            String expr,
            List<String> sourceLevelPaths,
            long timeoutMs) {
        int depth = 0;
        char quote = '\0';
        int questionMarkIndex = -1;
        int colonIndex = -1;
        int questionDepth = 0;

        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if ((c == '\"' || c == '\'') && !isEscaped(expr, i)) {
                if (quote == '\0') {
                    quote = c;
                } else if (quote == c) {
                    quote = '\0';
                }
                continue;
            }
            if (quote != '\0') {
                continue;
            }
            if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            } else if (depth == 0) {
                if (c == '?') {
                    if (questionDepth == 0) {
                        questionMarkIndex = i;
                    }
                    questionDepth++;
                } else if (c == ':') {
                    questionDepth--;
                    if (questionDepth == 0) {
                        colonIndex = i;
                        break;
                    }
                }
            }
        }

        // questionMarkIndex must be above 0, so the condition is never empty. Without a balancing
        // colon the step gives null.
        if (questionMarkIndex > 0 && colonIndex > questionMarkIndex) {
            String conditionStr = expr.substring(0, questionMarkIndex).trim();
            String trueStr = expr.substring(questionMarkIndex + 1, colonIndex).trim();
            String falseStr = expr.substring(colonIndex + 1).trim();

            try {
                Value condition = evaluate(vm, frame, conditionStr, sourceLevelPaths, timeoutMs);
                // A condition that is not a primitive boolean, or any exception in the condition
                // or the chosen branch, gives null and lets the text fall through.
                if (!(condition instanceof BooleanValue)) {
                    return null;
                }
                if (((BooleanValue) condition).value()) {
                    return evaluate(vm, frame, trueStr, sourceLevelPaths, timeoutMs);
                } else {
                    return evaluate(vm, frame, falseStr, sourceLevelPaths, timeoutMs);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Negates a numeric operand after a single leading minus; -- and -> are left to other steps.
     * Double and float operands negate as double, long stays long, and int, short, byte and char
     * all become a negated int, so negating a char gives an int. Boolean or object operands give
     * null.
     */
    private static Value tryEvaluateUnaryMinus(
            VirtualMachine vm,
            StackFrame frame,
            String expr,
            List<String> sourceLevelPaths,
            long timeoutMs) {
        if (expr.startsWith("-") && !expr.startsWith("--") && !expr.startsWith("->")) {
            String inner = expr.substring(1).trim();
            if (inner.isEmpty()) {
                return null;
            }
            try {
                Value val = evaluate(vm, frame, inner, sourceLevelPaths, timeoutMs);
                if (!(val instanceof PrimitiveValue) || val instanceof BooleanValue) {
                    return null;
                }
                PrimitiveValue pv = (PrimitiveValue) val;
                if (pv instanceof DoubleValue || pv instanceof FloatValue) {
                    return vm.mirrorOf(-toDouble(pv));
                } else if (pv instanceof LongValue) {
                    return vm.mirrorOf(-pv.longValue());
                } else {
                    return vm.mirrorOf(-(int) toDouble(pv));
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Bitwise complement for integral operands, after unboxing an object through its value field.
     * ~5 gives -6 as an int, and short and byte results are cast back to their own type. char,
     * floating and boolean operands match no branch and give null.
     */
    private static Value tryEvaluateUnaryBitwiseNot(
            VirtualMachine vm,
            StackFrame frame,
            String expr,
            List<String> sourceLevelPaths,
            long timeoutMs) {
        if (expr.startsWith("~")) {
            String inner = expr.substring(1).trim();
            if (inner.isEmpty()) {
                return null;
            }
            try {
                Value val = evaluate(vm, frame, inner, sourceLevelPaths, timeoutMs);
                if (val instanceof ObjectReference) {
                    Value unboxed = tryUnboxValue(vm, (ObjectReference) val);
                    if (unboxed instanceof PrimitiveValue) {
                        val = unboxed;
                    }
                }
                if (val instanceof LongValue) {
                    return vm.mirrorOf(~((LongValue) val).value());
                } else if (val instanceof IntegerValue) {
                    return vm.mirrorOf(~((IntegerValue) val).value());
                } else if (val instanceof ShortValue) {
                    return vm.mirrorOf((short) ~((ShortValue) val).value());
                } else if (val instanceof ByteValue) {
                    return vm.mirrorOf((byte) ~((ByteValue) val).value());
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Handles prefix and postfix ++ and --. The target must be an l-value. Its current value is
     * read with getValueOfLValue, unboxed when it is an object, stepped by one in its own type,
     * and written back with assignToLValue. With x holding 5, "x++" writes 6 and returns 5, while
     * "++x" writes 6 and returns 6.
     */
    private static Value tryEvaluateIncrementDecrement(
            VirtualMachine vm,
            StackFrame frame,
            String expr,
            List<String> sourceLevelPaths,
            long timeoutMs) throws Exception {
        boolean isIncrement = false;
        boolean isPrefix = false;
        String targetExpr = null;

        // Prefix forms are checked first, so "++x" and "--x" never reach the postfix branches. "a
        // + b++" gets target "a + b", which isValidLValue rejects.
        if (expr.startsWith("++")) {
            isIncrement = true;
            isPrefix = true;
            targetExpr = expr.substring(2).trim();
        } else if (expr.startsWith("--")) {
            isIncrement = false;
            isPrefix = true;
            targetExpr = expr.substring(2).trim();
        } else if (expr.endsWith("++")) {
            isIncrement = true;
            isPrefix = false;
            targetExpr = expr.substring(0, expr.length() - 2).trim();
        } else if (expr.endsWith("--")) {
            isIncrement = false;
            isPrefix = false;
            targetExpr = expr.substring(0, expr.length() - 2).trim();
        } else {
            return null;
        }

        if (targetExpr.isEmpty()) {
            return null;
        }
        if (!isValidLValue(targetExpr)) {
            return null;
        }

        // An unresolved target gives null, so other steps can try the text. A resolved target that
        // is not numeric throws instead, and that exception propagates out of this evaluate call.
        Value currentVal = getValueOfLValue(vm, frame, targetExpr, timeoutMs);
        if (currentVal == null) {
            return null;
        }
        if (currentVal instanceof ObjectReference) {
            Value unboxed = tryUnboxValue(vm, (ObjectReference) currentVal);
            if (unboxed instanceof PrimitiveValue) {
                currentVal = unboxed;
            }
        }
        if (!(currentVal instanceof PrimitiveValue) || currentVal instanceof BooleanValue) {
            throw new IllegalArgumentException(
                    "Increment/decrement requires a numeric variable or field: " + targetExpr);
        }

        PrimitiveValue prim = (PrimitiveValue) currentVal;
        Value newVal;
        // Each type steps in its own width, so a byte holding 127 becomes -128 after ++, and a
        // char moves to the next code unit.
        if (prim instanceof DoubleValue) {
            newVal = vm.mirrorOf(prim.doubleValue() + (isIncrement ? 1.0 : -1.0));
        } else if (prim instanceof FloatValue) {
            newVal = vm.mirrorOf(prim.floatValue() + (isIncrement ? 1.0f : -1.0f));
        } else if (prim instanceof LongValue) {
            newVal = vm.mirrorOf(prim.longValue() + (isIncrement ? 1L : -1L));
        } else if (prim instanceof ShortValue) {
            newVal = vm.mirrorOf((short) (prim.shortValue() + (isIncrement ? 1 : -1)));
        } else if (prim instanceof ByteValue) {
            newVal = vm.mirrorOf((byte) (prim.byteValue() + (isIncrement ? 1 : -1)));
        } else if (prim instanceof CharValue) {
            newVal = vm.mirrorOf((char) (prim.charValue() + (isIncrement ? 1 : -1)));
        } else {
            newVal = vm.mirrorOf(prim.intValue() + (isIncrement ? 1 : -1));
        }

        // assignToLValue runs the new value through coerceValue, so a field of type Integer
        // receives a fresh box from Integer.valueOf rather than a primitive.
        assignToLValue(vm, frame, targetExpr, newVal, sourceLevelPaths, timeoutMs);
        return isPrefix ? newVal : currentVal;
    }

    /**
     * Finds the first top-level = that is an assignment and splits the text there. The compound
     * forms from += to >>>= read the target, apply the operator with applyBinaryOp and write the
     * result. Because the split is at the first =, "x = y = 3" evaluates "y = 3" as the right side
     * and so assigns 3 to both. The assigned value is returned.
     */
    private static Value tryEvaluateAssignment(
            VirtualMachine vm,
            StackFrame frame,
            String expr,
            List<String> sourceLevelPaths,
            long timeoutMs) throws Exception {
        int assignmentIndex = -1;
        String operator = null;
        int depth = 0;
        int bracketDepth = 0;
        int braceDepth = 0;
        boolean inString = false;
        char stringChar = '\0';

        int exprLen = expr.length();
        for (int i = 0; i < exprLen; i++) {
            char c = expr.charAt(i);
            // Inside a quote, a backslash skips the next character, so an escaped quote does not
            // end the literal and an = inside a string is ignored.
            if (inString) {
                if (c == '\\') {
                    i++;
                    continue;
                }
                if (c == stringChar) {
                    inString = false;
                }
                continue;
            }
            if (c == '"' || c == '\'') {
                inString = true;
                stringChar = c;
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == '[') {
                bracketDepth++;
            } else if (c == ']') {
                bracketDepth--;
            } else if (c == '{') {
                braceDepth++;
            } else if (c == '}') {
                braceDepth--;
            }

            // Only an = outside all brackets counts, so "a[i = 1]" and "f(x = 2)" are not
            // assignments at this level.
            if (depth == 0 && bracketDepth == 0 && braceDepth == 0) {
                if (c == '=') {
                    char nextC = i + 1 < exprLen ? expr.charAt(i + 1) : ' ';
                    // == is skipped as a pair, so its second = is not taken for an assignment.
                    if (nextC == '=') {
                        i++;
                        continue;
                    }
                    char prevC = i > 0 ? expr.charAt(i - 1) : ' ';
                    // A compound operator is recognized by the character before =. In "count += 2"
                    // the split is at +, the operator is "+=", the target "count" and the right
                    // side "2".
                    if (prevC == '+' || prevC == '-' || prevC == '*' || prevC == '/' ||
                            prevC == '%' || prevC == '&' || prevC == '|' || prevC == '^') {
                        assignmentIndex = i - 1;
                        operator = "" + prevC + "=";
                        break;
                    }
                    // The three shift forms are tested from >>>= down, so a >>>= is not read as
                    // >>=.
                    if (i >= 3 && expr.startsWith(">>>=", i - 3)) {
                        assignmentIndex = i - 3;
                        operator = ">>>=";
                        break;
                    }
                    if (i >= 2 && expr.startsWith("<<=", i - 2)) {
                        assignmentIndex = i - 2;
                        operator = "<<=";
                        break;
                    }
                    if (i >= 2 && expr.startsWith(">>=", i - 2)) {
                        assignmentIndex = i - 2;
                        operator = ">>=";
                        break;
                    }
                    // <=, >= and != are comparisons, and an = after = is the tail of ==; scanning
                    // continues past them.
                    if (prevC == '=' || prevC == '!' || prevC == '<' || prevC == '>') {
                        continue;
                    }
                    assignmentIndex = i;
                    operator = "=";
                    break;
                }
            }
        }

        // assignmentIndex above 0 keeps text such as "= 5", which has no target, from being
        // handled.
        if (assignmentIndex > 0 && operator != null) {
            String targetStr = expr.substring(0, assignmentIndex).trim();
            String rhsStr = expr.substring(assignmentIndex + operator.length()).trim();

            if (targetStr.isEmpty() || rhsStr.isEmpty()) {
                return null;
            }

            // A declaration-looking target such as "int x" is reduced to "x" when x is a visible
            // local, so "int x = 5" writes the existing local. Targets with a dot or a subscript
            // are left as they are.
            if (targetStr.contains(" ")) {
                if (!targetStr.contains("[") && !targetStr.contains(".")) {
                    String[] parts = targetStr.split("\\s+");
                    if (parts.length == 2) {
                        String varName = parts[1];
                        if (findLocalVariable(frame, varName) != null) {
                            targetStr = varName;
                        }
                    }
                }
            }

            if (!isValidLValue(targetStr)) {
                return null;
            }

            // The right side is evaluated first. For a compound operator the target's current
            // value is then read and combined with it.
            Value rhsVal = evaluate(vm, frame, rhsStr, sourceLevelPaths, timeoutMs);
            Value targetVal;

            if ("=".equals(operator)) {
                targetVal = rhsVal;
            } else {
                // A compound assignment needs a resolvable, non-null current value, or it throws.
                // With count holding 4, "count *= 3" writes and returns 12.
                Value currentVal = getValueOfLValue(vm, frame, targetStr, timeoutMs);
                if (currentVal == null) {
                    throw new IllegalArgumentException(
                            "Cannot apply compound assignment '" + operator + "' to null or unresolved target: " + targetStr);
                }
                String binaryOp = operator.substring(0, operator.length() - 1);
                targetVal = applyBinaryOp(vm, currentVal, rhsVal, binaryOp);
            }

            assignToLValue(vm, frame, targetStr, targetVal, sourceLevelPaths, timeoutMs);
            return targetVal;
        }
        return null;
    }

    /**
     * Accepts dotted identifier paths in which each part may carry a subscript, like "a.b[0].c",
     * and any text ending in ] that contains a [. A part with operators or spaces, like "a + b",
     * is rejected.
     */
    private static boolean isValidLValue(String expr) {
        if (expr == null || expr.isEmpty()) {
            return false;
        }
        // Text ending in ] is accepted without checking its base; the base is resolved later when
        // the element is read or written.
        if (expr.endsWith("]")) {
            return expr.contains("[");
        }
        String[] parts = expr.split("\\.");
        for (String part : parts) {
            part = part.trim();
            if (part.isEmpty()) {
                return false;
            }
            if (part.contains("[")) {
                part = part.substring(0, part.indexOf('[')).trim();
            }
            if (part.isEmpty()) {
                return false;
            }
            if (!Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads an l-value from, in order: this, a subscripted element, a local, a field of this, a
     * static field of the frame's declaring class, then a dotted chain. Locals come before fields,
     * as in Java, where a local hides a field of the same name. Returns null when nothing matches.
     */
    private static Value getValueOfLValue(
            VirtualMachine vm,
            StackFrame frame,
            String lValue,
            long timeoutMs) throws Exception {
        lValue = lValue.trim();
        if ("this".equals(lValue)) {
            return frame.thisObject();
        }
        if (lValue.endsWith("]")) {
            return evaluateArraySubscripts(vm, frame, lValue, timeoutMs);
        }
        LocalVariable lv = findLocalVariable(frame, lValue);
        if (lv != null) {
            return frame.getValue(lv);
        }
        // fieldByName on the runtime type also finds static fields, and ObjectReference.getValue
        // can read those as well.
        if (frame.thisObject() != null) {
            Field f = frame.thisObject().referenceType().fieldByName(lValue);
            if (f != null) {
                return frame.thisObject().getValue(f);
            }
        }
        // The declaring type's static fields are looked up here too, which resolves a static field
        // inside a static method whose frame has no this.
        if (frame.location() != null && frame.location().declaringType() instanceof ClassType) {
            ClassType ct = (ClassType) frame.location().declaringType();
            Field f = ct.fieldByName(lValue);
            if (f != null && f.isStatic()) {
                return ct.getValue(f);
            }
        }
        if (lValue.contains(".")) {
            return evaluateDotChain(vm, frame, lValue, timeoutMs);
        }
        return null;
    }

    /**
     * Writes a value to an l-value, trying the places in the same order as getValueOfLValue: an
     * array element, a local, a field of this, a static field of the declaring class, then
     * object.field or Class.field. Each write converts the value to the declared type through
     * coerceValue, so assigning 2.9 to an int local stores 2. Throws IllegalArgumentException when
     * no target resolves.
     */
    private static void assignToLValue(
            VirtualMachine vm,
            StackFrame frame,
            String lValue,
            Value targetVal,
            List<String> sourceLevelPaths,
            long timeoutMs) throws Exception {
        lValue = lValue.trim();
        if (lValue.endsWith("]")) {
            // Splits at the '[' that opens the last subscript, so "grid[i][j]" writes index j of
            // the array that "grid[i]" evaluates to, and "a[idx[0]]" index idx[0] of a. The index
            // is truncated to int: 2.9 writes element 2.
            int bracketIndex = lValue.length() - 1;
            // Walks left from the final ], counting nested brackets, until the [ that brings depth
            // to zero; bracketIndex ends on that [.
            for (int depth = 1; depth > 0 && bracketIndex > 0; ) {
                char c = lValue.charAt(--bracketIndex);
                if (c == ']') {
                    depth++;
                } else if (c == '[') {
                    depth--;
                }
            }
            String arrayPart = lValue.substring(0, bracketIndex).trim();
            String indicesPart = lValue.substring(bracketIndex + 1, lValue.length() - 1).trim();

            Value arrayVal = evaluate(vm, frame, arrayPart, sourceLevelPaths, timeoutMs);
            if (!(arrayVal instanceof ArrayReference)) {
                throw new IllegalArgumentException("Target is not an array: " + arrayPart);
            }
            ArrayReference arrRef = (ArrayReference) arrayVal;

            Value idxVal = evaluate(vm, frame, indicesPart, sourceLevelPaths, timeoutMs);
            if (!(idxVal instanceof PrimitiveValue) || idxVal instanceof BooleanValue) {
                throw new IllegalArgumentException("Array index is not a numeric expression: " + indicesPart);
            }
            int index = (int) toDouble((PrimitiveValue) idxVal);

            // The element is converted to the array's component type before the write. JDI's
            // setValue throws for an index outside the array.
            Type componentType = ((ArrayType) arrRef.type()).componentType();
            Value converted = coerceValue(vm, frame.thread(), componentType, targetVal);

            arrRef.setValue(index, converted);
            return;
        }

        LocalVariable lv = findLocalVariable(frame, lValue);
        if (lv != null) {
            // A local wins over a field of the same name.
            Value converted = coerceValue(vm, frame.thread(), lv.type(), targetVal);
            frame.setValue(lv, converted);
            return;
        }

        if (frame.thisObject() != null) {
            Field field = frame.thisObject().referenceType().fieldByName(lValue);
            if (field != null) {
                Value converted = coerceValue(vm, frame.thread(), field.type(), targetVal);
                frame.thisObject().setValue(field, converted);
                return;
            }
        }

        if (frame.location() != null && frame.location().declaringType() instanceof ClassType) {
            ClassType ct = (ClassType) frame.location().declaringType();
            Field f = ct.fieldByName(lValue);
            if (f != null && f.isStatic()) {
                Value converted = coerceValue(vm, frame.thread(), f.type(), targetVal);
                ct.setValue(f, converted);
                return;
            }
        }

        // A dotted target splits at the last dot. The prefix is evaluated as an object; if that
        // fails or gives no object, it is read as a class name, so "Config.limit = 5" writes the
        // static field limit.
        if (lValue.contains(".")) {
            int lastDot = lValue.lastIndexOf('.');
            String objPart = lValue.substring(0, lastDot).trim();
            String fieldPart = lValue.substring(lastDot + 1).trim();

            Value objVal = null;
            try {
                objVal = evaluate(vm, frame, objPart, sourceLevelPaths, timeoutMs);
            } catch (Exception ignored) {
                // objPart might be a class name
            }

            if (objVal instanceof ObjectReference) {
                ObjectReference objRef = (ObjectReference) objVal;
                Field field = objRef.referenceType().fieldByName(fieldPart);
                if (field != null) {
                    Value converted = coerceValue(vm, frame.thread(), field.type(), targetVal);
                    objRef.setValue(field, converted);
                    return;
                }
            } else {
                // resolveClass finds only classes already loaded in the target, trying java.lang,
                // java.util and java.io for simple names.
                ClassType staticClass = resolveClass(vm, objPart);
                if (staticClass != null) {
                    Field field = staticClass.fieldByName(fieldPart);
                    if (field != null && field.isStatic()) {
                        Value converted = coerceValue(vm, frame.thread(), field.type(), targetVal);
                        staticClass.setValue(field, converted);
                        return;
                    }
                }
            }
        }

        throw new IllegalArgumentException("Cannot resolve assignment target: " + lValue);
    }

    /**
     * Converts a value to a declared type before a JDI write. Numbers narrow or widen through
     * double (long through longValue). A number written to a boolean becomes true when it is
     * non-zero, and a number written to a box type is boxed in the target by valueOf, so 7 written
     * to a Long field becomes Long.valueOf(7L). An object written to a primitive is unboxed
     * through its value field and converted again. Other combinations pass through unchanged.
     */
    private static Value coerceValue(
            VirtualMachine vm,
            ThreadReference thread,
            Type targetType,
            Value sourceVal) {
        if (sourceVal == null) {
            return null;
        }
        // A null type, or a type with no name, leaves the value as given.
        String targetTypeName = targetType != null ? targetType.name() : null;
        if (targetTypeName == null) {
            return sourceVal;
        }

        if (sourceVal instanceof PrimitiveValue && !(sourceVal instanceof BooleanValue)) {
            PrimitiveValue prim = (PrimitiveValue) sourceVal;
            switch (targetTypeName) {
                case "int":
                    return vm.mirrorOf((int) toDouble(prim));
                case "long":
                    return vm.mirrorOf(prim.longValue());
                case "double":
                    return vm.mirrorOf(toDouble(prim));
                case "float":
                    return vm.mirrorOf((float) toDouble(prim));
                case "short":
                    return vm.mirrorOf((short) toDouble(prim));
                case "byte":
                    return vm.mirrorOf((byte) toDouble(prim));
                case "char":
                    return vm.mirrorOf((char) toDouble(prim));
                case "boolean":
                    return vm.mirrorOf(toDouble(prim) != 0.0);
                case "java.lang.Integer":
                    return boxValue(vm, thread, "java.lang.Integer", "(I)Ljava/lang/Integer;", vm.mirrorOf((int) toDouble(prim)));
                case "java.lang.Long":
                    return boxValue(vm, thread, "java.lang.Long", "(J)Ljava/lang/Long;", vm.mirrorOf(prim.longValue()));
                case "java.lang.Double":
                    return boxValue(vm, thread, "java.lang.Double", "(D)Ljava/lang/Double;", vm.mirrorOf(toDouble(prim)));
                case "java.lang.Float":
                    return boxValue(vm, thread, "java.lang.Float", "(F)Ljava/lang/Float;", vm.mirrorOf((float) toDouble(prim)));
                case "java.lang.Short":
                    return boxValue(vm, thread, "java.lang.Short", "(S)Ljava/lang/Short;", vm.mirrorOf((short) toDouble(prim)));
                case "java.lang.Byte":
                    return boxValue(vm, thread, "java.lang.Byte", "(B)Ljava/lang/Byte;", vm.mirrorOf((byte) toDouble(prim)));
                case "java.lang.Character":
                    return boxValue(vm, thread, "java.lang.Character", "(C)Ljava/lang/Character;", vm.mirrorOf((char) toDouble(prim)));
                default:
                    return sourceVal;
            }
        }

        // A boolean is converted only for a Boolean target; for any other target type it passes
        // through unchanged.
        if (sourceVal instanceof BooleanValue) {
            if ("java.lang.Boolean".equals(targetTypeName)) {
                return boxValue(vm, thread, "java.lang.Boolean", "(Z)Ljava/lang/Boolean;", sourceVal);
            }
            return sourceVal;
        }

        if (sourceVal instanceof ObjectReference) {
            if ("boolean".equals(targetTypeName) || "int".equals(targetTypeName)
                    || "long".equals(targetTypeName) || "double".equals(targetTypeName)
                    || "float".equals(targetTypeName) || "short".equals(targetTypeName)
                    || "byte".equals(targetTypeName) || "char".equals(targetTypeName)) {
                // If the object has no readable value field, the original object is returned
                // unchanged.
                Value unboxed = tryUnboxValue(vm, (ObjectReference) sourceVal);
                if (unboxed != null) {
                    return coerceValue(vm, thread, targetType, unboxed);
                }
            }
            return sourceVal;
        }

        return sourceVal;
    }

    /**
     * Boxes a primitive by calling the box class's static valueOf in the target. The method is
     * matched by JNI signature, so valueOf(String) is never chosen. INVOKE_SINGLE_THREADED resumes
     * only the given thread during the call. Without a thread, without a loaded box class, or on
     * any failure, the primitive itself is returned.
     */
    private static Value boxValue(
            VirtualMachine vm,
            ThreadReference thread,
            String boxClassName,
            String boxSignature,
            Value primitive) {
        if (thread == null) {
            return primitive;
        }
        try {
            List<ReferenceType> boxes = vm.classesByName(boxClassName);
            if (boxes.isEmpty() || !(boxes.get(0) instanceof ClassType)) {
                return primitive;
            }
            ClassType boxClass = (ClassType) boxes.get(0);
            for (Method m : boxClass.methodsByName("valueOf")) {
                // A null signature would accept the first static valueOf found; each caller in
                // coerceValue passes one.
                if (m.isStatic() && (boxSignature == null || boxSignature.equals(m.signature()))) {
                    return boxClass.invokeMethod(
                            thread,
                            m,
                            Collections.singletonList(primitive),
                            ObjectReference.INVOKE_SINGLE_THREADED);
                }
            }
        } catch (Exception ignored) {
            // fall back to primitive if boxing fails.
        }
        return primitive;
    }

    /**
     * Arithmetic and bitwise operators grouped by Java precedence, loosest first.
     * tryEvaluateBinaryArithmetic splits at the first tier with a top-level match, so the loosest
     * operator becomes the root. "1 + 2 * 3" splits at + into 1 and "2 * 3" and gives 7.
     */
    private static final String[][] ARITHMETIC_TIERS = new String[][] {
        {"|"},
        {"^"},
        {"&"},
        {">>>", ">>", "<<"},
        {"+", "-"},
        {"*", "/", "%"}
    };

    /**
     * Returns {index, length} for the last top-level match of any needle, or null. At each
     * position the needles are tried in array order, and the first that passes isOperatorMatch is
     * recorded. Later positions overwrite it, so the rightmost operator wins and "10 - 3 - 2"
     * splits into "10 - 3" and "2", giving 5 as Java's left associativity does.
     */
    private static int[] findLastTopLevel(String text, String... needles) {
        if (text == null || needles == null || needles.length == 0) {
            return null;
        }
        int depth = 0;
        char quote = '\0';
        int bestIndex = -1;
        String bestNeedle = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c == '\"' || c == '\'') && !isEscaped(text, i)) {
                if (quote == '\0') {
                    quote = c;
                } else if (quote == c) {
                    quote = '\0';
                }
                continue;
            }
            if (quote != '\0') {
                continue;
            }
            if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            } else if (depth == 0) {
                for (String needle : needles) {
                    int nl = needle.length();
                    if (i + nl > text.length()) {
                        continue;
                    }
                    if (!text.regionMatches(i, needle, 0, nl)) {
                        continue;
                    }
                    if (isOperatorMatch(text, i, needle)) {
                        bestIndex = i;
                        bestNeedle = needle;
                        break;
                    }
                }
            }
        }
        if (bestIndex >= 0) {
            return new int[]{bestIndex, bestNeedle.length()};
        }
        return null;
    }

    private static boolean isOperatorMatch(String text, int index, String needle) {
        int len = text.length();
        switch (needle) {
            case "+":
                if (index + 1 < len && (text.charAt(index + 1) == '+' || text.charAt(index + 1) == '=')) {
                    return false;
                }
                if (index > 0 && text.charAt(index - 1) == '+') {
                    return false;
                }
                break;
            case "-":
                if (index + 1 < len && (text.charAt(index + 1) == '-' || text.charAt(index + 1) == '=' || text.charAt(index + 1) == '>')) {
                    return false;
                }
                if (index > 0 && text.charAt(index - 1) == '-') {
                    return false;
                }
                // In "a - -b" the second minus follows another operator, so it fails this check.
                // The split happens at the first minus, giving a and -b.
                if (!hasPrecedingOperand(text, index)) {
                    return false;
                }
                break;
            case "*":
                if (index + 1 < len && text.charAt(index + 1) == '=') {
                    return false;
                }
                break;
            case "/":
                if (index + 1 < len && (text.charAt(index + 1) == '=' || text.charAt(index + 1) == '/' || text.charAt(index + 1) == '*')) {
                    return false;
                }
                break;
            case "%":
                if (index + 1 < len && text.charAt(index + 1) == '=') {
                    return false;
                }
                break;
            case "|":
                if (index + 1 < len && (text.charAt(index + 1) == '|' || text.charAt(index + 1) == '=')) {
                    return false;
                }
                if (index > 0 && text.charAt(index - 1) == '|') {
                    return false;
                }
                break;
            case "&":
                if (index + 1 < len && (text.charAt(index + 1) == '&' || text.charAt(index + 1) == '=')) {
                    return false;
                }
                if (index > 0 && text.charAt(index - 1) == '&') {
                    return false;
                }
                break;
            case "^":
                if (index + 1 < len && text.charAt(index + 1) == '=') {
                    return false;
                }
                break;
            case "<<":
                if (index + 2 < len && text.charAt(index + 2) == '=') {
                    return false;
                }
                break;
            case ">>":
                if (index + 2 < len && (text.charAt(index + 2) == '=' || text.charAt(index + 2) == '>')) {
                    return false;
                }
                if (index > 0 && text.charAt(index - 1) == '>') {
                    return false;
                }
                break;
            case ">>>":
                if (index + 3 < len && text.charAt(index + 3) == '=') {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Looks back past whitespace to the previous character. A letter, digit, _, $, closing bracket
     * or quote means the minus is binary. At the start of the text, or after another operator, it
     * is unary.
     */
    private static boolean hasPrecedingOperand(String text, int minusIndex) {
        for (int i = minusIndex - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == ')' || c == ']' || c == '"' || c == '\'';
        }
        return false;
    }

    /**
     * Tries each tier from loosest to tightest. Within a tier the rightmost operator splits the
     * text, both sides are evaluated recursively, and applyBinaryOp combines them. A null result,
     * from an unsupported type pair or an integer division by zero, moves on to the next tier.
     */
    private static Value tryEvaluateBinaryArithmetic(
            VirtualMachine vm,
            StackFrame frame,
            String expr,
            List<String> sourceLevelPaths,
            long timeoutMs) {
        for (String[] needles : ARITHMETIC_TIERS) {
            int[] found = findLastTopLevel(expr, needles);
            if (found == null) {
                continue;
            }
            int opIndex = found[0];
            int opLen = found[1];
            String operator = expr.substring(opIndex, opIndex + opLen);
            // An operator at the start or end of the text has no left or right operand, so that
            // tier is skipped.
            if (opIndex <= 0 || opIndex + opLen >= expr.length()) {
                continue;
            }
            String leftStr = expr.substring(0, opIndex).trim();
            String rightStr = expr.substring(opIndex + opLen).trim();
            try {
                Value left = evaluate(vm, frame, leftStr, sourceLevelPaths, timeoutMs);
                Value right = evaluate(vm, frame, rightStr, sourceLevelPaths, timeoutMs);
                Value result = applyBinaryOp(vm, left, right, operator);
                if (result != null) {
                    return result;
                }
            } catch (Exception ignored) {
                // fall through
            }
        }
        return null;
    }

    /**
     * Combines two evaluated operands. + with a string on either side concatenates their text
     * forms. Two booleans support only &, | and ^. Otherwise both must be non-boolean primitives:
     * any float or double makes it a double operation (float with float included), any long a long
     * operation, and the rest run in int. So 7 / 2 gives 3 and 7.0 / 2 gives 3.5. Anything
     * unsupported returns null.
     */
    private static Value applyBinaryOp(VirtualMachine vm, Value left, Value right, String operator) {
        if (left == null || right == null) {
            return null;
        }

        if ("+".equals(operator)) {
            if (left instanceof StringReference || right instanceof StringReference) {
                String ls = stringifyValue(left);
                String rs = stringifyValue(right);
                return vm.mirrorOf(ls + rs);
            }
        }

        if (left instanceof BooleanValue && right instanceof BooleanValue) {
            boolean lv = ((BooleanValue) left).value();
            boolean rv = ((BooleanValue) right).value();
            switch (operator) {
                case "&":
                    return vm.mirrorOf(lv & rv);
                case "|":
                    return vm.mirrorOf(lv | rv);
                case "^":
                    return vm.mirrorOf(lv ^ rv);
                default:
                    return null;
            }
        }

        if (!(left instanceof PrimitiveValue) || !(right instanceof PrimitiveValue)) {
            return null;
        }
        if (left instanceof BooleanValue || right instanceof BooleanValue) {
            return null;
        }

        PrimitiveValue lPrim = (PrimitiveValue) left;
        PrimitiveValue rPrim = (PrimitiveValue) right;

        boolean isFloat = lPrim instanceof DoubleValue || rPrim instanceof DoubleValue
                || lPrim instanceof FloatValue || rPrim instanceof FloatValue;
        boolean isLong = lPrim instanceof LongValue || rPrim instanceof LongValue;

        if (isFloat) {
            double l = toDouble(lPrim);
            double r = toDouble(rPrim);
            switch (operator) {
                case "+":
                    return vm.mirrorOf(l + r);
                case "-":
                    return vm.mirrorOf(l - r);
                case "*":
                    return vm.mirrorOf(l * r);
                case "/":
                    return vm.mirrorOf(l / r);
                case "%":
                    return vm.mirrorOf(l % r);
                default:
                    return null;
            }
        } else if (isLong) {
            long l = lPrim.longValue();
            long r = rPrim.longValue();
            switch (operator) {
                case "+":
                    return vm.mirrorOf(l + r);
                case "-":
                    return vm.mirrorOf(l - r);
                case "*":
                    return vm.mirrorOf(l * r);
                case "/":
                    // Integer division or remainder by zero gives null instead of throwing.
                    // Floating division by zero follows IEEE rules and gives an infinity or NaN.
                    return r == 0 ? null : vm.mirrorOf(l / r);
                case "%":
                    return r == 0 ? null : vm.mirrorOf(l % r);
                case "&":
                    return vm.mirrorOf(l & r);
                case "|":
                    return vm.mirrorOf(l | r);
                case "^":
                    return vm.mirrorOf(l ^ r);
                case "<<":
                    // The shift distance is cast to int, and Java then uses only its low six bits
                    // for a long shift.
                    return vm.mirrorOf(l << (int) r);
                case ">>":
                    return vm.mirrorOf(l >> (int) r);
                case ">>>":
                    return vm.mirrorOf(l >>> (int) r);
                default:
                    return null;
            }
        } else {
            // byte, short, char and int operands are combined as int, so a char plus 1 gives an
            // int, not a char.
            int l = (int) toDouble(lPrim);
            int r = (int) toDouble(rPrim);
            switch (operator) {
                case "+":
                    return vm.mirrorOf(l + r);
                case "-":
                    return vm.mirrorOf(l - r);
                case "*":
                    return vm.mirrorOf(l * r);
                case "/":
                    return r == 0 ? null : vm.mirrorOf(l / r);
                case "%":
                    return r == 0 ? null : vm.mirrorOf(l % r);
                case "&":
                    return vm.mirrorOf(l & r);
                case "|":
                    return vm.mirrorOf(l | r);
                case "^":
                    return vm.mirrorOf(l ^ r);
                case "<<":
                    return vm.mirrorOf(l << r);
                case ">>":
                    return vm.mirrorOf(l >> r);
                case ">>>":
                    return vm.mirrorOf(l >>> r);
                default:
                    return null;
            }
        }
    }

    /**
     * Text form used for string concatenation: a string's own contents, null as "null", an array
     * as its type name followed by its length in brackets, and anything else via the mirror's
     * toString.
     */
    private static String stringifyValue(Value val) {
        if (val == null) {
            return "null";
        }
        if (val instanceof StringReference) {
            return ((StringReference) val).value();
        }
        if (val instanceof PrimitiveValue) {
            return val.toString();
        }
        if (val instanceof ArrayReference) {
            ArrayReference arr = (ArrayReference) val;
            return arr.type().name() + "[" + arr.length() + "]";
        }
        return val.toString();
    }

    /**
     * Numbers compare as doubles, so 'a' == 97 and 1 == 1.0 are true; two integral values compare
     * exactly, as longs, since longs past 2^53 share a double. Strings compare by content
     * for == and !=, not by reference as Java's == would. With a null operand only == and != can
     * be true; ordering comparisons then give false. Other object pairs fall back to Value.equals.
     */
    private static boolean compareValues(Value left, Value right, String operator) {
        if (left == null || right == null) {
            if ("==".equals(operator)) {
                return left == right;
            }
            if ("!=".equals(operator)) {
                return left != right;
            }
            return false;
        }
        if (left instanceof BooleanValue && right instanceof BooleanValue) {
            boolean l = ((BooleanValue) left).value();
            boolean r = ((BooleanValue) right).value();
            if ("==".equals(operator)) {
                return l == r;
            }
            if ("!=".equals(operator)) {
                return l != r;
            }
            return false;
        }
        if (left instanceof PrimitiveValue && right instanceof PrimitiveValue) {
            double l = toDouble((PrimitiveValue) left);
            double r = toDouble((PrimitiveValue) right);
            if (!(left instanceof DoubleValue || left instanceof FloatValue
                    || right instanceof DoubleValue || right instanceof FloatValue)) {
                // For two integral values, l becomes the result of Long.compare and r becomes 0,
                // so the switch below compares that sign with zero. 3 < 5 gives l = -1 and r = 0,
                // and -1 < 0 is true.
                l = Long.compare(((PrimitiveValue) left).longValue(), ((PrimitiveValue) right).longValue());
                r = 0;
            }
            switch (operator) {
                case "==":
                    return l == r;
                case "!=":
                    return l != r;
                case ">":
                    return l > r;
                case "<":
                    return l < r;
                case ">=":
                    return l >= r;
                case "<=":
                    return l <= r;
                default:
                    break;
            }
        }
        if (left instanceof StringReference && right instanceof StringReference) {
            String ls = ((StringReference) left).value();
            String rs = ((StringReference) right).value();
            if ("==".equals(operator)) {
                return ls.equals(rs);
            }
            if ("!=".equals(operator)) {
                return !ls.equals(rs);
            }
        }
        // The remaining pairs use Value.equals. For object references, JDI mirrors are equal when
        // they denote the same object in the same VM, so this tests identity.
        if ("==".equals(operator)) {
            return left.equals(right);
        }
        if ("!=".equals(operator)) {
            return !left.equals(right);
        }
        return false;
    }

    /**
     * Widens any primitive mirror to double. BooleanValue is the only PrimitiveValue subtype not
     * listed, so booleans give 0.0. A long beyond 2^53 loses low digits in this conversion.
     */
    private static double toDouble(PrimitiveValue v) {
        if (v instanceof DoubleValue) {
            return ((DoubleValue) v).value();
        }
        if (v instanceof FloatValue) {
            return ((FloatValue) v).value();
        }
        if (v instanceof LongValue) {
            return ((LongValue) v).value();
        }
        if (v instanceof IntegerValue) {
            return ((IntegerValue) v).value();
        }
        if (v instanceof ShortValue) {
            return ((ShortValue) v).value();
        }
        if (v instanceof ByteValue) {
            return ((ByteValue) v).value();
        }
        if (v instanceof CharValue) {
            return ((CharValue) v).value();
        }
        return 0.0;
    }

    /**
     * Resolves the head first, then walks the remaining parts as fields, method calls, array
     * length and subscripts. Head order: new-expression, this, a method call, a subscripted name,
     * a local, a field of this. A method call is tried on this, then as a static on the frame's
     * class, then on Math, then on Objects, so "max(a, b)" resolves to Math.max when neither class
     * has a max. A null or primitive partway through gives null rather than an exception; a last
     * call that ran and returned null throws CallReturnedNull.
     */
    private static Value evaluateDotChain(
            VirtualMachine vm,
            StackFrame frame,
            String expr,
            long timeoutMs) throws Exception {
        // Top-level dots split the text, so "list.get(i.j).size()" becomes list, get(i.j) and
        // size().
        List<String> parts = splitDotChain(expr);
        if (parts.isEmpty()) {
            return null;
        }

        String firstPart = parts.get(0);
        Value current = null;
        int startIndex = 1;

        // A leading new-expression is created first, and the rest of the chain runs on the new
        // object. Its arguments are evaluated with no extra source paths.
        if (firstPart.startsWith("new ")) {
            current = tryEvaluateNew(vm, frame, firstPart, Collections.<String> emptyList(), timeoutMs);
            startIndex = 1;
        } else if (firstPart.equals("this")) {
            current = frame.thisObject();
            startIndex = 1;
        } else if (isMethodInvocation(firstPart)) {
            ObjectReference thisObj = frame.thisObject();
            if (thisObj != null) {
                try {
                    current = invokeSingleMethod(vm, frame, thisObj, firstPart, timeoutMs);
                } catch (Exception ignored) {
                }
            }
            if (current == null) {
                ReferenceType declaringType = frame.location().declaringType();
                if (declaringType instanceof ClassType) {
                    try {
                        current = invokeStaticMethod(vm, frame, (ClassType) declaringType, firstPart, timeoutMs);
                    } catch (Exception ignored) {
                    }
                }
            }
            if (current == null) {
                ClassType mathClass = resolveClass(vm, "java.lang.Math");
                if (mathClass != null) {
                    try {
                        current = invokeStaticMethod(vm, frame, mathClass, firstPart, timeoutMs);
                    } catch (Exception ignored) {
                    }
                }
            }
            if (current == null) {
                ClassType objectsClass = resolveClass(vm, "java.util.Objects");
                if (objectsClass != null) {
                    try {
                        current = invokeStaticMethod(vm, frame, objectsClass, firstPart, timeoutMs);
                    } catch (Exception ignored) {
                    }
                }
            }
            startIndex = 1;
        } else if (firstPart.contains("[") && firstPart.endsWith("]")) {
            current = evaluateArraySubscripts(vm, frame, firstPart, timeoutMs);
            startIndex = 1;
        } else {
            // A plain head is a local first, then a field of this. If neither matches, current
            // stays null and the head is tried as a class name below.
            LocalVariable lv = findLocalVariable(frame, firstPart);
            if (lv != null) {
                current = frame.getValue(lv);
                startIndex = 1;
            } else if (frame.thisObject() != null) {
                ObjectReference ths = frame.thisObject();
                Field f = ths.referenceType().fieldByName(firstPart);
                if (f != null) {
                    current = ths.getValue(f);
                    startIndex = 1;
                }
            }
        }

        // Static access: the head, or the shortest dotted prefix that names a loaded class, is
        // taken as a class, and the next part is a static call or a static field. For
        // "java.util.Collections.emptyList()", "java" and "java.util" name no class,
        // "java.util.Collections" does, consumed becomes 3, and emptyList() is invoked.
        if (current == null) {
            ClassType staticClass = resolveClass(vm, firstPart);
            int consumed = 0;
            if (staticClass == null) {
                StringBuilder fqn = new StringBuilder(firstPart);
                for (int i = 1; i < parts.size(); i++) {
                    fqn.append(".").append(parts.get(i));
                    ClassType ct = resolveClass(vm, fqn.toString());
                    if (ct != null) {
                        staticClass = ct;
                        consumed = i + 1;
                        break;
                    }
                }
            } else {
                consumed = 1;
            }

            if (staticClass != null && consumed < parts.size()) {
                String memberPart = parts.get(consumed);
                if (isMethodInvocation(memberPart)) {
                    current = invokeStaticMethod(vm, frame, staticClass, memberPart, timeoutMs);
                    if (current == null && consumed == parts.size() - 1) {
                        throw new CallReturnedNull();
                    }
                } else {
                    Field f = staticClass.fieldByName(memberPart);
                    if (f != null && f.isStatic()) {
                        current = staticClass.getValue(f);
                    }
                }
                // startIndex moves past the class name and the member just used. If the member was
                // missing, current stays null and the chain gives null.
                startIndex = consumed + 1;
            }
        }

        // An unresolved head, or a null value at the head, ends the chain with null.
        if (current == null) {
            return null;
        }

        for (int i = startIndex; i < parts.size(); i++) {
            String part = parts.get(i);
            // A part with subscripts, like "items[0]" or "get(1)[2]", reads its member and then
            // indexes it in evaluateSubscriptsOnValue.
            if (part.contains("[") && part.endsWith("]")) {
                current = evaluateSubscriptsOnValue(vm, frame, current, part, timeoutMs);
                continue;
            }
            // A primitive or null value partway through ends the chain with null, so "x.length" on
            // an int x gives null rather than an error.
            if (!(current instanceof ObjectReference)) {
                return null;
            }
            ObjectReference ref = (ObjectReference) current;
            if (isMethodInvocation(part)) {
                current = invokeSingleMethod(vm, frame, ref, part, timeoutMs);
                if (current == null && i == parts.size() - 1) {
                    throw new CallReturnedNull();
                }
            } else {
                // length on an array reads the array's length directly, since arrays expose no
                // length field through JDI.
                if (ref instanceof ArrayReference && "length".equals(part)) {
                    current = vm.mirrorOf(((ArrayReference) ref).length());
                } else {
                    Field f = ref.referenceType().fieldByName(part);
                    if (f == null) {
                        return null;
                    }
                    current = ref.getValue(f);
                }
            }
        }
        return current;
    }

    /** Thrown when the last call of a chain ran and returned null, so no later step runs it again. */
    private static final class CallReturnedNull extends Exception {
    }

    /**
     * A part counts as a call when it contains ( and ends with ). Chains are already split at
     * top-level dots, so this sees only one segment.
     */
    private static boolean isMethodInvocation(String part) {
        return part.contains("(") && part.endsWith(")");
    }

    /**
     * Splits at dots outside brackets and quotes, trims each part and drops empty segments.
     * "a.b(c.d)[x.y]" gives a and b(c.d)[x.y].
     */
    private static List<String> splitDotChain(String expr) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        char quote = '\0';
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if ((c == '\"' || c == '\'') && !isEscaped(expr, i)) {
                if (quote == '\0') {
                    quote = c;
                } else if (quote == c) {
                    quote = '\0';
                }
                current.append(c);
                continue;
            }
            if (quote != '\0') {
                current.append(c);
                continue;
            }
            if (c == '(' || c == '[' || c == '{') {
                depth++;
                current.append(c);
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
                current.append(c);
            } else if (c == '.' && depth == 0) {
                if (current.length() > 0) {
                    parts.add(current.toString().trim());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            parts.add(current.toString().trim());
        }
        return parts;
    }

    /**
     * Splits an argument list at top-level commas and trims each piece, so a, f(b, c) and a quoted
     * "x,y" stay three arguments. A blank string gives an empty list. A trailing comma adds no
     * empty argument, but "a,,b" keeps an empty middle one.
     */
    private static List<String> splitArguments(String argsStr) {
        List<String> args = new ArrayList<>();
        if (argsStr == null || argsStr.trim().isEmpty()) {
            return args;
        }
        int depth = 0;
        char quote = '\0';
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < argsStr.length(); i++) {
            char c = argsStr.charAt(i);
            if ((c == '\"' || c == '\'') && !isEscaped(argsStr, i)) {
                if (quote == '\0') {
                    quote = c;
                } else if (quote == c) {
                    quote = '\0';
                }
                current.append(c);
                continue;
            }
            if (quote != '\0') {
                current.append(c);
                continue;
            }
            if (c == '(' || c == '[' || c == '{') {
                depth++;
                current.append(c);
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
                current.append(c);
            } else if (c == ',' && depth == 0) {
                args.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            args.add(current.toString().trim());
        }
        return args;
    }

    /**
     * Handles "new T[n]" for a single dimension and "new C(args)". An array needs the T[] type
     * already loaded in the target. A length that is not a primitive, or more than one dimension,
     * moves on to the constructor branch, which also declines text without parentheses. For a
     * class, generic arguments are dropped, the class is resolved among loaded classes, the
     * arguments are evaluated, and a constructor is picked by arity and type.
     */
    private static Value tryEvaluateNew(
            VirtualMachine vm,
            StackFrame frame,
            String expr,
            List<String> sourceLevelPaths,
            long timeoutMs) throws Exception {
        expr = expr.trim();
        if (!expr.startsWith("new ") || expr.length() < 5) {
            return null;
        }
        String afterNew = expr.substring(4).trim();
        if (afterNew.contains("[") && afterNew.endsWith("]")) {
            int firstBracket = afterNew.indexOf('[');
            int lastBracket = afterNew.lastIndexOf(']');
            String typeName = afterNew.substring(0, firstBracket).trim();
            String dimExpr = afterNew.substring(firstBracket + 1, lastBracket).trim();
            if (!dimExpr.contains("[") && !dimExpr.contains("]")) {
                Value dimVal = evaluate(vm, frame, dimExpr, sourceLevelPaths, timeoutMs);
                if (dimVal instanceof PrimitiveValue) {
                    // intValue truncates, so a dimension that evaluates to 2.7 gives an array of
                    // length 2.
                    int length = ((PrimitiveValue) dimVal).intValue();
                    ArrayReference arrayRef = createArrayInstance(vm, typeName, length);
                    return arrayRef;
                }
            }
        }
        if (afterNew.contains("(") && afterNew.endsWith(")")) {
            int parenIdx = afterNew.indexOf('(');
            String className = afterNew.substring(0, parenIdx).trim();
            int genericIdx = className.indexOf('<');
            if (genericIdx > 0) {
                className = className.substring(0, genericIdx).trim();
            }
            String argsStr = afterNew.substring(parenIdx + 1, afterNew.length() - 1).trim();
            ClassType classType = resolveClass(vm, className);
            if (classType == null) {
                return null;
            }
            List<Value> args = resolveMethodArguments(vm, frame, argsStr, timeoutMs);
            Method constructor = findMatchingConstructor(classType, args);
            if (constructor != null) {
                return invokeConstructorWithWatchdog(classType, frame.thread(), constructor, args, timeoutMs);
            }
        }
        return null;
    }

    /**
     * Picks a constructor with as many parameters as there are arguments. It takes the first whose
     * parameters all accept their argument according to scoreArgumentCompatibility, or else the
     * first of that arity. Returns null when no constructor has the right arity.
     */
    private static Method findMatchingConstructor(ClassType classType, List<Value> args) {
        List<Method> candidates = new ArrayList<>();
        for (Method m : classType.methodsByName("<init>")) {
            if (m.argumentTypeNames().size() == args.size()) {
                candidates.add(m);
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        // A single no-argument candidate needs no scoring.
        if (candidates.size() == 1 && args.isEmpty()) {
            return candidates.get(0);
        }
        for (Method m : candidates) {
            try {
                List<String> paramTypes = m.argumentTypeNames();
                boolean compatible = true;
                for (int i = 0; i < args.size(); i++) {
                    if (!isArgumentCompatible(args.get(i), paramTypes.get(i))) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) {
                    return m;
                }
            } catch (Exception ignored) {
            }
        }
        // If no candidate fits by score, the first of the right arity is still returned.
        return candidates.get(0);
    }

    /**
     * Runs newInstance on the watchdog pool and waits up to timeoutMs. Unlike invokeWithWatchdog,
     * a zero or negative value is used as given, with no default. A constructor that throws in the
     * target is reported by the thrown exception's class name.
     */
    private static Value invokeConstructorWithWatchdog(
            ClassType classType,
            ThreadReference thread,
            Method constructor,
            List<Value> args,
            long timeoutMs) throws Exception {
        Callable<Value> callable = () -> classType.newInstance(thread, constructor, args, ObjectReference.INVOKE_SINGLE_THREADED);
        Future<Value> future = WATCHDOG_POOL.submit(callable);
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the pool thread running the call; the error then reports the
            // limit that was exceeded.
            future.cancel(true);
            throw new RuntimeException("Constructor invocation timed out (> " + timeoutMs + "ms)");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof InvocationException) {
                InvocationException ie = (InvocationException) cause;
                throw new RuntimeException("Constructor threw: " + ie.exception().referenceType().name());
            } else if (cause instanceof Exception) {
                throw (Exception) cause;
            } else {
                throw new RuntimeException("Constructor invocation failed: " + cause.getMessage(), cause);
            }
        }
    }

    /**
     * Finds the array type by name, such as "int[]". For a simple name with no dot it also tries
     * the java.lang form, so "String" finds the String array type. JDI lists only array types
     * already loaded in the target, so an unloaded one gives null. A type name that already ends
     * in [] is not given another pair.
     */
    private static ArrayReference createArrayInstance(VirtualMachine vm, String typeName, int length) {
        String arrayTypeName = typeName.endsWith("[]") ? typeName : typeName + "[]";
        List<ReferenceType> classes = vm.classesByName(arrayTypeName);
        if (classes.isEmpty()) {
            if (!typeName.contains(".")) {
                classes = vm.classesByName("java.lang." + arrayTypeName);
            }
        }
        if (!classes.isEmpty() && classes.get(0) instanceof ArrayType) {
            return ((ArrayType) classes.get(0)).newInstance(length);
        }
        return null;
    }

    /**
     * Finds a loaded class by exact name. A name without a dot is also tried under java.lang,
     * java.util and java.io, in that order, so "Math" finds java.lang.Math. When several loaders
     * have loaded the name, the first ClassType in JDI's list is used, and interfaces and array
     * types are skipped.
     */
    static ClassType resolveClass(VirtualMachine vm, String className) {
        if (vm == null || className == null || className.isEmpty()) {
            return null;
        }
        List<ReferenceType> classes = vm.classesByName(className);
        if (classes == null || classes.isEmpty()) {
            if (!className.contains(".")) {
                classes = vm.classesByName("java.lang." + className);
                if (classes == null || classes.isEmpty()) {
                    classes = vm.classesByName("java.util." + className);
                }
                if (classes == null || classes.isEmpty()) {
                    classes = vm.classesByName("java.io." + className);
                }
            }
        }
        if (classes != null && !classes.isEmpty()) {
            for (ReferenceType rt : classes) {
                if (rt instanceof ClassType) {
                    return (ClassType) rt;
                }
            }
        }
        return null;
    }

    /**
     * Reads a subscripted name such as "grid[1][2]". The base before the first [ must be this, a
     * local, or a field of this; anything else, including a dotted base, gives null.
     */
    private static Value evaluateArraySubscripts(
            VirtualMachine vm,
            StackFrame frame,
            String expr,
            long timeoutMs) throws Exception {
        int firstBracket = expr.indexOf('[');
        String base = expr.substring(0, firstBracket).trim();
        String subscripts = expr.substring(firstBracket);
        Value current = null;
        if ("this".equals(base)) {
            current = frame.thisObject();
        } else {
            LocalVariable lv = findLocalVariable(frame, base);
            if (lv != null) {
                current = frame.getValue(lv);
            } else if (frame.thisObject() != null) {
                ObjectReference ths = frame.thisObject();
                Field f = ths.referenceType().fieldByName(base);
                if (f != null) {
                    current = ths.getValue(f);
                }
            }
        }
        if (current == null) {
            return null;
        }
        return evaluateSubscriptsOnValue(vm, frame, current, subscripts, timeoutMs);
    }

    /**
     * Applies "member[...][...]" to an already resolved value. An optional member before the first
     * [ is read as a field or a call on current. Each subscript then indexes an array, a List via
     * get(int), or a Map via get(key). A negative or too-large array index, a missing member, or a
     * value that cannot be indexed gives null instead of an exception.
     */
    private static Value evaluateSubscriptsOnValue(
            VirtualMachine vm,
            StackFrame frame,
            Value current,
            String path,
            long timeoutMs) throws Exception {
        int firstBracket = path.indexOf('[');
        if (firstBracket < 0) {
            return current;
        }
        String base = path.substring(0, firstBracket).trim();
        String subscripts = path.substring(firstBracket);
        if (!base.isEmpty()) {
            if (!(current instanceof ObjectReference)) {
                return null;
            }
            ObjectReference ref = (ObjectReference) current;
            if (isMethodInvocation(base)) {
                current = invokeSingleMethod(vm, frame, ref, base, timeoutMs);
            } else {
                Field f = ref.referenceType().fieldByName(base);
                if (f == null) {
                    return null;
                }
                current = ref.getValue(f);
            }
        }
        int pos = 0;
        while (pos < subscripts.length() && subscripts.charAt(pos) == '[') {
            int closeIdx = findMatchingClosingBracket(subscripts, pos);
            if (closeIdx < 0) {
                break;
            }
            String indexExpr = subscripts.substring(pos + 1, closeIdx).trim();
            if (current == null) {
                return null;
            }
            if (current instanceof ArrayReference) {
                int index = -1;
                try {
                    // A plain integer is parsed directly. Other index text is evaluated in the
                    // frame, and a non-numeric result leaves index at -1, which returns null.
                    index = Integer.parseInt(indexExpr);
                } catch (NumberFormatException e) {
                    Value idxVal = evaluate(vm, frame, indexExpr, timeoutMs);
                    if (idxVal instanceof PrimitiveValue) {
                        index = ((PrimitiveValue) idxVal).intValue();
                    }
                }
                if (index < 0) {
                    return null;
                }
                ArrayReference arrRef = (ArrayReference) current;
                // An index past the end gives null, so "arr[10]" on a three-element array reads as
                // null rather than throwing.
                if (index >= arrRef.length()) {
                    return null;
                }
                current = arrRef.getValue(index);
            } else if (current instanceof ObjectReference) {
                ObjectReference objRef = (ObjectReference) current;
                if (isListInstance(objRef)) {
                    int index = -1;
                    try {
                        index = Integer.parseInt(indexExpr);
                    } catch (NumberFormatException e) {
                        Value idxVal = evaluate(vm, frame, indexExpr, timeoutMs);
                        if (idxVal instanceof PrimitiveValue) {
                            index = ((PrimitiveValue) idxVal).intValue();
                        }
                    }
                    if (index < 0) {
                        return null;
                    }
                    // The list index is turned back into text, so "get(3)" goes through method
                    // lookup like any call. An index past the list's size makes the target throw,
                    // and that is reported through invokeWithWatchdog.
                    current = invokeSingleMethod(vm, frame, objRef, "get(" + index + ")", timeoutMs);
                } else if (isMapInstance(objRef)) {
                    // For a Map the raw subscript text becomes the call's argument text, so map
                    // with a quoted "k" calls get("k"), and map[key] passes the local key.
                    current = invokeSingleMethod(vm, frame, objRef, "get(" + indexExpr + ")", timeoutMs);
                } else {
                    return null;
                }
            } else {
                return null;
            }
            pos = closeIdx + 1;
        }
        return current;
    }

    /**
     * Returns the index of the ] that closes the [ at startIndex, or -1 if it is never closed.
     * Brackets inside quoted text are skipped, so a subscript holding a quoted ] closes at the
     * real final ].
     */
    private static int findMatchingClosingBracket(String text, int startIndex) {
        int depth = 0;
        char quote = '\0';
        for (int i = startIndex; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != '\0') {
                if (c == quote && !isEscaped(text, i)) {
                    quote = '\0';
                }
                continue;
            }
            if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * True for an object whose type is named java.util.List, or starts with the ArrayList or
     * LinkedList name, or whose class implements java.util.List among all its interfaces. Lookup
     * errors give false.
     */
    private static boolean isListInstance(Value val) {
        if (!(val instanceof ObjectReference)) {
            return false;
        }
        try {
            ObjectReference ref = (ObjectReference) val;
            ReferenceType rt = ref.referenceType();
            String name = rt.name();
            if (name.equals("java.util.List")
                    || name.startsWith("java.util.ArrayList")
                    || name.startsWith("java.util.LinkedList")) {
                return true;
            }
            if (rt instanceof ClassType) {
                ClassType ct = (ClassType) rt;
                for (InterfaceType it : ct.allInterfaces()) {
                    if ("java.util.List".equals(it.name())) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * The Map counterpart of isListInstance, checking HashMap, TreeMap and ConcurrentHashMap names
     * and then all implemented interfaces for java.util.Map.
     */
    private static boolean isMapInstance(Value val) {
        if (!(val instanceof ObjectReference)) {
            return false;
        }
        try {
            ObjectReference ref = (ObjectReference) val;
            ReferenceType rt = ref.referenceType();
            String name = rt.name();
            if (name.equals("java.util.Map")
                    || name.startsWith("java.util.HashMap")
                    || name.startsWith("java.util.TreeMap")
                    || name.startsWith("java.util.concurrent.ConcurrentHashMap")) {
                return true;
            }
            if (rt instanceof ClassType) {
                ClassType ct = (ClassType) rt;
                for (InterfaceType it : ct.allInterfaces()) {
                    if ("java.util.Map".equals(it.name())) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Turns argument text into values, cheapest first: a literal, a visible local, a field of
     * this, then a full evaluate with no source paths and a time limit of at most 1000 ms. An
     * argument that fails to evaluate becomes null, so overload scoring treats it as a null
     * reference.
     */
    private static List<Value> resolveMethodArguments(
            VirtualMachine vm,
            StackFrame frame,
            String argsStr,
            long timeoutMs) {
        List<Value> args = new ArrayList<>();
        if (argsStr == null || argsStr.trim().isEmpty()) {
            return args;
        }
        for (String argStr : splitArguments(argsStr)) {
            argStr = argStr.trim();
            Value literal = tryEvaluateLiteral(vm, argStr);
            if (literal != null) {
                args.add(literal);
                continue;
            }
            LocalVariable lv = findLocalVariable(frame, argStr);
            if (lv != null) {
                args.add(frame.getValue(lv));
                continue;
            }
            if (frame.thisObject() != null) {
                Field field = frame.thisObject().referenceType().fieldByName(argStr);
                if (field != null) {
                    args.add(frame.thisObject().getValue(field));
                    continue;
                }
            }
            try {
                Value evaluated = evaluate(vm, frame, argStr, Collections.<String> emptyList(),
                        Math.min(timeoutMs, 1000));
                args.add(evaluated);
            } catch (Exception ignored) {
                args.add(null);
            }
        }
        return args;
    }

    /**
     * Primitive type names, with void included. Scoring uses this to reject a null argument for a
     * primitive parameter.
     */
    private static boolean isPrimitiveType(String type) {
        if (type == null) {
            return false;
        }
        return type.equals("int") || type.equals("long") || type.equals("boolean") || type.equals("double")
                || type.equals("float") || type.equals("char") || type.equals("byte")
                || type.equals("short") || type.equals("void");
    }

    /**
     * Scores how well an argument fits a parameter type name; -1 means incompatible. An exact
     * primitive or type match scores 100, its box 90, a widening 60 or 70, Number 40 and Object
     * 10. A superclass scores 70 one level up and 10 less per further level, never below 20. Null
     * fits any reference parameter at 50 (Object 10) but no primitive. For Math.max with two ints,
     * max(int,int) totals 200, against 120 for each of the long, float and double forms.
     */
    private static int scoreArgumentCompatibility(Value arg, String paramType) {
        if (arg == null) {
            return isPrimitiveType(paramType) ? -1 : (("java.lang.Object".equals(paramType)) ? 10 : 50);
        }
        // Object accepts every argument, primitives included, at the lowest positive score, so any
        // better-typed overload outranks it.
        if ("java.lang.Object".equals(paramType)) {
            return 10;
        }
        if (arg instanceof IntegerValue) {
            if (paramType.equals("int")) {
                return 100;
            }
            if (paramType.equals("java.lang.Integer")) {
                return 90;
            }
            if (paramType.equals("long") || paramType.equals("double") || paramType.equals("float")) {
                return 60;
            }
            if (paramType.equals("java.lang.Number")) {
                return 40;
            }
        }
        if (arg instanceof LongValue) {
            if (paramType.equals("long")) {
                return 100;
            }
            if (paramType.equals("java.lang.Long")) {
                return 90;
            }
            if (paramType.equals("double") || paramType.equals("float")) {
                return 60;
            }
            if (paramType.equals("java.lang.Number")) {
                return 40;
            }
        }
        if (arg instanceof DoubleValue) {
            if (paramType.equals("double")) {
                return 100;
            }
            if (paramType.equals("java.lang.Double")) {
                return 90;
            }
            if (paramType.equals("java.lang.Number")) {
                return 40;
            }
        }
        if (arg instanceof FloatValue) {
            if (paramType.equals("float")) {
                return 100;
            }
            if (paramType.equals("java.lang.Float")) {
                return 90;
            }
            if (paramType.equals("double")) {
                return 70;
            }
            if (paramType.equals("java.lang.Number")) {
                return 40;
            }
        }
        if (arg instanceof BooleanValue) {
            if (paramType.equals("boolean")) {
                return 100;
            }
            if (paramType.equals("java.lang.Boolean")) {
                return 90;
            }
        }
        if (arg instanceof CharValue) {
            if (paramType.equals("char")) {
                return 100;
            }
            if (paramType.equals("java.lang.Character")) {
                return 90;
            }
            if (paramType.equals("int")) {
                return 60;
            }
        }
        if (arg instanceof ByteValue) {
            if (paramType.equals("byte")) {
                return 100;
            }
            if (paramType.equals("java.lang.Byte")) {
                return 90;
            }
            if (paramType.equals("short") || paramType.equals("int") || paramType.equals("long")) {
                return 60;
            }
            if (paramType.equals("java.lang.Number")) {
                return 40;
            }
        }
        if (arg instanceof ShortValue) {
            if (paramType.equals("short")) {
                return 100;
            }
            if (paramType.equals("java.lang.Short")) {
                return 90;
            }
            if (paramType.equals("int") || paramType.equals("long")) {
                return 60;
            }
            if (paramType.equals("java.lang.Number")) {
                return 40;
            }
        }
        if (arg instanceof StringReference) {
            if (paramType.equals("java.lang.String")) {
                return 100;
            }
            if (paramType.equals("java.lang.CharSequence")) {
                return 80;
            }
            if (paramType.equals("java.lang.Comparable") || paramType.equals("java.io.Serializable")) {
                return 40;
            }
        }
        // Reached by strings whose parameter type matched none of their cases, as well as by other
        // objects. An interface anywhere among the class's interfaces scores 60.
        if (arg instanceof ObjectReference) {
            ObjectReference objRef = (ObjectReference) arg;
            if (objRef.referenceType().name().equals(paramType)) {
                return 100;
            }
            try {
                ReferenceType rt = objRef.referenceType();
                if (rt instanceof ClassType) {
                    ClassType ct = (ClassType) rt;
                    for (InterfaceType it : ct.allInterfaces()) {
                        if (it.name().equals(paramType)) {
                            return 60;
                        }
                    }
                    ClassType superClass = ct.superclass();
                    int depth = 1;
                    while (superClass != null) {
                        if (superClass.name().equals(paramType)) {
                            return Math.max(20, 80 - depth * 10);
                        }
                        superClass = superClass.superclass();
                        depth++;
                    }
                }
                // No name match among the class's interfaces or superclasses means incompatible. A
                // reference that is not a class instance, such as an array, scores -1 unless its
                // type name equals the parameter.
                return -1;
            } catch (Exception ignored) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Any non-negative score counts as compatible. It is used where the first fitting overload is
     * taken rather than the best one.
     */
    private static boolean isArgumentCompatible(Value arg, String paramType) {
        return scoreArgumentCompatibility(arg, paramType) >= 0;
    }

    /**
     * Calls a static method given as "name(args)" on classType. Arguments are resolved in the
     * frame, and each static overload of matching arity is scored by summing
     * scoreArgumentCompatibility. The highest total wins, and ties go to the first found. Throws
     * NoSuchMethodException when no static method has that arity. The call runs on the frame's
     * thread through invokeWithWatchdog.
     */
    private static Value invokeStaticMethod(
            VirtualMachine vm,
            StackFrame frame,
            ClassType classType,
            String methodPart,
            long timeoutMs) throws Exception {
        final ThreadReference thread = frame.thread();
        int parenIdx = methodPart.indexOf('(');
        String methodName = methodPart.substring(0, parenIdx).trim();
        String argsStr = methodPart.substring(parenIdx + 1, methodPart.length() - 1).trim();
        final List<Value> args = resolveMethodArguments(vm, frame, argsStr, timeoutMs);
        List<Method> methods = classType.methodsByName(methodName);
        Method bestMatch = null;
        int highestScore = -1;
        for (Method m : methods) {
            if (!m.isStatic()) {
                continue;
            }
            List<String> paramTypes = m.argumentTypeNames();
            if (paramTypes.size() != args.size()) {
                continue;
            }
            boolean compatible = true;
            int methodScore = 0;
            for (int i = 0; i < args.size(); i++) {
                int score = scoreArgumentCompatibility(args.get(i), paramTypes.get(i));
                if (score < 0) {
                    compatible = false;
                    break;
                }
                methodScore += score;
            }
            if (compatible && methodScore > highestScore) {
                highestScore = methodScore;
                bestMatch = m;
            }
        }
        // No scored match: take the first static method with the right arity
        if (bestMatch == null) {
            for (Method m : methods) {
                if (m.isStatic() && m.argumentTypeNames().size() == args.size()) {
                    bestMatch = m;
                    break;
                }
            }
        }
        if (bestMatch == null) {
            throw new NoSuchMethodException("Static method '" + methodName + "' with " + args.size()
                    + " args not found on " + classType.name());
        }
        final Method targetMethod = bestMatch;
        return invokeWithWatchdog(
                () -> classType.invokeMethod(thread, targetMethod, args, ObjectReference.INVOKE_SINGLE_THREADED),
                timeoutMs);
    }

    /**
     * Instance counterpart of invokeStaticMethod. Overloads come from the object's runtime type by
     * name, static ones are not filtered out, and the best-scoring one is invoked on objRef.
     */
    private static Value invokeSingleMethod(
            VirtualMachine vm,
            StackFrame frame,
            ObjectReference objRef,
            String methodPart,
            long timeoutMs) throws Exception {
        final ThreadReference thread = frame.thread();
        int parenIdx = methodPart.indexOf('(');
        String methodName = methodPart.substring(0, parenIdx).trim();
        String argsStr = methodPart.substring(parenIdx + 1, methodPart.length() - 1).trim();
        final List<Value> args = resolveMethodArguments(vm, frame, argsStr, timeoutMs);
        ReferenceType refType = objRef.referenceType();
        List<Method> methods = refType.methodsByName(methodName);
        Method bestMatch = null;
        int highestScore = -1;
        for (Method m : methods) {
            List<String> paramTypes = m.argumentTypeNames();
            if (paramTypes.size() != args.size()) {
                continue;
            }
            boolean compatible = true;
            int methodScore = 0;
            for (int i = 0; i < args.size(); i++) {
                int score = scoreArgumentCompatibility(args.get(i), paramTypes.get(i));
                if (score < 0) {
                    compatible = false;
                    break;
                }
                methodScore += score;
            }
            if (compatible && methodScore > highestScore) {
                highestScore = methodScore;
                bestMatch = m;
            }
        }
        // No scored match: take the first method with the right arity
        if (bestMatch == null) {
            for (Method m : methods) {
                if (m.argumentTypeNames().size() == args.size()) {
                    bestMatch = m;
                    break;
                }
            }
        }
        if (bestMatch == null) {
            throw new NoSuchMethodException("Method '" + methodName + "' with " + args.size()
                    + " args not found on " + refType.name());
        }
        final Method targetMethod = bestMatch;
        return invokeWithWatchdog(
                () -> objRef.invokeMethod(thread, targetMethod, args, ObjectReference.INVOKE_SINGLE_THREADED),
                timeoutMs);
    }

    /**
     * Fallback for text the hand-written steps could not handle. It builds a class in the frame
     * class's package with a static eval method whose parameters are this, renamed $this, and each
     * visible local the expression names. It compiles that class with CompilerEngine, defines it
     * in the target through the frame class's loader, and invokes eval with the current values.
     * The result comes back through an Object return, so primitives arrive boxed.
     */
    private static Value evaluateViaCompilation(
            VirtualMachine vm,
            StackFrame frame,
            String expr,
            List<String> sourceLevelPaths,
            long timeoutMs) throws Exception {
        ReferenceType refType = frame.location().declaringType();
        String targetClassName = refType.name();

        // The snippet is placed in the frame class's package, so a frame in pkg.Foo gives a
        // snippet named pkg.__ScryEval_7; a class in the default package gives a snippet without a
        // package.
        String packageName = "";
        int lastDot = targetClassName.lastIndexOf('.');
        if (lastDot > 0) {
            packageName = targetClassName.substring(0, lastDot);
        }

        long counter = SNIPPET_COUNTER.incrementAndGet();
        String snippetClassSimpleName = "__ScryEval_" + counter;
        String snippetClassName =
                packageName.isEmpty() ? snippetClassSimpleName : packageName + "." + snippetClassSimpleName;

        List<LocalVariable> visibleVars = new ArrayList<>();
        try {
            visibleVars = frame.visibleVariables();
        } catch (Exception ignored) {
            // No local variable information; only this is passed.
        }

        StringBuilder params = new StringBuilder();
        List<Value> jdiArgs = new ArrayList<>();
        boolean first = true;

        ObjectReference thisObj = frame.thisObject();
        if (thisObj != null) {
            // this is passed typed as the declaring class and named $this, since this cannot be a
            // parameter name; the expression's own this is rewritten to match below.
            params.append(targetClassName).append(" $this");
            jdiArgs.add(thisObj);
            first = false;
        }

        for (LocalVariable lv : visibleVars) {
            String varName = lv.name();
            // Only locals named in the expression as whole words become parameters, which keeps
            // the eval signature and argument list small. "count" in the expression does not pull
            // in a local named "counter".
            if (!isIdentifierUsed(expr, varName)) {
                continue;
            }
            String typeName = lv.typeName();
            // Locals whose name or declared type name contains $, such as a nested class type like
            // Outer$Inner, are not passed to the snippet.
            if (varName.contains("$") || typeName.contains("$")) {
                continue;
            }
            if (!first) {
                params.append(", ");
            }
            params.append(typeName).append(" ").append(varName);
            jdiArgs.add(frame.getValue(lv));
            first = false;
        }
        // Trailing semicolons and whitespace are removed so the expression fits inside return (
        // ... );. When there is a receiver, every whole-word this is renamed $this.
        String processedExpr = expr.replaceAll(";+\\s*$", "");
        if (thisObj != null) {
            processedExpr = processedExpr.replaceAll("\\bthis\\b", "\\$this");
        }

        // The first attempt returns the expression's value. An expression that has no value, such
        // as a call to a void method, does not compile in that form and is retried below as a
        // statement followed by return null.
        String sourceCode = buildSnippetSource(
                packageName,
                snippetClassSimpleName,
                params.toString(),
                "        return (" + processedExpr + ");\n");
        String sourcePath = snippetClassName.replace('.', '/') + ".java";

        Map<String, byte[]> compiled;
        try {
            compiled = CompilerEngine.compileSource(sourcePath, sourceCode, sourceLevelPaths);
        } catch (Exception ex) {
            sourceCode = buildSnippetSource(
                    packageName,
                    snippetClassSimpleName,
                    params.toString(),
                    "        " + processedExpr + ";\n        return null;\n");
            compiled = CompilerEngine.compileSource(sourcePath, sourceCode, sourceLevelPaths);
        }

        // The bytes are looked up by the snippet's binary name; if that key is absent, the first
        // class in the result is used.
        byte[] compiledBytes = compiled.get(snippetClassName);
        if (compiledBytes == null && !compiled.isEmpty()) {
            compiledBytes = compiled.values().iterator().next();
        }
        if (compiledBytes == null) {
            throw new RuntimeException("Compiled bytecode missing for " + snippetClassName);
        }

        // A null loader stands for the bootstrap loader, which defineClassInTarget replaces with
        // the system loader. The thread is read first: the calls into the target invalidate the
        // frame.
        ClassLoaderReference targetClassLoader = refType.classLoader();
        ThreadReference thread = frame.thread();
        ClassType compiledInTargetVm =
                defineClassInTarget(vm, thread, targetClassLoader, snippetClassName, compiledBytes, timeoutMs);
        if (compiledInTargetVm == null) {
            throw new RuntimeException("Failed to define snippet class in target JVM");
        }

        // The first static method named eval is the one buildSnippetSource wrote.
        Method evalMethod = null;
        for (Method m : compiledInTargetVm.methodsByName("eval")) {
            if (m.isStatic()) {
                evalMethod = m;
                break;
            }
        }
        if (evalMethod == null) {
            throw new NoSuchMethodException("eval method not found on snippet class");
        }

        final Method finalEvalMethod = evalMethod;
        // eval's arguments are the values captured before the target ran any code: this first,
        // then the locals in the order of the parameter list.
        return invokeWithWatchdog(
                () -> compiledInTargetVm.invokeMethod(
                        thread,
                        finalEvalMethod,
                        jdiArgs,
                        ObjectReference.INVOKE_SINGLE_THREADED),
                timeoutMs);
    }

    /**
     * Defines bytecode as a class in the target. It looks up a four-argument defineClass whose
     * second parameter is a byte array, copies the bytes into a new target byte[], and calls it.
     * It then loads the class by name so that JDI can see its methods. Returns null when no
     * loader, no such method or no byte[] type is found.
     */
    private static ClassType defineClassInTarget(
            VirtualMachine vm,
            ThreadReference thread,
            ClassLoaderReference targetLoader,
            String className,
            byte[] bytecode,
            long timeoutMs) throws Exception {
        ClassLoaderReference loaderToUse = targetLoader;
        if (loaderToUse == null) {
            List<ReferenceType> loaderCls = vm.classesByName("java.lang.ClassLoader");
            if (!loaderCls.isEmpty() && loaderCls.get(0) instanceof ClassType) {
                ClassType loaderClassType = (ClassType) loaderCls.get(0);
                Method getSystemClassLoader =
                        loaderClassType.concreteMethodByName("getSystemClassLoader", "()Ljava/lang/ClassLoader;");
                if (getSystemClassLoader != null) {
                    // This getSystemClassLoader call is made directly, without the watchdog.
                    Value sysLoaderVal = loaderClassType.invokeMethod(
                            thread, getSystemClassLoader, Collections.<Value> emptyList(),
                            ObjectReference.INVOKE_SINGLE_THREADED);
                    if (sysLoaderVal instanceof ClassLoaderReference) {
                        loaderToUse = (ClassLoaderReference) sysLoaderVal;
                    }
                }
            }
        }
        if (loaderToUse == null) {
            return null;
        }
        ReferenceType loaderType = loaderToUse.referenceType();
        Method defineClassMethod = null;
        // allMethods includes methods inherited from ClassLoader, so a loader subclass still
        // yields defineClass.
        for (Method m : loaderType.allMethods()) {
            if (!m.name().equals("defineClass")) {
                continue;
            }
            if (m.argumentTypeNames().size() != 4) {
                continue;
            }
            // The second parameter type is matched by its source name or by its descriptor form.
            if (m.argumentTypeNames().get(1).contains("byte[]") || m.argumentTypeNames().get(1).equals("[B")) {
                defineClassMethod = m;
                break;
            }
        }
        if (defineClassMethod == null) {
            return null;
        }
        ArrayType byteArrayType = null;
        // A byte[] type exists in the target only once it has been loaded there. The lookup tries
        // both name forms and then scans all classes.
        for (ReferenceType r : vm.classesByName("byte[]")) {
            if (r instanceof ArrayType) {
                byteArrayType = (ArrayType) r;
                break;
            }
        }
        if (byteArrayType == null) {
            for (ReferenceType r : vm.classesByName("[B")) {
                if (r instanceof ArrayType) {
                    byteArrayType = (ArrayType) r;
                    break;
                }
            }
        }
        if (byteArrayType == null) {
            for (ReferenceType r : vm.allClasses()) {
                if (r instanceof ArrayType && (r.name().equals("[B") || r.name().equals("byte[]"))) {
                    byteArrayType = (ArrayType) r;
                    break;
                }
            }
        }
        if (byteArrayType == null) {
            return null;
        }
        // The array is created in the target and filled with one mirrored byte per element in a
        // single setValues call.
        ArrayReference jdiBytecodeArray = byteArrayType.newInstance(bytecode.length);
        List<Value> byteValues = new ArrayList<>(bytecode.length);
        for (byte b : bytecode) {
            byteValues.add(vm.mirrorOf(b));
        }
        jdiBytecodeArray.setValues(byteValues);
        List<Value> defineArgs = new ArrayList<>();
        defineArgs.add(vm.mirrorOf(className));
        defineArgs.add(jdiBytecodeArray);
        // Offset 0 and the full length make defineClass read the whole array.
        defineArgs.add(vm.mirrorOf(0));
        defineArgs.add(vm.mirrorOf(bytecode.length));
        final ClassLoaderReference finalLoader = loaderToUse;
        final Method finalDefineClassMethod = defineClassMethod;
        Value resultVal = invokeWithWatchdog(
                () -> finalLoader.invokeMethod(
                        thread,
                        finalDefineClassMethod,
                        defineArgs,
                        ObjectReference.INVOKE_SINGLE_THREADED),
                timeoutMs);
        // defineClass loads the class without linking it, and JDI lists no methods of a class that
        // is not prepared, so the target loads it by name through the same loader, initializing it.
        ClassType classType = (ClassType) vm.classesByName("java.lang.Class").get(0);
        Method forName = classType.concreteMethodByName(
                "forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;");
        List<Value> forNameArgs = List.of(vm.mirrorOf(className), vm.mirrorOf(true), finalLoader);
        invokeWithWatchdog(
                () -> classType.invokeMethod(thread, forName, forNameArgs, ObjectReference.INVOKE_SINGLE_THREADED),
                timeoutMs);
        // defineClass returns the Class object, whose reflected type is the new class. The name
        // lookup below serves when that result is not a class mirror.
        if (resultVal instanceof ClassObjectReference) {
            ClassObjectReference classObj = (ClassObjectReference) resultVal;
            ReferenceType compiledType = classObj.reflectedType();
            if (compiledType instanceof ClassType) {
                return (ClassType) compiledType;
            }
        }
        List<ReferenceType> resolved = vm.classesByName(className);
        if (!resolved.isEmpty() && resolved.get(0) instanceof ClassType) {
            return (ClassType) resolved.get(0);
        }
        return null;
    }

    /**
     * Produces source with an optional package line, then a public final class of the given name
     * holding public static Object eval(params) throws Throwable around bodyStatement. The throws
     * clause lets the expression call methods with checked exceptions without a try block.
     */
    private static String buildSnippetSource(
            String packageName, String className, String params, String bodyStatement) {
        StringBuilder sb = new StringBuilder();
        if (!packageName.isEmpty()) {
            sb.append("package ").append(packageName).append(";\n\n");
        }
        sb.append("public final class ").append(className).append(" {\n");
        sb.append("    public static Object eval(").append(params).append(") throws Throwable {\n");
        sb.append(bodyStatement);
        sb.append("    }\n");
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Word-boundary search with the name quoted. "i" matches in "a[i]" and in "obj.i", but not in
     * "if" or "ix".
     */
    private static boolean isIdentifierUsed(String text, String ident) {
        if (text == null || ident == null || ident.isEmpty()) {
            return false;
        }
        Pattern p = Pattern.compile("\\b" + Pattern.quote(ident) + "\\b");
        return p.matcher(text).find();
    }

    /**
     * Returns the first visible local with the given name, or null. visibleVariables throws
     * AbsentInformationException for code compiled without a local variable table, and that is
     * treated as not found.
     */
    private static LocalVariable findLocalVariable(StackFrame frame, String name) {
        try {
            for (LocalVariable lv : frame.visibleVariables()) {
                if (lv.name().equals(name)) {
                    return lv;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Runs a JDI call on the watchdog pool and waits for it, using 3000 ms when timeoutMs is zero
     * or negative. On timeout the task is cancelled and a RuntimeException is thrown; its message
     * shows timeoutMs as it was passed.
     */
    private static <T> T invokeWithWatchdog(Callable<T> callable, long timeoutMs) throws Exception {
        Future<T> future = WATCHDOG_POOL.submit(callable);
        try {
            long effectiveTimeout = timeoutMs > 0 ? timeoutMs : 3000;
            return future.get(effectiveTimeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new RuntimeException(
                    "Evaluation watchdog triggered: invocation timed out (> " + timeoutMs + "ms) - possible deadlock");
        } catch (Exception e) {
            // An ExecutionException carries the call's own exception. A throw inside the target
            // becomes a message naming the thrown class, and other Exceptions are rethrown
            // unwrapped. An Error cause, or no cause at all as with an interruption, rethrows the
            // exception that was caught.
            Throwable cause = e.getCause();
            if (cause instanceof InvocationException) {
                InvocationException ie = (InvocationException) cause;
                throw new RuntimeException("Target threw: " + ie.exception().referenceType().name());
            } else if (cause instanceof Exception) {
                throw (Exception) cause;
            } else {
                throw e;
            }
        }
    }
}

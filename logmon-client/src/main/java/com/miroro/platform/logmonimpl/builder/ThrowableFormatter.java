/*
 * Turns a Throwable and its chain of causes into two texts per level: a console text with real
 * newlines and tabs, and a payload text that writes them as the two-character escapes \n and \t
 * and can cut frames short. Each formatter instance covers one throwable. The causes are built as
 * a linked list of nested formatters through the cause field, each with its own buffers, hash and
 * chain. As frames are appended, a running hash is folded from each exception class name and each
 * frame with a known line. computeChains turns that hash into a hex stackID and a colon-joined
 * chain. processStackTrace must run before getConsoleStackTrace or getChain return anything.
 */
package com.miroro.platform.logmonimpl.builder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class ThrowableFormatter {
    /**
     * Number of frames the payload keeps for the outermost throwable when a full trace is not
     * requested; nested causes use a limit of 1 instead.
     */
    private final int TRACE_LIMIT_LINES = 15;
    private final Throwable throwable;
    private final StackTraceElement[] st;
    private final StringBuilder normalText;
    private final StringBuilder payloadText;
    private ThrowableFormatter cause;
    private final boolean isNestedTrace;
    private final boolean logFullStackTrace;
    /**
     * Filled by computeChains with this level's stackID followed by the stackIDs of every deeper
     * cause.
     */
    private final StringBuilder chain = new StringBuilder();
    /**
     * Seed and multiplier of the running hash; int multiplication wraps on overflow, so the hash
     * can take any int value, including negative ones.
     */
    private final static int PRIME = 92821;
    private int hashCode = PRIME;
    /**
     * Hex text of hashCode, set in computeChains after all frames have been hashed.
     */
    private String stackID;

    /**
     * Because * binds tighter than ^, this computes (PRIME * hashCode) XOR frameKey, so the order
     * in which keys arrive changes the result.
     */
    private void countHashCode(int frameKey) {
        hashCode = PRIME * hashCode ^ frameKey;
    }

    /**
     * Builds the outermost formatter; nothing is formatted until processStackTrace runs.
     */
    public ThrowableFormatter(Throwable t, boolean fullStackTrace) {
        this(t, false, fullStackTrace);
    }

    /**
     * Only captures the throwable and its stack array; the buffers stay empty until a traversal
     * method writes to them.
     */
    public ThrowableFormatter(Throwable t, boolean isNestedTrace, boolean fullStackTrace) {
        this.normalText = new StringBuilder();
        this.payloadText = new StringBuilder();
        this.throwable = t;
        this.logFullStackTrace = fullStackTrace;
        this.isNestedTrace = isNestedTrace;
        this.st = t.getStackTrace();
    }

    /**
     * Appends up to three pieces in a fixed order: a plain message, an exception header, then one
     * frame; any null piece is skipped. The console text always gets every piece, and the payload
     * gets a piece only when payloadWithStackTrace is true. The hash is updated whatever that flag
     * says, so cutting the payload short never changes the stackID.
     */
    private void outputFrame(String msg, StackTraceElement te, Throwable t, boolean payloadWithStackTrace) {
        if (msg != null) {
            normalText.append(msg).append('\n');
            if (payloadWithStackTrace) {
                payloadText.append(msg).append("\\n");
            }
        }
        if (t != null) {
            // Nested levels prefix their header with "Caused by " in both texts, matching the
            // usual printed form of a cause chain.
            if (isNestedTrace) {
                normalText.append("Caused by ");
            }
            normalText.append(t).append('\n');
            if (payloadWithStackTrace) {
                if (isNestedTrace) {
                    payloadText.append("Caused by ");
                }
                payloadText.append(t).append("\\n");
            }
            countHashCode(t.getClass().getName().hashCode());
        }
        if (te != null) {
            normalText.append("\tat ").append(te).append('\n');
            if (payloadWithStackTrace) {
                payloadText.append("\\tat ").append(te).append("\\n");
            }
            // Frames whose line number is not positive (unknown or native) are left out of the
            // hash. Known frames add the lengths of their class and method names, not the names
            // themselves, plus the line number.
            if (te.getLineNumber() > 0) {
                countHashCode(te.getClassName().length());
                countHashCode(te.getMethodName().length());
                countHashCode(te.getLineNumber());
            }
        }
    }

    /**
     * Runs the traversal, then computeChains, then walks the levels from the outermost throwable
     * to the innermost cause. The innermost level is passed with tf.cause == null as true, and
     * only the first level visited gets true for the next flag. If anything throws along the way,
     * the catch hands the visitor a single fallback entry instead.
     */
    public void processStackTrace(StackVisitor sv) {
        try {
            traverseStackTracesWithCauses();
            computeChains();
            boolean rootFrameHadBeenProcessedAlready = false; // first is the root
            for (ThrowableFormatter tf = this; tf != null; tf = tf.cause) {
                if (sv != null) {
                    sv.visit(tf.throwable.getClass().getCanonicalName(),
                            tf.chain.toString(),
                            tf.stackID,
                            tf.hashCode,
                            tf.st,
                            tf.cause == null,
                            !rootFrameHadBeenProcessedAlready,
                            tf.normalText.toString(),
                            tf.payloadText.toString());
                    rootFrameHadBeenProcessedAlready = true;
                }
            }
        } catch (Exception x) {
            // an unusual case -- should never happen. But we should not fail
            StringWriter sw = new StringWriter();
            // Fallback: both texts become the standard printStackTrace output, and the id and
            // chain are the hex of whatever hash had been built before the failure.
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            pw.flush();
            String s = sw.getBuffer().toString();
            if (sv != null) {
                sv.visit(throwable.getClass().getCanonicalName(),
                        Integer.toHexString(hashCode),
                        Integer.toHexString(hashCode), // no chain
                        hashCode,
                        st,
                        cause == null,
                        true,
                        s,
                        s);
            }
        }
    }

    /**
     * Returns only the outermost throwable's console text; each cause's lines live in that cause's
     * own formatter.
     */
    public String getConsoleStackTrace() {
        return normalText.toString();
    }

    public String getChain() {
        return chain.toString();
    }

    /**
     * Collects the levels from outer to inner, then builds the chains from the innermost level
     * back up, so each parent can append its child's finished chain. Example: outer A with id a,
     * its cause B with id b, and B's cause C with id c give C "c", B "b:c" and A "a:b:c".
     */
    private void computeChains() {
        ArrayList<ThrowableFormatter> tflist = new ArrayList<ThrowableFormatter>();
        for (ThrowableFormatter tf = this; tf != null; tf = tf.cause) {
            tflist.add(tf);
            tf.stackID = Integer.toHexString(tf.hashCode);
        }
        ThrowableFormatter parentFrame = null;
        for (int i = tflist.size() - 1; i >= 0; i--) {
            ThrowableFormatter tf = tflist.get(i);
            tf.chain.append(tf.stackID);
            if (parentFrame != null) {
                tf.chain.append(':').append(parentFrame.chain);
            }
            parentFrame = tf;
        }
    }


    /**
     * Writes the outermost header and frames into the payload, with the frame limit applied, and
     * then starts the cause recursion. The enclosing trace is passed down so the cause can drop
     * the frames it shares with it.
     */
    private void traverseStackTracesWithCauses() {
        outputFrame(null, null, throwable, true);
        StackTraceElement[] trace = st;
        if (trace == null) {
            outputFrame("<null trace>", null, null, true);
        } else if (trace.length == 0) {
            outputFrame("<empty trace>", null, null, true);
        } else {
            traverseSingleStackTrace(trace, trace.length);
        }

        // Print cause, if any
        Throwable ourCause = throwable.getCause();
        if (ourCause != null) {
            // Causes are always built with fullStackTrace false, so their payload keeps at most
            // their first non-shared frame.
            cause = new ThrowableFormatter(ourCause, true, false);
            cause.traverseStackTraceAsCause(trace);
        }
    }

    /**
     * Example with the outermost throwable, no full trace and 20 frames: the payload gets frames 0
     * to 14, then a "...\n" marker just before frame 15. Frames 15 to 19 go to the console text
     * only. With 15 frames or fewer, no marker is written.
     */
    private void traverseSingleStackTrace(StackTraceElement[] trace, int len) {
        final int traceLimit = isNestedTrace ? 1 : TRACE_LIMIT_LINES;
        for (int i = 0; i < len; i++) {
            StackTraceElement te = trace[i];
            if (!logFullStackTrace && i == traceLimit) {
                payloadText.append("...\\n"); // marks the truncated frames
            }
            outputFrame(null, te, null, logFullStackTrace || i < traceLimit);
        }
    }

    /**
     * Drops the frames this trace shares with the enclosing trace at its bottom end. It compares
     * from the last element of each array while they are equal. Example: this trace has 10 frames,
     * the enclosing one has 8, and the last 5 match, so m ends at 4, frames 0 to 4 are printed and
     * framesInCommon is 5. The shared frames never reach the hash, so a cause's id depends only on
     * its own frames.
     */
    private void traverseStackTraceAsCause(StackTraceElement[] hostingTrace) {
        StackTraceElement[] trace = st;
        if (trace == null) {
            outputFrame("<null stack>", null, null, true);
        } else if (trace.length == 0) {
            outputFrame("<empty stack>", null, null, true);
        } else {
            int m = trace.length - 1;
            int n = hostingTrace.length - 1;
            while (m >= 0 && n >= 0 && trace[m].equals(hostingTrace[n])) {
                m--;
                n--;
            }
            int framesInCommon = trace.length - 1 - m;

            outputFrame(null, null, throwable, true);
            traverseSingleStackTrace(trace, m + 1);
            if (framesInCommon > 0) {
                // Causes have logFullStackTrace false, so this " ... n more" line reaches the
                // console text but not the payload.
                outputFrame(" ... " + framesInCommon + " more", null, null, logFullStackTrace);
            }
        }
        // Print cause, if any
        Throwable ourCause = throwable.getCause();
        if (ourCause != null) {
            cause = new ThrowableFormatter(ourCause, true, false);
            // Passes this level's own full trace as the enclosing trace for the next cause down.
            cause.traverseStackTraceAsCause(trace);
        }
    }


    /**
     * Called once for each level by processStackTrace, outermost first. It receives that level's
     * class name, chain, id, hash, raw frames and both texts.
     */
    public static interface StackVisitor {
        void visit(String exceptionClass,
                   String causingStackChain, // stack ids of this and all its causes, separated by ':'
                   String stackID, // hash of the current stack frame
                   int stackFrameHashCode, // integer value of stackID hashcode
                   StackTraceElement[] stack,
                   boolean isOriginalException,
                   boolean isLastException,
                   String text,
                   String payloadText
        );
    }
}

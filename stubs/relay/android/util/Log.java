/*
 * Prints to stdout and returns 0; Android's Log returns the bytes written to logcat.
 */
package android.util;

/**
 * Stand-in for Android's log, on the relay's own class path only (the relay runs on a plain JVM):
 * each call prints one line, "LEVEL/tag: message", and the stack trace of a throwable.
 */
public final class Log {
    private Log() {
    }

    private static int print(String level, String tag, String msg, Throwable tr) {
        System.out.println(level + "/" + tag + ": " + msg);
        if (tr != null) tr.printStackTrace(System.out);
        return 0;
    }

    public static int d(String tag, String msg) { return print("D", tag, msg, null); }
    public static int i(String tag, String msg) { return print("I", tag, msg, null); }
    public static int w(String tag, String msg) { return print("W", tag, msg, null); }
    public static int e(String tag, String msg) { return print("E", tag, msg, null); }
    public static int e(String tag, String msg, Throwable tr) { return print("E", tag, msg, tr); }
}

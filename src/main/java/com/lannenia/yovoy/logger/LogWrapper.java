package com.lannenia.yovoy.logger;

/**
 * LogNode that prints to the Android log (android.util.Log), with the stack trace of tr appended
 * to the message when there is one.
 */
public class LogWrapper implements LogNode {

    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        String text = msg;
        if (tr != null) {
            text = (msg == null ? "" : msg + "\n") + android.util.Log.getStackTraceString(tr);
        }
        if (text == null) {
            text = "";
        }
        android.util.Log.println(priority, tag, text);
    }
}

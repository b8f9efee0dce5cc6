package com.lannenia.yovoy.logger;

/**
 * An interface for something which you can send log messages to.
 */
public interface LogNode {

    /**
     * This method will be called every time a message is sent to the log.
     *
     * @param priority the priority of the log event.
     * @param tag      the tag provided with the log event.
     * @param msg      the message provided with the log event.
     * @param tr       any loggable {@link Throwable} to be logged.
     */
    public void println(int priority, String tag, String msg, Throwable tr);
}

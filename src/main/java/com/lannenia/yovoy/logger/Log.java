package com.lannenia.yovoy.logger;

/**
 * Holds the LogNode that log data is sent to. BaseActivity installs a LogWrapper on each start.
 */
public class Log {

    private static LogNode mLogNode;

    public static void setLogNode(LogNode node) {
        mLogNode = node;
    }
}

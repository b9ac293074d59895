package org.ow2.util.log;

import java.util.logging.Logger;

/**
 * Stand-in for the utility library's logger factory: one java.util.logging logger a class.
 */
public class LogFactory
{

    public static Log getLog(Class<?> type)
    {
        return new Log(Logger.getLogger(type.getName()));
    }
}

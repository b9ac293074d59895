package org.ow2.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the utility library's logger: hands each message on to java.util.logging, with
 * the parameters filled in at {0}, {1}, ...
 */
public class Log
{

    private Logger logger;

    Log(Logger logger)
    {
        this.logger = logger;
    }

    public void error(String message, Object... parameters)
    {
        logger.log(Level.SEVERE, message, parameters);
    }
}

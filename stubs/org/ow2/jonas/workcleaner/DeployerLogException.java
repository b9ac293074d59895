package org.ow2.jonas.workcleaner;

/**
 * Stand-in for the host's failure to read a deployer log.
 */
public class DeployerLogException extends Exception
{

    public DeployerLogException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

package org.ow2.util.ee.deploy.api.deployer;

/**
 * Stand-in for the utility library's deployment failure.
 */
public class DeployerException extends Exception
{

    public DeployerException(String message)
    {
        super(message);
    }

    public DeployerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

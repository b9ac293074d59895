package org.ow2.jonas.management;

/**
 * Stand-in for the host's service manager: starts and stops the server's services by name.
 */
public interface ServiceManager
{

    void startService(String serviceName);

    void stopService(String serviceName);
}

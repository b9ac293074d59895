package org.ow2.jonas.lib.service;

import org.ow2.jonas.service.ServiceException;

/**
 * Stand-in for the host's base of services: start() and stop() run the service's doStart() and
 * doStop().
 */
public abstract class AbsServiceImpl
{

    public void start()
        throws ServiceException
    {
        doStart();
    }

    public void stop()
        throws ServiceException
    {
        doStop();
    }

    protected abstract void doStart()
        throws ServiceException;

    protected abstract void doStop()
        throws ServiceException;
}

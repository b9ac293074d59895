package org.ow2.jonas.service;

/**
 * Stand-in for the host's failure of a service start or stop.
 */
public class ServiceException extends RuntimeException
{
}

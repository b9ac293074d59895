package org.ow2.jonas.workcleaner;

/**
 * Stand-in for the host's task of the work cleaner: removes what is no longer used from the work
 * directory.
 */
public abstract class CleanTask
{

    public abstract void execute();
}

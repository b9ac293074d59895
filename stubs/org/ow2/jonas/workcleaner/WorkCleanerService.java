package org.ow2.jonas.workcleaner;

/**
 * Stand-in for the host's work cleaner: runs the registered clean tasks.
 */
public interface WorkCleanerService
{

    void registerTask(CleanTask cleanTask);

    void executeTasks();
}

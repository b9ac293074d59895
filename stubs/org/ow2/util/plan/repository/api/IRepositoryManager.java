package org.ow2.util.plan.repository.api;

import java.io.File;

/**
 * Stand-in for the utility library's repository manager: the repositories of artifacts that
 * deployment plans use.
 */
public interface IRepositoryManager
{

    void addRepository(File directory);

    void removeRepository(File directory);
}

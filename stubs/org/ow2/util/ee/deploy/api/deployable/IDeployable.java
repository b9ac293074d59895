package org.ow2.util.ee.deploy.api.deployable;

import java.io.File;

/**
 * Stand-in for the utility library's deployable: something that a deployer deploys, built on a
 * file.
 */
public interface IDeployable<T>
{

    File getFile();
}

package org.ow2.util.ee.deploy.api.helper;

import java.io.File;

import org.ow2.util.ee.deploy.api.deployable.IDeployable;
import org.ow2.util.ee.deploy.api.deployer.DeployerException;

/**
 * Stand-in for the utility library's deployable helper: makes the deployable of a file.
 */
public interface IDeployableHelper
{

    IDeployable<?> getDeployable(File file)
        throws DeployerException;
}

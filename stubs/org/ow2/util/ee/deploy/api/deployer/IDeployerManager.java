package org.ow2.util.ee.deploy.api.deployer;

import org.ow2.util.ee.deploy.api.deployable.IDeployable;

/**
 * Stand-in for the utility library's deployer manager: hands each deployable to a registered
 * deployer.
 */
public interface IDeployerManager
{

    void register(IDeployer deployer);

    void unregister(IDeployer deployer);

    void deploy(IDeployable<?> deployable)
        throws DeployerException;

    void undeploy(IDeployable<?> deployable)
        throws DeployerException;
}

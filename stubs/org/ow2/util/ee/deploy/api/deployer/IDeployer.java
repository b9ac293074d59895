package org.ow2.util.ee.deploy.api.deployer;

import org.ow2.util.ee.deploy.api.deployable.IDeployable;

/**
 * Stand-in for the utility library's deployer: deploys the kinds of deployable that it supports.
 */
public interface IDeployer
{

    void deploy(IDeployable<?> deployable)
        throws DeployerException;

    void undeploy(IDeployable<?> deployable)
        throws DeployerException;

    boolean isDeployed(IDeployable<?> deployable);

    boolean supports(IDeployable<?> deployable);
}

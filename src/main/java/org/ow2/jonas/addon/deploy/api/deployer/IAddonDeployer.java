package org.ow2.jonas.addon.deploy.api.deployer;

import org.ow2.jonas.multitenant.MultitenantService;
import org.ow2.util.ee.deploy.api.deployer.IDeployer;

/**
 * The addon deployer: the addon operations, and a deployer of addons for the deployer manager.
 */
public interface IAddonDeployer extends IDeployer, IAddonService
{

    /**
     * While set, each deployable of a starting addon is tagged with its default tenant id.
     */
    void setMultitenantService(MultitenantService multitenantService);

    /**
     * Addons started after this call deploy their deployables without a tenant tag.
     */
    void unsetMultitenantService();
}

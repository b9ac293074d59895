package org.ow2.jonas.addon.deploy.api.deployer;

import java.util.List;

import org.ow2.jonas.addon.deploy.api.deployable.IAddonDeployable;
import org.ow2.util.ee.deploy.api.deployable.IDeployable;
import org.ow2.util.ee.deploy.api.deployer.DeployerException;

/**
 * The operations on addons that the service offers.
 */
public interface IAddonService
{

    /**
     * Installs an addon; one not installed from a command is also started.
     */
    IDeployable<IAddonDeployable> install(IDeployable<IAddonDeployable> deployable, boolean installFromACommand)
        throws DeployerException;

    /**
     * Resolves the addon first if it is still INSTALLED; fails for an unknown name or a missing
     * required addon.
     */
    void start(String addonName)
        throws DeployerException;

    /**
     * Has no effect unless the addon is ACTIVE.
     */
    void stop(String addonName)
        throws DeployerException;

    /**
     * Stops the addon before its files and log entries are removed.
     */
    void uninstall(String addonName)
        throws DeployerException;

    /**
     * The installed addons, in install order.
     */
    List<IAddonDeployable> getAddons();

    /**
     * The addon of that id, or null.
     */
    IAddonDeployable getAddon(long addonId);

    /**
     * Resolves each installed addon whose required addons are resolved.
     */
    void resolve();
}

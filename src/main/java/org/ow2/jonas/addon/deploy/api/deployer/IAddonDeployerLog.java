package org.ow2.jonas.addon.deploy.api.deployer;

import org.ow2.jonas.workcleaner.IDeployerLog;

/**
 * The log of the installed addons: each archive and the folder it is unpacked into.
 */
public interface IAddonDeployerLog extends IDeployerLog
{
}

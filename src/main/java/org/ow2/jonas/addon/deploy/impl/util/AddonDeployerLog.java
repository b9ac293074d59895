package org.ow2.jonas.addon.deploy.impl.util;

import java.io.File;

import org.ow2.jonas.addon.deploy.api.deployer.IAddonDeployerLog;
import org.ow2.jonas.lib.work.DeployerLog;
import org.ow2.jonas.workcleaner.DeployerLogException;

/**
 * The log of the installed addons, kept in a file.
 */
public class AddonDeployerLog extends DeployerLog implements IAddonDeployerLog
{

    /**
     * Entries are kept by the parent DeployerLog; this type only adds the addon log interface.
     */
    public AddonDeployerLog(File logFile)
        throws DeployerLogException
    {
        super(logFile);
    }
}

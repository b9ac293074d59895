/*
 * Gathers the unpacked folder of every installed addon, then walks the cleaner log and deletes
 * each logged folder that is not among them. A log entry is dropped only when its folder was
 * deleted, so the log and the work directory stay in step. The check is a plain File.equals on
 * paths, so a logged folder must be spelled the same way the addon's getUnpackedDirectory returns
 * it.
 */
package org.ow2.jonas.addon.deploy.impl.cleaner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ow2.jonas.addon.deploy.api.deployable.IAddonDeployable;
import org.ow2.jonas.addon.deploy.api.deployer.IAddonDeployer;
import org.ow2.jonas.addon.deploy.impl.util.AddonUtil;
import org.ow2.jonas.workcleaner.CleanTask;
import org.ow2.jonas.workcleaner.IDeployerLog;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * Removes the unpacked addons that no installed addon uses any more.
 */
public class AddonCleanTask extends CleanTask
{

    private static Log logger = LogFactory.getLog(AddonCleanTask.class);

    private IAddonDeployer addonDeployer;

    private IDeployerLog workCleanerLog;

    public AddonCleanTask(IAddonDeployer addonDeployer, IDeployerLog workCleanerLog)
    {
        this.addonDeployer = addonDeployer;
        this.workCleanerLog = workCleanerLog;
    }

    /**
     * Deletes each unpacked folder of the cleaner log that no installed addon uses, and removes its
     * entry.
     */
    public void execute()
    {
        // Built once, before any deletion, from the deployer's copy of its addon list; an addon
        // with no unpacked folder adds null, which matches no log entry.
        List<File> usedDirectories = new ArrayList<File>();
        for(IAddonDeployable addon : addonDeployer.getAddons())
            usedDirectories.add(addon.getUnpackedDirectory());
        for(Map.Entry<File, File> entry : workCleanerLog.getEntries().entrySet())
        {
            // The value of each entry is the unpacked folder and the key is the archive, the same
            // pairs AddonDeployerImpl writes when it installs.
            if(usedDirectories.contains(entry.getValue()))
                continue;
            try
            {
                AddonUtil.delete(entry.getValue());
                // Removed by archive key, and only after the delete succeeded.
                workCleanerLog.removeEntry(entry.getKey());
            }
            catch(IOException e)
            {
                // The entry stays in the log, so the next execute tries that folder again.
                logger.error("Cannot delete the unpacked addon {0}", entry.getValue());
            }
        }
    }
}

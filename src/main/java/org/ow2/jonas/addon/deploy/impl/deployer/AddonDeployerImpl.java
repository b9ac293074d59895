/*
 * Keeps the installed addons in memory in install order, each with an id from a counter that
 * starts at 1; a name can be installed only once. install reads the metadata, unpacks the archive,
 * copies its conf folder and enters it in both logs before listing it. start resolves the addon if
 * needed, then deploys its deploy/ files in sorted order, starts its service and adds its
 * repository; stop undoes these in the reverse order. The same object serves the deployer manager:
 * deploy installs and starts at once, and undeploy uninstalls the addon whose archive path
 * matches. The constructor replays the addon log, so the addons installed before the last shutdown
 * come back INSTALLED.
 */
package org.ow2.jonas.addon.deploy.impl.deployer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.ow2.jonas.addon.deploy.api.deployable.IAddonDeployable;
import org.ow2.jonas.addon.deploy.api.deployable.IAddonDeployable.State;
import org.ow2.jonas.addon.deploy.api.deployer.IAddonDeployer;
import org.ow2.jonas.addon.deploy.api.deployer.IAddonDeployerLog;
import org.ow2.jonas.addon.deploy.impl.deployable.AddonDeployableImpl;
import org.ow2.jonas.addon.deploy.impl.util.AddonUtil;
import org.ow2.jonas.management.ServiceManager;
import org.ow2.jonas.multitenant.MultitenantService;
import org.ow2.jonas.properties.ServerProperties;
import org.ow2.jonas.workcleaner.IDeployerLog;
import org.ow2.util.ee.deploy.api.deployable.IDeployable;
import org.ow2.util.ee.deploy.api.deployer.DeployerException;
import org.ow2.util.ee.deploy.api.deployer.IDeployerManager;
import org.ow2.util.ee.deploy.api.helper.IDeployableHelper;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;
import org.ow2.util.plan.repository.api.IRepositoryManager;

/**
 * Installs, resolves, starts, stops and uninstalls addons. An installed addon is unpacked under
 * BASE/work/addons/NAME/ and entered in the addon log and the cleaner log; starting it deploys
 * the files of its deploy/ folder, starts its service and adds its repository/ folder.
 */
public class AddonDeployerImpl implements IAddonDeployer
{

    private static Log logger = LogFactory.getLog(AddonDeployerImpl.class);

    private ServerProperties serverProperties;

    private IDeployableHelper deployableHelper;

    private IAddonDeployerLog deployerLog;

    private IDeployerManager deployerManager;

    private ServiceManager serviceManager;

    private IDeployerLog workCleanerLog;

    private IRepositoryManager repositoryManager;

    private ConfDeployerImpl confDeployer;

    private MultitenantService multitenantService;

    /**
     * Install order; resolve, the lookups and getAddons all follow it.
     */
    private List<AddonDeployableImpl> addons = new ArrayList<AddonDeployableImpl>();

    /**
     * Only increased, so an id is not reused after an uninstall; a new instance starts again at 0,
     * giving replayed addons ids in log order.
     */
    private long lastId;

    /**
     * Installs again each addon of the addon log whose archive and unpacked folder still exist,
     * and drops the other entries.
     */
    public AddonDeployerImpl(ServerProperties serverProperties, IDeployableHelper deployableHelper, IAddonDeployerLog deployerLog, IDeployerManager deployerManager, BundleContext bundleContext, ServiceManager serviceManager, IDeployerLog workCleanerLog, IRepositoryManager repositoryManager, ConfDeployerImpl confDeployer)
    {
        this.serverProperties = serverProperties;
        this.deployableHelper = deployableHelper;
        this.deployerLog = deployerLog;
        this.deployerManager = deployerManager;
        this.serviceManager = serviceManager;
        this.workCleanerLog = workCleanerLog;
        this.repositoryManager = repositoryManager;
        this.confDeployer = confDeployer;
        // Each entry maps an archive to its unpacked folder; installing with installFromACommand
        // true leaves the replayed addon INSTALLED rather than started.
        for(Map.Entry<File, File> entry : deployerLog.getEntries().entrySet())
        {
            try
            {
                // The archive is read again for its metadata and the folder is unpacked over, so
                // both must still exist.
                if(entry.getKey().exists() && entry.getValue().exists())
                {
                    install(new AddonDeployableImpl(entry.getKey()), true);
                    continue;
                }
            }
            catch(DeployerException e)
            {
                logger.error("Cannot install again the addon {0}: {1}", entry.getKey(), e.getMessage());
            }
            // Reached both when a file is missing and when the install fails. The cleaner log
            // keeps its entry, so AddonCleanTask deletes the folder once no installed addon uses
            // it.
            deployerLog.removeEntry(entry.getKey());
        }
    }

    public IDeployable<IAddonDeployable> install(IDeployable<IAddonDeployable> deployable, boolean installFromACommand)
        throws DeployerException
    {
        // Only this implementation has readMetadata and the setters used below, so any other
        // IDeployable is rejected.
        if(!(deployable instanceof AddonDeployableImpl))
            throw new DeployerException("Not an addon: " + deployable.getFile());
        AddonDeployableImpl addon = (AddonDeployableImpl) deployable;
        // The metadata read and the duplicate name check come before anything is written, so these
        // failures leave the work folder and both logs unchanged.
        addon.readMetadata();
        if(findAddon(addon.getName()) != null)
            throw new DeployerException("The addon " + addon.getName() + " is already installed");
        // That is addons/NAME under the server's work directory.
        addon.setUnpackedDirectory(AddonUtil.getUnpackedDirectory(serverProperties, addon.getName()));
        try
        {
            AddonUtil.unpack(addon.getFile(), addon.getUnpackedDirectory());
            // Inside the try because the conf copy can also fail with an IOException.
            confDeployer.deploy(new File(addon.getUnpackedDirectory(), "conf"), addon.getName());
        }
        catch(IOException e)
        {
            throw new DeployerException("Cannot unpack the addon " + addon.getName(), e);
        }
        // Entered in both logs only after the unpack and the conf copy succeeded.
        deployerLog.addEntry(addon.getFile(), addon.getUnpackedDirectory());
        workCleanerLog.addEntry(addon.getFile(), addon.getUnpackedDirectory());
        // Pre-increment, so the first addon gets id 1.
        addon.setId(++lastId);
        addon.setState(State.INSTALLED);
        addons.add(addon);
        // When start throws here, for example because a required addon is missing, the addon stays
        // installed and listed as INSTALLED.
        if(!installFromACommand)
            start(addon.getName());
        return addon;
    }

    public void resolve()
    {
        // Repeats passes until one changes nothing, so list order does not matter. For b requiring
        // a, installed in that order, pass 1 finds a missing for b and resolves a, pass 2 resolves
        // b, and pass 3 changes nothing. Addons in a cycle, or requiring an uninstalled name, stay
        // INSTALLED.
        boolean changed = true;
        while(changed)
        {
            changed = false;
            for(AddonDeployableImpl addon : addons)
            {
                if(addon.getState() == State.INSTALLED && getMissingAddons(addon).isEmpty())
                {
                    addon.setState(State.RESOLVED);
                    changed = true;
                }
            }
        }
    }

    /**
     * The required addons that are not installed, or not resolved yet.
     */
    private List<String> getMissingAddons(AddonDeployableImpl addon)
    {
        List<String> missing = new ArrayList<String>();
        for(String requiredName : addon.getRequires())
        {
            AddonDeployableImpl required = findAddon(requiredName);
            // A required addon counts as present once it is RESOLVED or ACTIVE.
            if(required == null || required.getState() == State.INSTALLED)
                missing.add(requiredName);
        }
        return missing;
    }

    public void start(String addonName)
        throws DeployerException
    {
        AddonDeployableImpl addon = getInstalledAddon(addonName);
        // Starting an addon that is already active does nothing.
        if(addon.getState() == State.ACTIVE)
            return;
        // resolve works over every installed addon, so this may resolve others as well.
        if(addon.getState() == State.INSTALLED)
            resolve();
        if(addon.getState() == State.INSTALLED)
            throw new DeployerException("The addon " + addonName + " cannot be resolved, missing: " + getMissingAddons(addon));
        // listFiles returns null when the addon has no deploy folder, and then nothing is
        // deployed.
        File[] files = new File(addon.getUnpackedDirectory(), "deploy").listFiles();
        if(files != null)
        {
            // File order is by path name, so 1.jar is deployed before 2.war whatever order the
            // directory lists them in.
            Arrays.sort(files);
            for(File file : files)
            {
                IDeployable<?> deployable = deployableHelper.getDeployable(file);
                // The tenant is added before deploying, so the deployer manager sees a tagged
                // deployable.
                if(multitenantService != null)
                    multitenantService.addTenantIdDeployableInfo(deployable, multitenantService.getDefaultTenantID());
                deployerManager.deploy(deployable);
                // Recorded so that stop can undeploy exactly these, last first.
                addon.getDeployables().add(deployable);
            }
        }
        // The service manager and the service are both optional; either one missing skips this
        // step.
        if(serviceManager != null && addon.getService() != null)
            serviceManager.startService(addon.getService());
        File repository = new File(addon.getUnpackedDirectory(), "repository");
        if(repositoryManager != null && repository.isDirectory())
            repositoryManager.addRepository(repository);
        // Set last, after every step above has succeeded.
        addon.setState(State.ACTIVE);
    }

    public void stop(String addonName)
        throws DeployerException
    {
        AddonDeployableImpl addon = getInstalledAddon(addonName);
        // INSTALLED and RESOLVED addons have nothing to stop.
        if(addon.getState() != State.ACTIVE)
            return;
        // The reverse of start: repository first, then service, then deployables from the last one
        // deployed.
        File repository = new File(addon.getUnpackedDirectory(), "repository");
        if(repositoryManager != null && repository.isDirectory())
            repositoryManager.removeRepository(repository);
        if(serviceManager != null && addon.getService() != null)
            serviceManager.stopService(addon.getService());
        List<IDeployable<?>> deployables = addon.getDeployables();
        // Removing from the end both keeps the reverse order and leaves the list empty for the
        // next start.
        for(int i = deployables.size() - 1; i >= 0; i--)
            deployerManager.undeploy(deployables.remove(i));
        // Back to RESOLVED, not INSTALLED, so a later start skips resolving.
        addon.setState(State.RESOLVED);
    }

    public void uninstall(String addonName)
        throws DeployerException
    {
        AddonDeployableImpl addon = getInstalledAddon(addonName);
        // An active addon is stopped before its files are removed.
        stop(addonName);
        try
        {
            confDeployer.undeploy(addonName);
            AddonUtil.delete(addon.getUnpackedDirectory());
        }
        catch(IOException e)
        {
            throw new DeployerException("Cannot remove the files of the addon " + addonName, e);
        }
        // The logs and the list are cleared only after the files are gone; on an IOException the
        // addon stays installed and logged.
        deployerLog.removeEntry(addon.getFile());
        workCleanerLog.removeEntry(addon.getFile());
        addons.remove(addon);
    }

    public List<IAddonDeployable> getAddons()
    {
        // A copy, so callers cannot change the deployer's list.
        return new ArrayList<IAddonDeployable>(addons);
    }

    public IAddonDeployable getAddon(long addonId)
    {
        for(AddonDeployableImpl addon : addons)
        {
            if(addon.getId() == addonId)
                return addon;
        }
        return null;
    }

    private AddonDeployableImpl findAddon(String addonName)
    {
        for(AddonDeployableImpl addon : addons)
        {
            // Exact, case-sensitive match; a listed addon always has a non-empty name, since
            // readMetadata rejects one without it.
            if(addon.getName().equals(addonName))
                return addon;
        }
        return null;
    }

    private AddonDeployableImpl getInstalledAddon(String addonName)
        throws DeployerException
    {
        AddonDeployableImpl addon = findAddon(addonName);
        if(addon == null)
            throw new DeployerException("No addon named " + addonName);
        return addon;
    }

    /**
     * The installed addon whose archive is the file of the deployable, or null.
     */
    private AddonDeployableImpl findAddonInstalledFrom(IDeployable<?> deployable)
    {
        for(AddonDeployableImpl addon : addons)
        {
            // Compared as absolute paths because the addon stores its archive absolute.
            if(addon.getFile().equals(deployable.getFile().getAbsoluteFile()))
                return addon;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public void deploy(IDeployable<?> deployable)
        throws DeployerException
    {
        // The unchecked cast is guarded by install, which rejects anything that is not an
        // AddonDeployableImpl; an addon deployed this way is started at once.
        install((IDeployable<IAddonDeployable>) deployable, false);
    }

    public void undeploy(IDeployable<?> deployable)
        throws DeployerException
    {
        AddonDeployableImpl addon = findAddonInstalledFrom(deployable);
        if(addon == null)
            throw new DeployerException("No addon installed from " + deployable.getFile());
        uninstall(addon.getName());
    }

    public boolean isDeployed(IDeployable<?> deployable)
    {
        return findAddonInstalledFrom(deployable) != null;
    }

    public boolean supports(IDeployable<?> deployable)
    {
        // Any IAddonDeployable passes here, but install accepts only AddonDeployableImpl.
        return deployable instanceof IAddonDeployable;
    }

    public void setMultitenantService(MultitenantService multitenantService)
    {
        // Read only by start, when it deploys each file of an addon.
        this.multitenantService = multitenantService;
    }

    public void unsetMultitenantService()
    {
        this.multitenantService = null;
    }
}

/*
 * Wraps an addon deployer as a server service: on start it prepares two log files, builds an
 * AddonDeployerImpl from the collaborators held by the setters, and registers it with the deployer
 * manager, which doStop later unregisters. The install, start, stop, uninstall, lookup and resolve
 * calls all delegate to that built deployer. Each collaborator field is read and written through a
 * fetch/store pair that either touches the field directly or, when the instance manager has
 * registered that field name, goes through its onGet and onSet. Most methods likewise run their
 * private Impl body either directly or between the manager's onEntry, onExit and onError
 * callbacks, depending on flags set once at construction.
 */
package org.ow2.jonas.addon.deploy.impl.deployer.service;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.osgi.framework.BundleContext;
import org.ow2.jonas.addon.deploy.api.deployable.IAddonDeployable;
import org.ow2.jonas.addon.deploy.api.deployer.IAddonDeployer;
import org.ow2.jonas.addon.deploy.api.deployer.IAddonDeployerLog;
import org.ow2.jonas.addon.deploy.api.deployer.IAddonService;
import org.ow2.jonas.addon.deploy.impl.cleaner.AddonCleanTask;
import org.ow2.jonas.addon.deploy.impl.deployer.AddonDeployerImpl;
import org.ow2.jonas.addon.deploy.impl.deployer.ConfDeployerImpl;
import org.ow2.jonas.addon.deploy.impl.util.AddonDeployerLog;
import org.ow2.jonas.addon.deploy.impl.util.AddonUtil;
import org.ow2.jonas.lib.service.AbsServiceImpl;
import org.ow2.jonas.lib.work.DeployerLog;
import org.ow2.jonas.management.ServiceManager;
import org.ow2.jonas.multitenant.MultitenantService;
import org.ow2.jonas.properties.ServerProperties;
import org.ow2.jonas.service.ServiceException;
import org.ow2.jonas.workcleaner.CleanTask;
import org.ow2.jonas.workcleaner.DeployerLogException;
import org.ow2.jonas.workcleaner.IDeployerLog;
import org.ow2.jonas.workcleaner.WorkCleanerService;
import org.ow2.util.ee.deploy.api.deployable.IDeployable;
import org.ow2.util.ee.deploy.api.deployer.DeployerException;
import org.ow2.util.ee.deploy.api.deployer.IDeployerManager;
import org.ow2.util.ee.deploy.api.helper.IDeployableHelper;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;
import org.ow2.util.plan.repository.api.IRepositoryManager;

/**
 * Satisfies the iPOJO Pojo contract only through getComponentInstance, which hands back the
 * instance manager kept in this class.
 */
public class AddonDeployerComponent extends AbsServiceImpl implements IAddonService, Pojo
{

    /**
     * Null when the object is built through the public constructor; then every injected and
     * intercepted flag stays false, and the component works on plain fields and direct calls.
     */
    private InstanceManager instanceManager;

    /**
     * True only when the instance manager lists deployerManager among its registered fields; each
     * other Injected flag follows the same rule for its own field name, and all of them are set
     * once in _setInstanceManager.
     */
    private boolean deployerManagerInjected;

    private IDeployerManager deployerManager;

    private boolean addonDeployerInjected;

    /**
     * Built and stored by doStartImpl; every addon operation and the multitenant and work cleaner
     * bindings read it, so before doStart has run they see null.
     */
    private IAddonDeployer addonDeployer;

    private boolean deployableHelperInjected;

    private IDeployableHelper deployableHelper;

    private boolean serverPropertiesInjected;

    private ServerProperties serverProperties;

    /**
     * My Logger.
     */
    private static Log logger = LogFactory.getLog(AddonDeployerComponent.class);

    private boolean bundleContextInjected;

    private BundleContext bundleContext;

    private boolean serviceManagerInjected;

    private ServiceManager serviceManager;

    private boolean deployerLogInjected;

    /**
     * Set in doStartImpl from the addon log file; if building AddonDeployerLog throws
     * DeployerLogException it keeps its previous value, which is null on a first start.
     */
    private IAddonDeployerLog deployerLog;

    private boolean workCleanerLogInjected;

    /**
     * Set in doStartImpl from the work cleaner log file, with the same fallback to its previous
     * value when DeployerLog construction fails.
     */
    private IDeployerLog workCleanerLog;

    private boolean multitenantServiceInjected;

    private MultitenantService multitenantService;

    private boolean repositoryManagerInjected;

    private IRepositoryManager repositoryManager;

    /**
     * True when the manager registered doStart; each other Intercepted flag marks one wrapped
     * method by its registered id, which is the bare name for no arguments or, as in
     * setDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager, the name followed
     * by each parameter type.
     */
    private boolean doStartIntercepted;

    private boolean doStopIntercepted;

    private boolean setDeployerManagerIntercepted;

    private boolean setServerPropertiesIntercepted;

    private boolean setDeployableHelperIntercepted;

    private boolean registerServiceManagerIntercepted;

    private boolean unregisterServiceManagerIntercepted;

    private boolean setWorkCleanerServiceIntercepted;

    private boolean setMultitenantServiceIntercepted;

    private boolean unsetMultitenantServiceIntercepted;

    private boolean setRepositoryManagerIntercepted;

    private boolean unsetRepositoryManagerIntercepted;

    private boolean installIntercepted;

    private boolean startIntercepted;

    private boolean stopIntercepted;

    private boolean uninstallIntercepted;

    private boolean getAddonsIntercepted;

    private boolean getAddonIntercepted;

    private boolean resolveIntercepted;

    // Field accessors: when the instance manager handles a field, reads and writes go through it.
    IDeployerManager fetchDeployerManager()
    {
        // Worked case: with a null instance manager the flag is false and the plain field is
        // returned; once deployerManager is registered, the field is bypassed and the manager
        // supplies the value.
        if(deployerManagerInjected == false)
            return deployerManager;
        return (IDeployerManager) instanceManager.onGet(this, "deployerManager");
    }

    void storeDeployerManager(IDeployerManager deployerManager)
    {
        if(deployerManagerInjected == false)
        {
            this.deployerManager = deployerManager;
            return;
        }
        // In this branch the local field is left untouched, so a later direct read of the field
        // would not see this value.
        instanceManager.onSet(this, "deployerManager", deployerManager);
    }

    IAddonDeployer fetchAddonDeployer()
    {
        if(addonDeployerInjected == false)
            return addonDeployer;
        // Read on every addon operation, so it returns whatever doStartImpl last stored, or null
        // before the first start.
        return (IAddonDeployer) instanceManager.onGet(this, "addonDeployer");
    }

    void storeAddonDeployer(IAddonDeployer addonDeployer)
    {
        if(addonDeployerInjected == false)
        {
            this.addonDeployer = addonDeployer;
            return;
        }
        instanceManager.onSet(this, "addonDeployer", addonDeployer);
    }

    IDeployableHelper fetchDeployableHelper()
    {
        if(deployableHelperInjected == false)
            return deployableHelper;
        return (IDeployableHelper) instanceManager.onGet(this, "deployableHelper");
    }

    void storeDeployableHelper(IDeployableHelper deployableHelper)
    {
        if(deployableHelperInjected == false)
        {
            this.deployableHelper = deployableHelper;
            return;
        }
        instanceManager.onSet(this, "deployableHelper", deployableHelper);
    }

    ServerProperties fetchServerProperties()
    {
        if(serverPropertiesInjected == false)
            return serverProperties;
        // doStartImpl reads these properties three times, for the two log file paths and for the
        // deployer, so all three reads must see the same bound value.
        return (ServerProperties) instanceManager.onGet(this, "serverProperties");
    }

    void storeServerProperties(ServerProperties serverProperties)
    {
        if(serverPropertiesInjected == false)
        {
            this.serverProperties = serverProperties;
            return;
        }
        instanceManager.onSet(this, "serverProperties", serverProperties);
    }

    BundleContext fetchBundleContext()
    {
        if(bundleContextInjected == false)
            return bundleContext;
        // The bundle context is stored by the constructor and later handed both to
        // AddonDeployerImpl and to the ConfDeployerImpl built beside it.
        return (BundleContext) instanceManager.onGet(this, "bundleContext");
    }

    void storeBundleContext(BundleContext bundleContext)
    {
        if(bundleContextInjected == false)
        {
            this.bundleContext = bundleContext;
            return;
        }
        instanceManager.onSet(this, "bundleContext", bundleContext);
    }

    ServiceManager fetchServiceManager()
    {
        if(serviceManagerInjected == false)
            return serviceManager;
        // Returns null after unregisterServiceManager has run.
        return (ServiceManager) instanceManager.onGet(this, "serviceManager");
    }

    void storeServiceManager(ServiceManager serviceManager)
    {
        if(serviceManagerInjected == false)
        {
            this.serviceManager = serviceManager;
            return;
        }
        instanceManager.onSet(this, "serviceManager", serviceManager);
    }

    IAddonDeployerLog fetchDeployerLog()
    {
        if(deployerLogInjected == false)
            return deployerLog;
        return (IAddonDeployerLog) instanceManager.onGet(this, "deployerLog");
    }

    void storeDeployerLog(IAddonDeployerLog deployerLog)
    {
        if(deployerLogInjected == false)
        {
            this.deployerLog = deployerLog;
            return;
        }
        instanceManager.onSet(this, "deployerLog", deployerLog);
    }

    IDeployerLog fetchWorkCleanerLog()
    {
        if(workCleanerLogInjected == false)
            return workCleanerLog;
        return (IDeployerLog) instanceManager.onGet(this, "workCleanerLog");
    }

    void storeWorkCleanerLog(IDeployerLog workCleanerLog)
    {
        if(workCleanerLogInjected == false)
        {
            this.workCleanerLog = workCleanerLog;
            return;
        }
        instanceManager.onSet(this, "workCleanerLog", workCleanerLog);
    }

    MultitenantService fetchMultitenantService()
    {
        if(multitenantServiceInjected == false)
            return multitenantService;
        return (MultitenantService) instanceManager.onGet(this, "multitenantService");
    }

    void storeMultitenantService(MultitenantService multitenantService)
    {
        if(multitenantServiceInjected == false)
        {
            this.multitenantService = multitenantService;
            return;
        }
        instanceManager.onSet(this, "multitenantService", multitenantService);
    }

    IRepositoryManager fetchRepositoryManager()
    {
        if(repositoryManagerInjected == false)
            return repositoryManager;
        // Null after unsetRepositoryManager; doStartImpl passes whatever is held at that moment to
        // the deployer.
        return (IRepositoryManager) instanceManager.onGet(this, "repositoryManager");
    }

    void storeRepositoryManager(IRepositoryManager repositoryManager)
    {
        if(repositoryManagerInjected == false)
        {
            this.repositoryManager = repositoryManager;
            return;
        }
        instanceManager.onSet(this, "repositoryManager", repositoryManager);
    }

    /**
     * Delegates with a null instance manager, so every fetch and store falls through to the plain
     * fields.
     */
    public AddonDeployerComponent(BundleContext context)
    {
        this(null, context);
    }

    /**
     * The instance manager has to be recorded before the bundle context is stored, so that
     * storeBundleContext already knows whether to route through onSet.
     */
    private AddonDeployerComponent(InstanceManager instanceManager, BundleContext bundleContext)
    {
        _setInstanceManager(instanceManager);
        // Goes through the store accessor rather than the field, so a registered bundleContext is
        // handed to the manager.
        storeBundleContext(bundleContext);
    }

    protected void doStart()
        throws ServiceException
    {
        // Without interception the body runs bare; otherwise onEntry fires before it and onExit
        // after it with a null result.
        if(doStartIntercepted == false)
        {
            doStartImpl();
            return;
        }
        try
        {
            instanceManager.onEntry(this, "doStart", new Object[0]);
            doStartImpl();
            instanceManager.onExit(this, "doStart", null);
            return;
        }
        catch(Throwable throwable)
        {
            // On any Throwable the manager is told through onError and the same throwable is
            // rethrown; onExit is not called in that case.
            instanceManager.onError(this, "doStart", throwable);
            throw throwable;
        }
    }

    private void doStartImpl()
        throws ServiceException
    {
        // The path comes from AddonUtil using the current server properties, so
        // setServerProperties has to run before start.
        File logFile = new File(AddonUtil.getAddonLogFile(fetchServerProperties()));
        // Missing parent directories are created first; the result of mkdirs is not checked, so a
        // failure only surfaces as the IOException below.
        if(!logFile.getParentFile().exists())
            logFile.getParentFile().mkdirs();
        try
        {
            // createNewFile returns false without error when the file already exists, so an
            // existing addon log is kept and reused.
            logFile.createNewFile();
        }
        catch(IOException e)
        {
            // The failure is only logged and start goes on to the cleaner log file.
            logger.error("Cannot create the log file for addon deployer");
        }
        File workCleanerLogFile = new File(AddonUtil.getWorkCleanerLogFile(fetchServerProperties()));
        // Unlike the addon log, the parent directories here are created only when the cleaner log
        // file itself is missing.
        if(!workCleanerLogFile.exists())
        {
            workCleanerLogFile.getParentFile().mkdirs();
            try
            {
                workCleanerLogFile.createNewFile();
            }
            catch(IOException e)
            {
                logger.error("Cannot create the cleaner log file for addon deployer");
            }
        }
        try
        {
            // Each log wrapper is built in its own try block, so a failure in one still lets the
            // other be created.
            storeDeployerLog(new AddonDeployerLog(logFile));
        }
        catch(DeployerLogException e)
        {
            // The field keeps its earlier value, null on a first start, and that value is what the
            // deployer below receives.
            logger.error("Cannot create an addons log");
        }
        try
        {
            storeWorkCleanerLog(new DeployerLog(workCleanerLogFile));
        }
        catch(DeployerLogException e)
        {
            logger.error("Cannot create a workcleaner log for the addons");
        }
        // All collaborators are read at this moment, so rebinding the repository or service
        // manager later changes the fields here but not the references already passed to this
        // deployer; a new ConfDeployerImpl on the same bundle context is built each time.
        storeAddonDeployer(new AddonDeployerImpl(fetchServerProperties(), fetchDeployableHelper(), fetchDeployerLog(), fetchDeployerManager(), fetchBundleContext(), fetchServiceManager(), fetchWorkCleanerLog(), fetchRepositoryManager(), new ConfDeployerImpl(fetchBundleContext())));
        // The deployer manager hands addon deployables to it from now on; doStop unregisters it.
        fetchDeployerManager().register(fetchAddonDeployer());
    }

    /**
     * Wrapped the same way as doStart, under the id doStop.
     */
    protected void doStop()
        throws ServiceException
    {
        if(doStopIntercepted == false)
        {
            doStopImpl();
            return;
        }
        try
        {
            instanceManager.onEntry(this, "doStop", new Object[0]);
            doStopImpl();
            instanceManager.onExit(this, "doStop", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "doStop", throwable);
            throw throwable;
        }
    }

    private void doStopImpl()
        throws ServiceException
    {
        // Passes the instance stored by doStartImpl, read back through fetchAddonDeployer, so it
        // matches what was registered.
        fetchDeployerManager().unregister(fetchAddonDeployer());
    }

    /**
     * The id passed to onEntry, onExit and onError here must be the same string that
     * _setInstanceManager looks up, or the flag stays false and the callbacks never fire.
     */
    public void setDeployerManager(IDeployerManager deployerManager)
    {
        if(setDeployerManagerIntercepted == false)
        {
            setDeployerManagerImpl(deployerManager);
            return;
        }
        try
        {
            // The single argument goes to onEntry in an Object array, so the manager sees the
            // value being bound.
            instanceManager.onEntry(this, "setDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager", new Object[] {
                deployerManager
            });
            setDeployerManagerImpl(deployerManager);
            instanceManager.onExit(this, "setDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "setDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager", throwable);
            throw throwable;
        }
    }

    private void setDeployerManagerImpl(IDeployerManager deployerManager)
    {
        // Only stores the reference; the addon deployer receives it at the next doStartImpl.
        storeDeployerManager(deployerManager);
    }

    public void setServerProperties(ServerProperties serverProperties)
    {
        if(setServerPropertiesIntercepted == false)
        {
            setServerPropertiesImpl(serverProperties);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "setServerProperties$org_ow2_jonas_properties_ServerProperties", new Object[] {
                serverProperties
            });
            setServerPropertiesImpl(serverProperties);
            instanceManager.onExit(this, "setServerProperties$org_ow2_jonas_properties_ServerProperties", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "setServerProperties$org_ow2_jonas_properties_ServerProperties", throwable);
            throw throwable;
        }
    }

    private void setServerPropertiesImpl(ServerProperties serverProperties)
    {
        // doStartImpl derives both log file paths from these properties, so they must be set
        // before start.
        storeServerProperties(serverProperties);
    }

    public void setDeployableHelper(IDeployableHelper deployableHelper)
    {
        if(setDeployableHelperIntercepted == false)
        {
            setDeployableHelperImpl(deployableHelper);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "setDeployableHelper$org_ow2_util_ee_deploy_api_helper_IDeployableHelper", new Object[] {
                deployableHelper
            });
            setDeployableHelperImpl(deployableHelper);
            instanceManager.onExit(this, "setDeployableHelper$org_ow2_util_ee_deploy_api_helper_IDeployableHelper", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "setDeployableHelper$org_ow2_util_ee_deploy_api_helper_IDeployableHelper", throwable);
            throw throwable;
        }
    }

    private void setDeployableHelperImpl(IDeployableHelper deployableHelper)
    {
        // Kept for the deployer that doStartImpl builds.
        storeDeployableHelper(deployableHelper);
    }

    public void registerServiceManager(ServiceManager serviceManager)
    {
        if(registerServiceManagerIntercepted == false)
        {
            registerServiceManagerImpl(serviceManager);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "registerServiceManager$org_ow2_jonas_management_ServiceManager", new Object[] {
                serviceManager
            });
            registerServiceManagerImpl(serviceManager);
            instanceManager.onExit(this, "registerServiceManager$org_ow2_jonas_management_ServiceManager", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "registerServiceManager$org_ow2_jonas_management_ServiceManager", throwable);
            throw throwable;
        }
    }

    private void registerServiceManagerImpl(ServiceManager serviceManager)
    {
        // Stores the service manager for the next deployer built in doStartImpl.
        storeServiceManager(serviceManager);
    }

    public void unregisterServiceManager()
    {
        if(unregisterServiceManagerIntercepted == false)
        {
            unregisterServiceManagerImpl();
            return;
        }
        try
        {
            instanceManager.onEntry(this, "unregisterServiceManager", new Object[0]);
            unregisterServiceManagerImpl();
            instanceManager.onExit(this, "unregisterServiceManager", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "unregisterServiceManager", throwable);
            throw throwable;
        }
    }

    private void unregisterServiceManagerImpl()
    {
        // Clears the field; the deployer built earlier keeps the reference it was given at start.
        storeServiceManager(null);
    }

    /**
     * Binding a work cleaner both registers an addon clean task and calls executeTasks on the same
     * service.
     */
    protected void setWorkCleanerService(WorkCleanerService workCleanerService)
    {
        if(setWorkCleanerServiceIntercepted == false)
        {
            setWorkCleanerServiceImpl(workCleanerService);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "setWorkCleanerService$org_ow2_jonas_workcleaner_WorkCleanerService", new Object[] {
                workCleanerService
            });
            setWorkCleanerServiceImpl(workCleanerService);
            instanceManager.onExit(this, "setWorkCleanerService$org_ow2_jonas_workcleaner_WorkCleanerService", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "setWorkCleanerService$org_ow2_jonas_workcleaner_WorkCleanerService", throwable);
            throw throwable;
        }
    }

    private void setWorkCleanerServiceImpl(WorkCleanerService workCleanerService)
    {
        // The task is built from the addon deployer and cleaner log stored by doStartImpl, so both
        // are null if this binding arrives before start.
        CleanTask cleanTask = new AddonCleanTask(fetchAddonDeployer(), fetchWorkCleanerLog());
        // A new AddonCleanTask is created on each call to this method.
        workCleanerService.registerTask(cleanTask);
        workCleanerService.executeTasks();
    }

    protected void setMultitenantService(MultitenantService multitenantService)
    {
        if(setMultitenantServiceIntercepted == false)
        {
            setMultitenantServiceImpl(multitenantService);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "setMultitenantService$org_ow2_jonas_multitenant_MultitenantService", new Object[] {
                multitenantService
            });
            setMultitenantServiceImpl(multitenantService);
            instanceManager.onExit(this, "setMultitenantService$org_ow2_jonas_multitenant_MultitenantService", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "setMultitenantService$org_ow2_jonas_multitenant_MultitenantService", throwable);
            throw throwable;
        }
    }

    private void setMultitenantServiceImpl(MultitenantService multitenantService)
    {
        // The service is forwarded to the addon deployer and not kept in the multitenantService
        // field.
        fetchAddonDeployer().setMultitenantService(multitenantService);
    }

    protected void unsetMultitenantService()
    {
        if(unsetMultitenantServiceIntercepted == false)
        {
            unsetMultitenantServiceImpl();
            return;
        }
        try
        {
            instanceManager.onEntry(this, "unsetMultitenantService", new Object[0]);
            unsetMultitenantServiceImpl();
            instanceManager.onExit(this, "unsetMultitenantService", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "unsetMultitenantService", throwable);
            throw throwable;
        }
    }

    private void unsetMultitenantServiceImpl()
    {
        // Clears the binding on the deployer itself; nothing is changed on this component.
        fetchAddonDeployer().unsetMultitenantService();
    }

    protected void setRepositoryManager(IRepositoryManager repositoryManager)
    {
        if(setRepositoryManagerIntercepted == false)
        {
            setRepositoryManagerImpl(repositoryManager);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "setRepositoryManager$org_ow2_util_plan_repository_api_IRepositoryManager", new Object[] {
                repositoryManager
            });
            setRepositoryManagerImpl(repositoryManager);
            instanceManager.onExit(this, "setRepositoryManager$org_ow2_util_plan_repository_api_IRepositoryManager", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "setRepositoryManager$org_ow2_util_plan_repository_api_IRepositoryManager", throwable);
            throw throwable;
        }
    }

    private void setRepositoryManagerImpl(IRepositoryManager repositoryManager)
    {
        // Only stores the reference; a deployer already built keeps the repository manager it
        // received at start.
        storeRepositoryManager(repositoryManager);
    }

    protected void unsetRepositoryManager()
    {
        if(unsetRepositoryManagerIntercepted == false)
        {
            unsetRepositoryManagerImpl();
            return;
        }
        try
        {
            instanceManager.onEntry(this, "unsetRepositoryManager", new Object[0]);
            unsetRepositoryManagerImpl();
            instanceManager.onExit(this, "unsetRepositoryManager", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "unsetRepositoryManager", throwable);
            throw throwable;
        }
    }

    private void unsetRepositoryManagerImpl()
    {
        // Clears the field; the running deployer is not told.
        storeRepositoryManager(null);
    }

    /**
     * Both arguments go to onEntry when intercepted, and the deployable returned by the deployer
     * is passed to onExit before being returned.
     */
    public IDeployable<IAddonDeployable> install(IDeployable<IAddonDeployable> deployable, boolean installFromACommand)
        throws DeployerException
    {
        if(installIntercepted == false)
            return installImpl(deployable, installFromACommand);
        try
        {
            // The boolean is boxed into the argument array, while the method id names it by its
            // primitive type.
            instanceManager.onEntry(this, "install$org_ow2_util_ee_deploy_api_deployable_IDeployable$boolean", new Object[] {
                deployable, installFromACommand
            });
            IDeployable<IAddonDeployable> result = installImpl(deployable, installFromACommand);
            instanceManager.onExit(this, "install$org_ow2_util_ee_deploy_api_deployable_IDeployable$boolean", result);
            return result;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "install$org_ow2_util_ee_deploy_api_deployable_IDeployable$boolean", throwable);
            throw throwable;
        }
    }

    private IDeployable<IAddonDeployable> installImpl(IDeployable<IAddonDeployable> deployable, boolean installFromACommand)
        throws DeployerException
    {
        // installFromACommand is passed through unchanged.
        return fetchAddonDeployer().install(deployable, installFromACommand);
    }

    /**
     * A DeployerException from the deployer reaches onError first when intercepted, then the
     * caller.
     */
    public void start(String addonName)
        throws DeployerException
    {
        if(startIntercepted == false)
        {
            startImpl(addonName);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "start$java_lang_String", new Object[] {
                addonName
            });
            startImpl(addonName);
            instanceManager.onExit(this, "start$java_lang_String", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "start$java_lang_String", throwable);
            throw throwable;
        }
    }

    private void startImpl(String addonName)
        throws DeployerException
    {
        // The addon is identified only by name; the lookup happens in the deployer.
        fetchAddonDeployer().start(addonName);
    }

    public void stop(String addonName)
        throws DeployerException
    {
        if(stopIntercepted == false)
        {
            stopImpl(addonName);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "stop$java_lang_String", new Object[] {
                addonName
            });
            stopImpl(addonName);
            instanceManager.onExit(this, "stop$java_lang_String", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "stop$java_lang_String", throwable);
            throw throwable;
        }
    }

    private void stopImpl(String addonName)
        throws DeployerException
    {
        // Delegates by name, as start does.
        fetchAddonDeployer().stop(addonName);
    }

    public void uninstall(String addonName)
        throws DeployerException
    {
        if(uninstallIntercepted == false)
        {
            uninstallImpl(addonName);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "uninstall$java_lang_String", new Object[] {
                addonName
            });
            uninstallImpl(addonName);
            instanceManager.onExit(this, "uninstall$java_lang_String", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "uninstall$java_lang_String", throwable);
            throw throwable;
        }
    }

    private void uninstallImpl(String addonName)
        throws DeployerException
    {
        // Delegates by name; exceptions follow the same onError-then-rethrow path.
        fetchAddonDeployer().uninstall(addonName);
    }

    /**
     * The list from the deployer is handed straight back, and also given to onExit when
     * intercepted.
     */
    public List<IAddonDeployable> getAddons()
    {
        if(getAddonsIntercepted == false)
            return getAddonsImpl();
        try
        {
            instanceManager.onEntry(this, "getAddons", new Object[0]);
            List<IAddonDeployable> result = getAddonsImpl();
            instanceManager.onExit(this, "getAddons", result);
            return result;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "getAddons", throwable);
            throw throwable;
        }
    }

    private List<IAddonDeployable> getAddonsImpl()
    {
        return fetchAddonDeployer().getAddons();
    }

    public IAddonDeployable getAddon(long addonId)
    {
        if(getAddonIntercepted == false)
            return getAddonImpl(addonId);
        try
        {
            // The long id is boxed to a Long in the argument array; the id getAddon$long uses the
            // primitive type name.
            instanceManager.onEntry(this, "getAddon$long", new Object[] {
                addonId
            });
            IAddonDeployable result = getAddonImpl(addonId);
            instanceManager.onExit(this, "getAddon$long", result);
            return result;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "getAddon$long", throwable);
            throw throwable;
        }
    }

    private IAddonDeployable getAddonImpl(long addonId)
    {
        // Whatever the deployer returns for an unknown id is passed back as is.
        return fetchAddonDeployer().getAddon(addonId);
    }

    /**
     * Wrapped under the plain id resolve, since it takes no arguments.
     */
    public void resolve()
    {
        if(resolveIntercepted == false)
        {
            resolveImpl();
            return;
        }
        try
        {
            instanceManager.onEntry(this, "resolve", new Object[0]);
            resolveImpl();
            instanceManager.onExit(this, "resolve", null);
            return;
        }
        catch(Throwable throwable)
        {
            instanceManager.onError(this, "resolve", throwable);
            throw throwable;
        }
    }

    private void resolveImpl()
    {
        // The work of resolving is done entirely by the deployer.
        fetchAddonDeployer().resolve();
    }

    // Records which fields and methods the instance manager takes over.
    private void _setInstanceManager(InstanceManager instanceManager)
    {
        // A null manager leaves every flag false, which is how the public constructor gets plain
        // field access.
        if(instanceManager == null)
            return;
        this.instanceManager = instanceManager;
        Set registredFields = this.instanceManager.getRegistredFields();
        // A null set of registered fields is treated like an empty one: no field is routed through
        // the manager.
        if(registredFields != null)
        {
            // Field names are matched exactly; a field missing from the set keeps direct access
            // even when others are injected.
            if(registredFields.contains("addonDeployer"))
                addonDeployerInjected = true;
            if(registredFields.contains("bundleContext"))
                bundleContextInjected = true;
            if(registredFields.contains("deployableHelper"))
                deployableHelperInjected = true;
            if(registredFields.contains("deployerLog"))
                deployerLogInjected = true;
            if(registredFields.contains("deployerManager"))
                deployerManagerInjected = true;
            if(registredFields.contains("multitenantService"))
                multitenantServiceInjected = true;
            if(registredFields.contains("repositoryManager"))
                repositoryManagerInjected = true;
            if(registredFields.contains("serverProperties"))
                serverPropertiesInjected = true;
            if(registredFields.contains("serviceManager"))
                serviceManagerInjected = true;
            if(registredFields.contains("workCleanerLog"))
                workCleanerLogInjected = true;
        }
        // These method ids must match the strings used in each wrapper; for example install is
        // looked up as install$org_ow2_util_ee_deploy_api_deployable_IDeployable$boolean.
        Set registredMethods = this.instanceManager.getRegistredMethods();
        if(registredMethods != null)
        {
            if(registredMethods.contains("doStart"))
                doStartIntercepted = true;
            if(registredMethods.contains("doStop"))
                doStopIntercepted = true;
            if(registredMethods.contains("setDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager"))
                setDeployerManagerIntercepted = true;
            if(registredMethods.contains("setServerProperties$org_ow2_jonas_properties_ServerProperties"))
                setServerPropertiesIntercepted = true;
            if(registredMethods.contains("setDeployableHelper$org_ow2_util_ee_deploy_api_helper_IDeployableHelper"))
                setDeployableHelperIntercepted = true;
            if(registredMethods.contains("registerServiceManager$org_ow2_jonas_management_ServiceManager"))
                registerServiceManagerIntercepted = true;
            if(registredMethods.contains("unregisterServiceManager"))
                unregisterServiceManagerIntercepted = true;
            if(registredMethods.contains("setWorkCleanerService$org_ow2_jonas_workcleaner_WorkCleanerService"))
                setWorkCleanerServiceIntercepted = true;
            if(registredMethods.contains("setMultitenantService$org_ow2_jonas_multitenant_MultitenantService"))
                setMultitenantServiceIntercepted = true;
            if(registredMethods.contains("unsetMultitenantService"))
                unsetMultitenantServiceIntercepted = true;
            if(registredMethods.contains("setRepositoryManager$org_ow2_util_plan_repository_api_IRepositoryManager"))
                setRepositoryManagerIntercepted = true;
            if(registredMethods.contains("unsetRepositoryManager"))
                unsetRepositoryManagerIntercepted = true;
            if(registredMethods.contains("install$org_ow2_util_ee_deploy_api_deployable_IDeployable$boolean"))
                installIntercepted = true;
            if(registredMethods.contains("start$java_lang_String"))
                startIntercepted = true;
            if(registredMethods.contains("stop$java_lang_String"))
                stopIntercepted = true;
            if(registredMethods.contains("uninstall$java_lang_String"))
                uninstallIntercepted = true;
            if(registredMethods.contains("getAddons"))
                getAddonsIntercepted = true;
            if(registredMethods.contains("getAddon$long"))
                getAddonIntercepted = true;
            if(registredMethods.contains("resolve"))
                resolveIntercepted = true;
        }
    }

    /**
     * Returns the instance manager as the component instance; it is null when the object was built
     * through the public constructor.
     */
    public ComponentInstance getComponentInstance()
    {
        return instanceManager;
    }
}

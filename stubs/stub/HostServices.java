/*
 * Records and prints what it is asked in place of the host's services: service, repository and
 * multitenant calls only add a line to calls and the output, and a deployable that no registered
 * deployer supports is recorded as deployed, not deployed anywhere.
 */
package stub;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.ow2.jonas.management.ServiceManager;
import org.ow2.jonas.multitenant.MultitenantService;
import org.ow2.jonas.properties.ServerProperties;
import org.ow2.jonas.workcleaner.CleanTask;
import org.ow2.jonas.workcleaner.WorkCleanerService;
import org.ow2.util.ee.deploy.api.deployable.IDeployable;
import org.ow2.util.ee.deploy.api.deployer.DeployerException;
import org.ow2.util.ee.deploy.api.deployer.IDeployer;
import org.ow2.util.ee.deploy.api.deployer.IDeployerManager;
import org.ow2.util.ee.deploy.api.helper.IDeployableHelper;
import org.ow2.util.plan.repository.api.IRepositoryManager;

/**
 * Stand-in for the host's services: server properties of a base folder, a deployer manager that
 * hands a deployable to the registered deployer that supports it, else records it as deployed, a
 * deployable helper of plain file deployables, and a service manager, repository manager,
 * multitenant service and work cleaner that record and print what they are asked.
 */
public class HostServices implements ServerProperties, IDeployerManager, IDeployableHelper, ServiceManager, IRepositoryManager, MultitenantService, WorkCleanerService
{

    /**
     * The deployers registered with the deployer manager.
     */
    public final List<IDeployer> deployers = new ArrayList<IDeployer>();

    /**
     * What the services were asked, in order.
     */
    public final List<String> calls = new ArrayList<String>();

    private final List<CleanTask> cleanTasks = new ArrayList<CleanTask>();

    private File base;

    private String tenantId;

    private PrintStream out;

    public HostServices(File base, String tenantId, PrintStream out)
    {
        this.base = base;
        this.tenantId = tenantId;
        this.out = out;
    }

    private void record(String call)
    {
        calls.add(call);
        out.println(call);
    }

    public String getWorkDirectory()
    {
        return new File(base, "work").getPath();
    }

    public void register(IDeployer deployer)
    {
        deployers.add(deployer);
    }

    public void unregister(IDeployer deployer)
    {
        deployers.remove(deployer);
    }

    private IDeployer getDeployer(IDeployable<?> deployable)
    {
        for(IDeployer deployer : deployers)
        {
            if(deployer.supports(deployable))
                return deployer;
        }
        return null;
    }

    public void deploy(IDeployable<?> deployable)
        throws DeployerException
    {
        IDeployer deployer = getDeployer(deployable);
        if(deployer == null)
            record("deployed " + deployable.getFile().getName());
        else
            deployer.deploy(deployable);
    }

    public void undeploy(IDeployable<?> deployable)
        throws DeployerException
    {
        IDeployer deployer = getDeployer(deployable);
        if(deployer == null)
            record("undeployed " + deployable.getFile().getName());
        else
            deployer.undeploy(deployable);
    }

    public IDeployable<?> getDeployable(final File file)
    {
        return new IDeployable<Object>()
        {
            public File getFile()
            {
                return file;
            }
        };
    }

    /**
     * Only records the name; unlike the host's service manager, this starts no service.
     */
    public void startService(String serviceName)
    {
        record("started service " + serviceName);
    }

    /**
     * Only records the name; unlike the host's service manager, this stops no service.
     */
    public void stopService(String serviceName)
    {
        record("stopped service " + serviceName);
    }

    public void addRepository(File directory)
    {
        record("added repository " + directory);
    }

    public void removeRepository(File directory)
    {
        record("removed repository " + directory);
    }

    public String getDefaultTenantID()
    {
        return tenantId;
    }

    public void addTenantIdDeployableInfo(IDeployable<?> deployable, String tenantId)
    {
        record("tagged " + deployable.getFile().getName() + " with tenant " + tenantId);
    }

    public void registerTask(CleanTask cleanTask)
    {
        cleanTasks.add(cleanTask);
    }

    public void executeTasks()
    {
        for(CleanTask cleanTask : cleanTasks)
        {
            record("clean task " + cleanTask.getClass().getSimpleName());
            cleanTask.execute();
        }
    }
}

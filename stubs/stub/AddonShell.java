/*
 * Starts an embedded Felix framework and drives the addon deployer component by hand, in place of
 * the host's component framework: public setters and reflective bind calls hand it a single
 * HostServices for every service it needs, then commands from execute are sent to the component or
 * to HostServices.
 */
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Constants;
import org.ow2.jonas.addon.deploy.api.deployable.IAddonDeployable;
import org.ow2.jonas.addon.deploy.impl.deployable.AddonDeployableImpl;
import org.ow2.jonas.addon.deploy.impl.deployer.service.AddonDeployerComponent;

/**
 * Stand-in for the host's start: runs an embedded Felix framework whose property jonas.base is
 * BASE, wires the addon deployer service to the host's stand-ins (HostServices), starts it, and
 * reads commands, one a line. Usage: AddonShell BASE [tenant].
 */
public class AddonShell
{

    public final HostServices host;

    private Felix framework;

    private AddonDeployerComponent component;

    private String tenantId;

    private PrintStream out;

    public AddonShell(File base, String tenantId, PrintStream out)
        throws Exception
    {
        this.tenantId = tenantId;
        this.out = out;
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("jonas.base", base.getAbsolutePath());
        properties.put(Constants.FRAMEWORK_STORAGE, new File(base, "work/felix-cache").getAbsolutePath());
        properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        framework = new Felix(properties);
        framework.start();
        host = new HostServices(base, tenantId, out);
        component = new AddonDeployerComponent(framework.getBundleContext());
        component.setServerProperties(host);
        component.setDeployerManager(host);
        component.setDeployableHelper(host);
        component.registerServiceManager(host);
        bind("setRepositoryManager", host);
        component.start();
        bind("setWorkCleanerService", host);
        if(tenantId != null)
            bind("setMultitenantService", host);
    }

    /**
     * Calls a protected bind method of the service, as the host's component framework does.
     */
    private void bind(String methodName, Object... arguments)
        throws Exception
    {
        for(Method method : AddonDeployerComponent.class.getDeclaredMethods())
        {
            if(method.getName().equals(methodName))
            {
                method.setAccessible(true);
                method.invoke(component, arguments);
            }
        }
    }

    /**
     * Runs one command and prints its result, or the error's message. Every command but get ends
     * with the list of the addons.
     */
    public void execute(String line)
    {
        String[] words = line.trim().split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        try
        {
            switch(words[0])
            {
                case "install":
                    component.install(new AddonDeployableImpl(new File(argument)), true);
                    break;
                case "deploy":
                    host.deploy(new AddonDeployableImpl(new File(argument)));
                    break;
                case "undeploy":
                    host.undeploy(new AddonDeployableImpl(new File(argument)));
                    break;
                case "start":
                    component.start(argument);
                    break;
                case "stop":
                    component.stop(argument);
                    break;
                case "uninstall":
                    component.uninstall(argument);
                    break;
                case "resolve":
                    component.resolve();
                    break;
                case "get":
                    IAddonDeployable addon = component.getAddon(Long.parseLong(argument));
                    out.println(addon == null ? "no addon " + argument : describe(addon));
                    return;
                case "list":
                    break;
                default:
                    out.println("unknown command: " + words[0]);
                    return;
            }
        }
        catch(Exception e)
        {
            out.println("error: " + e.getMessage());
        }
        if(component.getAddons().isEmpty())
            out.println("no addon");
        for(IAddonDeployable addon : component.getAddons())
            out.println(describe(addon));
    }

    private static String describe(IAddonDeployable addon)
    {
        return addon.getId() + " " + addon.getName() + " " + addon.getState();
    }

    /**
     * Unsets the services, stops the service and the framework.
     */
    public void close()
        throws Exception
    {
        if(tenantId != null)
            bind("unsetMultitenantService");
        bind("unsetRepositoryManager");
        component.unregisterServiceManager();
        component.stop();
        framework.stop();
        framework.waitForStop(0);
    }

    public static void main(String[] args)
        throws Exception
    {
        AddonShell shell = new AddonShell(new File(args[0]), args.length > 1 ? args[1] : null, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while((line = in.readLine()) != null && !line.trim().equals("quit"))
            shell.execute(line);
        shell.close();
    }
}

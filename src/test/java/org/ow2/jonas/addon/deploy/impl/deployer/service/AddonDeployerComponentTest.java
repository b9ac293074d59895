/*
 * Checks AddonDeployerComponent in two ways. Run in the shell, it creates both log files,
 * registers exactly one AddonDeployerImpl on start and unregisters it on close. Built directly
 * with a mocked iPOJO InstanceManager, it shows that registered fields and methods go through the
 * manager's hooks and that unregistered methods do not.
 */
package org.ow2.jonas.addon.deploy.impl.deployer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.felix.ipojo.InstanceManager;
import org.junit.Test;
import org.mockito.InOrder;
import org.osgi.framework.BundleContext;
import org.ow2.jonas.addon.deploy.api.deployer.IAddonDeployer;
import org.ow2.jonas.addon.deploy.impl.deployer.AddonDeployerImpl;
import org.ow2.util.ee.deploy.api.deployer.DeployerException;

import stub.HostServices;
import stub.ShellTestCase;

public class AddonDeployerComponentTest extends ShellTestCase
{

    @Test
    public void testServiceStartAndStop()
        throws Exception
    {
        startShell(null);
        // Both logs exist after start, even with no addon installed.
        assertTrue(new File(base(), "work/logs/addons.log").isFile());
        assertTrue(new File(base(), "work/logs/addons-workcleaner.log").isFile());
        // Exactly one deployer is registered with the host, and it is the addon deployer.
        assertEquals(1, shell.host.deployers.size());
        assertTrue(shell.host.deployers.get(0) instanceof AddonDeployerImpl);
        assertEquals("no addon\n", run("list"));
        shell.close();
        // Closing the shell unregisters it again.
        assertTrue(shell.host.deployers.isEmpty());
        shell = null;
    }

    @Test
    public void testInstanceManagerRouting()
        throws Exception
    {
        InstanceManager instanceManager = mock(InstanceManager.class);
        // Registering the field makes each read go through onGet and each write go through onSet.
        when(instanceManager.getRegistredFields()).thenReturn(Collections.singleton("addonDeployer"));
        // Registered methods are reported through onEntry, onExit and onError; the id for
        // start(String) carries its parameter type.
        when(instanceManager.getRegistredMethods()).thenReturn(new HashSet<String>(Arrays.asList("doStart", "start$java_lang_String")));
        // The constructor is not public, so it is opened through reflection.
        Constructor<AddonDeployerComponent> constructor = AddonDeployerComponent.class.getDeclaredConstructor(InstanceManager.class, BundleContext.class);
        constructor.setAccessible(true);
        // No bundle context is given.
        AddonDeployerComponent component = constructor.newInstance(instanceManager, null);
        // The one HostServices object serves as both the server properties and the deployer
        // manager.
        HostServices host = new HostServices(folder.getRoot(), null, System.out);
        component.setServerProperties(host);
        component.setDeployerManager(host);
        IAddonDeployer addonDeployer = mock(IAddonDeployer.class);
        // Every read of the field returns this mock, whatever was written.
        when(instanceManager.onGet(component, "addonDeployer")).thenReturn(addonDeployer);

        // The deployer built by doStart is written through onSet; the one registered is read through onGet.
        component.start();
        InOrder order = inOrder(instanceManager);
        order.verify(instanceManager).onEntry(component, "doStart", new Object[0]);
        order.verify(instanceManager).onSet(eq(component), eq("addonDeployer"), any(AddonDeployerImpl.class));
        order.verify(instanceManager).onExit(component, "doStart", null);
        // The registered deployer is the one read back through onGet, not the AddonDeployerImpl
        // that doStart built.
        assertEquals(Arrays.asList(addonDeployer), host.deployers);

        DeployerException failure = new DeployerException("failed");
        // The mock's start throws, to follow the error path of the hooks.
        doThrow(failure).when(addonDeployer).start("a");
        try
        {
            component.start("a");
            fail();
        }
        catch(DeployerException e)
        {
            // The exception reaches the caller unchanged.
            assertSame(failure, e);
        }
        // A failure is reported through onError, and onExit is never called for that call.
        verify(instanceManager).onError(component, "start$java_lang_String", failure);
        verify(instanceManager, never()).onExit(eq(component), eq("start$java_lang_String"), any());

        // A method that is not registered runs without hooks.
        component.resolve();
        // resolve still delegates to the deployer read from the field.
        verify(addonDeployer).resolve();
        verify(instanceManager, never()).onEntry(eq(component), eq("resolve"), any());
    }
}

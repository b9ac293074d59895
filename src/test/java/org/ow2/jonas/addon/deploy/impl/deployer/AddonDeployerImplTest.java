/*
 * Exercises the addon deployer through commands run on a test shell whose host records each call
 * it receives in shell.host.calls. The three tests cover the whole addon lifecycle, deploying
 * through the deployer manager with a default tenant, and failing installs and unknown names.
 */
package org.ow2.jonas.addon.deploy.impl.deployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import stub.ShellTestCase;

public class AddonDeployerImplTest extends ShellTestCase
{

    @Test
    public void testInstallResolveStartStopUninstall()
        throws Exception
    {
        startShell(null);
        // b is installed first and requires a, so it cannot start until a exists.
        File b = addon("b", "<requires>a</requires>");
        // The deploy files are given in the reverse of their sorted order, so the calls below show
        // that start sorts them.
        File a = addon("a", "<service>web</service>", "conf/a.properties", "x=1", "deploy/2.war", "2", "deploy/1.jar", "1", "repository/r.jar", "r");
        assertEquals("1 b INSTALLED\n", run("install " + b));
        // The failure is reported and b stays INSTALLED.
        assertEquals("error: The addon b cannot be resolved, missing: [a]\n1 b INSTALLED\n", run("start b"));
        run("install " + a);
        // A single resolve resolves both, since it repeats its passes until nothing changes.
        assertEquals("1 b RESOLVED\n2 a RESOLVED\n", run("resolve"));
        // The conf copy already happens at install, before any start.
        assertTrue(new File(base(), "conf/addons/a/a.properties").isFile());

        shell.host.calls.clear();
        run("start a");
        String repository = "repository " + new File(base(), "work/addons/a/repository");
        // Deployables in sorted order, then the service, then the repository.
        assertEquals(Arrays.asList("deployed 1.jar", "deployed 2.war", "started service web", "added " + repository), shell.host.calls);
        assertEquals("2 a ACTIVE\n", run("get 2"));

        shell.host.calls.clear();
        run("stop a");
        // Stop makes the same calls in the reverse order.
        assertEquals(Arrays.asList("removed " + repository, "stopped service web", "undeployed 2.war", "undeployed 1.jar"), shell.host.calls);

        // b was never started, so uninstalling it only removes its folder and its log entries; the
        // listing that follows shows a alone.
        assertEquals("2 a RESOLVED\n", run("uninstall b"));
        assertFalse(new File(base(), "work/addons/b").exists());
        assertFalse(read("work/logs/addons.log").contains(b.getPath()));
        assertFalse(read("work/logs/addons-workcleaner.log").contains(b.getPath()));
        run("uninstall a");
        // Uninstalling also deletes the addon's copied configuration.
        assertFalse(new File(base(), "conf/addons/a").exists());
    }

    @Test
    public void testDeployAndUndeployThroughTheDeployerManagerWithATenant()
        throws Exception
    {
        // t1 is the default tenant the deployer tags deployables with.
        startShell("t1");
        File c = addon("c", "", "deploy/c.jar", "c");
        shell.host.calls.clear();
        // deploy installs and starts in one step, and tagging comes before deploying.
        assertEquals("tagged c.jar with tenant t1\ndeployed c.jar\n1 c ACTIVE\n", run("deploy " + c));
        // undeploy stops the addon, then removes it, leaving no addon listed.
        assertEquals("undeployed c.jar\nno addon\n", run("undeploy " + c));
        assertFalse(new File(base(), "work/addons/c").exists());
    }

    @Test
    public void testFailedInstallsWriteNothingAndUnknownNamesFail()
        throws Exception
    {
        startShell(null);
        run("install " + addon("a", ""));
        String addonLog = read("work/logs/addons.log");
        String cleanerLog = read("work/logs/addons-workcleaner.log");
        // The three installs fail on a missing descriptor, an empty name and a duplicate name.
        assertTrue(run("install " + zip("plain.zip", "x", "y")).startsWith("error: No META-INF/addon.xml"));
        assertTrue(run("install " + zip("noname.zip", "META-INF/addon.xml", "<addon/>")).startsWith("error: No addon name"));
        assertTrue(run("install " + zip("other.zip", "META-INF/addon.xml", "<addon><name>a</name></addon>")).startsWith("error: The addon a is already installed"));
        assertEquals(addonLog, read("work/logs/addons.log"));
        assertEquals(cleanerLog, read("work/logs/addons-workcleaner.log"));
        // None of the failed installs left an unpacked folder behind.
        assertEquals(Arrays.asList("a"), Arrays.asList(new File(base(), "work/addons").list()));

        for(String command : new String[] {"start x", "stop x", "uninstall x"})
            assertEquals("error: No addon named x\n1 a INSTALLED\n", run(command));
        // undeploy finds the addon by its archive path, and no addon was installed from x.zip.
        assertTrue(run("undeploy " + zip("x.zip")).startsWith("error: No addon installed from"));
    }
}

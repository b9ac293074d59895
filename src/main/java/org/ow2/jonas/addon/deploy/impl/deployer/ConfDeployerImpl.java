package org.ow2.jonas.addon.deploy.impl.deployer;

import java.io.File;
import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.ow2.jonas.addon.deploy.impl.util.AddonUtil;

/**
 * Deploys the configuration files of an addon into BASE/conf/addons/NAME/, BASE being the server
 * base that the framework property "jonas.base" names.
 */
public class ConfDeployerImpl
{

    private BundleContext bundleContext;

    public ConfDeployerImpl(BundleContext bundleContext)
    {
        this.bundleContext = bundleContext;
    }

    /**
     * Copies the conf directory of an unpacked addon; an addon without one has nothing to copy.
     */
    public void deploy(File confDirectory, String addonName)
        throws IOException
    {
        if(confDirectory.isDirectory())
            AddonUtil.copy(confDirectory.toPath(), getConfDirectory(addonName));
    }

    public void undeploy(String addonName)
        throws IOException
    {
        // Deleting a missing folder does nothing, so this also succeeds for an addon that had no
        // conf/.
        AddonUtil.delete(getConfDirectory(addonName));
    }

    private File getConfDirectory(String addonName)
    {
        // Example: base B and addon a give B/conf/addons/a.
        return new File(bundleContext.getProperty("jonas.base"), "conf/addons/" + addonName);
    }
}

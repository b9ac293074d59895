package org.ow2.jonas.addon.deploy.api.deployable;

import java.io.File;

import org.ow2.util.ee.deploy.api.deployable.IDeployable;

/**
 * An addon: an archive of configuration files and deployables, installed under a name and an id.
 */
public interface IAddonDeployable extends IDeployable<IAddonDeployable>
{

    /**
     * INSTALLED once unpacked, RESOLVED once every required addon is resolved, ACTIVE once started.
     */
    enum State
    {
        /**
         * States only move forward from INSTALLED to ACTIVE, except that stop sets an ACTIVE addon
         * back to RESOLVED.
         */
        INSTALLED, RESOLVED, ACTIVE
    }

    /**
     * Assigned at install, counting up from 1; an addon installed again gets a new id.
     */
    long getId();

    String getName();

    State getState();

    /**
     * The folder the addon is unpacked into, under the work directory.
     */
    File getUnpackedDirectory();
}

package org.ow2.jonas.workcleaner;

import java.io.File;
import java.util.Map;

/**
 * Stand-in for the host's deployer log: which copy was unpacked from which original file.
 */
public interface IDeployerLog
{

    /**
     * A copy of the entries, original file to unpacked copy, in the order they were added.
     */
    Map<File, File> getEntries();

    void addEntry(File original, File copy);

    void removeEntry(File original);
}

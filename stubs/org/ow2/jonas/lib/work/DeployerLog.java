package org.ow2.jonas.lib.work;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ow2.jonas.workcleaner.DeployerLogException;
import org.ow2.jonas.workcleaner.IDeployerLog;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * Stand-in for the host's deployer log: a file of entries, one a line, each an original file and
 * the copy unpacked from it, separated by a tab. The file is read when the log is built and
 * rewritten on each change.
 */
public class DeployerLog implements IDeployerLog
{

    private static Log logger = LogFactory.getLog(DeployerLog.class);

    private File logFile;

    private Map<File, File> entries = new LinkedHashMap<File, File>();

    public DeployerLog(File logFile)
        throws DeployerLogException
    {
        this.logFile = logFile;
        try
        {
            for(String line : Files.readAllLines(logFile.toPath()))
            {
                String[] files = line.split("\t");
                entries.put(new File(files[0]), new File(files[1]));
            }
        }
        catch(IOException e)
        {
            throw new DeployerLogException("Cannot read the log " + logFile, e);
        }
    }

    public Map<File, File> getEntries()
    {
        return new LinkedHashMap<File, File>(entries);
    }

    public void addEntry(File original, File copy)
    {
        entries.put(original, copy);
        save();
    }

    public void removeEntry(File original)
    {
        if(entries.remove(original) != null)
            save();
    }

    private void save()
    {
        StringBuilder text = new StringBuilder();
        for(Map.Entry<File, File> entry : entries.entrySet())
            text.append(entry.getKey()).append('\t').append(entry.getValue()).append('\n');
        try
        {
            Files.writeString(logFile.toPath(), text);
        }
        catch(IOException e)
        {
            logger.error("Cannot write the log {0}", logFile);
        }
    }
}

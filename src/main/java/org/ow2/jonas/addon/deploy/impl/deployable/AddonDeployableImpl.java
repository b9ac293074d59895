/*
 * Holds one addon's archive, its metadata and its runtime state. readMetadata fills name, required
 * addons and service from the archive's descriptor. AddonDeployerImpl then sets the id, unpacked
 * folder and state, and fills the deployables list while it starts the addon. Until readMetadata
 * runs, name and service are null and requires is empty; state stays null until the deployer
 * installs the addon.
 */
package org.ow2.jonas.addon.deploy.impl.deployable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ow2.jonas.addon.deploy.api.deployable.IAddonDeployable;
import org.ow2.jonas.addon.deploy.impl.util.AddonUtil;
import org.ow2.util.ee.deploy.api.deployable.IDeployable;
import org.ow2.util.ee.deploy.api.deployer.DeployerException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An addon built on its archive, a zip file or a directory. Its name, required addons and
 * service come from META-INF/addon.xml of the archive:
 * &lt;addon&gt;&lt;name&gt;N&lt;/name&gt;&lt;requires&gt;a,b&lt;/requires&gt;&lt;service&gt;S&lt;/service&gt;&lt;/addon&gt;.
 */
public class AddonDeployableImpl implements IAddonDeployable
{

    /**
     * Resolved against the archive root, which is either the directory itself or the root of the
     * zip file system.
     */
    private static final String METADATA = "META-INF/addon.xml";

    private File file;

    private long id;

    private String name;

    /**
     * Starts empty so that getRequires never returns null, even before readMetadata.
     */
    private List<String> requires = new ArrayList<String>();

    private String service;

    /**
     * Null until install sets INSTALLED.
     */
    private State state;

    private File unpackedDirectory;

    /**
     * The deployables deployed while the addon is active, in deployment order.
     */
    private List<IDeployable<?>> deployables = new ArrayList<IDeployable<?>>();

    public AddonDeployableImpl(File file)
    {
        // Kept absolute because the deployer finds an addon by comparing this with the absolute
        // file of another deployable; a relative path would never match.
        this.file = file.getAbsoluteFile();
    }

    /**
     * Reads name, required addons and service from the archive; the name is required.
     */
    public void readMetadata()
        throws DeployerException
    {
        Element addon;
        try
        {
            // The reader returns null when the descriptor is missing, which becomes the "No
            // META-INF/addon.xml" error. The bytes are read inside the reader because readArchive
            // closes the zip file system on return.
            byte[] xml = AddonUtil.readArchive(file, root -> {
                Path path = root.resolve(METADATA);
                return Files.exists(path) ? Files.readAllBytes(path) : null;
            });
            if(xml == null)
                throw new DeployerException("No " + METADATA + " in " + file);
            // Parsed from the copied bytes with a default factory, so the tag lookups below match
            // plain element names.
            addon = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        }
        catch(IOException | ProviderNotFoundException | SAXException | ParserConfigurationException e)
        {
            // This also covers a plain file that is not a zip, for which no file system provider
            // is found; each failure surfaces as a DeployerException.
            throw new DeployerException("Cannot read " + METADATA + " of " + file, e);
        }
        // getText trims, so a name of only spaces counts as empty and is rejected like a missing
        // one.
        name = getText(addon, "name");
        if(name == null || name.isEmpty())
            throw new DeployerException("No addon name in " + METADATA + " of " + file);
        // Replaced, not appended to, so a second call does not keep the required names of the
        // first.
        requires = new ArrayList<String>();
        String required = getText(addon, "requires");
        if(required != null)
        {
            // For "a, ,b " the split gives "a", " " and "b ", which trim to a, an empty string
            // that is skipped, and b, so requires is [a, b].
            for(String requiredName : required.split(","))
            {
                if(!requiredName.trim().isEmpty())
                    requires.add(requiredName.trim());
            }
        }
        // Null when there is no service element; the deployer then starts and stops no service for
        // this addon.
        service = getText(addon, "service");
    }

    private static String getText(Element element, String tag)
    {
        // getElementsByTagName searches every descendant in document order, so the first matching
        // element anywhere under the root is taken, even a nested one.
        NodeList nodes = element.getElementsByTagName(tag);
        if(nodes.getLength() == 0)
            return null;
        return nodes.item(0).getTextContent().trim();
    }

    public File getFile()
    {
        return file;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public List<String> getRequires()
    {
        // The list itself, so the deployer and callers see the names read last.
        return requires;
    }

    public String getService()
    {
        return service;
    }

    public State getState()
    {
        return state;
    }

    public void setState(State state)
    {
        this.state = state;
    }

    public File getUnpackedDirectory()
    {
        return unpackedDirectory;
    }

    public void setUnpackedDirectory(File unpackedDirectory)
    {
        this.unpackedDirectory = unpackedDirectory;
    }

    public List<IDeployable<?>> getDeployables()
    {
        // The live list: start appends each deployable as it is deployed, and stop removes them
        // from the end.
        return deployables;
    }
}

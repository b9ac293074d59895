package org.ow2.jonas.addon.deploy.impl.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.ow2.jonas.properties.ServerProperties;

/**
 * Places of the addon deployer under the work directory, and the file work on addon archives.
 */
public class AddonUtil
{

    /**
     * Reads the root of an addon archive.
     */
    public interface ArchiveReader<T>
    {
        T read(Path root)
            throws IOException;
    }

    public static String getAddonLogFile(ServerProperties serverProperties)
    {
        return getWorkFile(serverProperties, "logs/addons.log").getPath();
    }

    public static String getWorkCleanerLogFile(ServerProperties serverProperties)
    {
        return getWorkFile(serverProperties, "logs/addons-workcleaner.log").getPath();
    }

    public static File getUnpackedDirectory(ServerProperties serverProperties, String addonName)
    {
        // The name becomes a path segment: addon a is unpacked into W/addons/a, W being the work
        // directory.
        return getWorkFile(serverProperties, "addons/" + addonName);
    }

    private static File getWorkFile(ServerProperties serverProperties, String path)
    {
        return new File(serverProperties.getWorkDirectory(), path);
    }

    /**
     * Hands the root of an addon archive to the reader: the directory itself, or the root of the
     * zip file.
     */
    public static <T> T readArchive(File archive, ArchiveReader<T> reader)
        throws IOException
    {
        if(archive.isDirectory())
            return reader.read(archive.toPath());
        // The zip file system is closed on return, so the reader must be done with its paths by
        // then.
        try(FileSystem zip = FileSystems.newFileSystem(archive.toPath()))
        {
            return reader.read(zip.getPath("/"));
        }
    }

    /**
     * Unpacks a zip file, or copies a directory, into the directory.
     */
    public static void unpack(File archive, File directory)
        throws IOException
    {
        readArchive(archive, root -> {
            copy(root, directory);
            return null;
        });
    }

    /**
     * Copies the tree under source into the directory, replacing files that are already there.
     */
    public static void copy(Path source, File directory)
        throws IOException
    {
        try(Stream<Path> paths = Files.walk(source))
        {
            // Files.walk yields a directory before its contents, so parents are created before
            // their files.
            for(Path path : (Iterable<Path>) paths::iterator)
            {
                // Resolving the relative path as a string lets a zip file system path map onto the
                // default one; resolving the Path itself across providers would throw.
                Path copy = directory.toPath().resolve(source.relativize(path).toString());
                if(Files.isDirectory(path))
                    Files.createDirectories(copy);
                else
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Deletes a file or a whole tree; one that does not exist is left as is.
     */
    public static void delete(File file)
        throws IOException
    {
        // A missing file is skipped, so deleting twice succeeds.
        if(!file.exists())
            return;
        try(Stream<Path> paths = Files.walk(file.toPath()))
        {
            // Reverse order puts children before their parent, so each directory is empty when it
            // is deleted.
            for(Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(path);
        }
    }
}

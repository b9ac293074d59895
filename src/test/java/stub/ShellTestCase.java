package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the shell on a base folder in a temporary folder, and makes addon zip files there.
 */
public abstract class ShellTestCase
{

    /**
     * JUnit makes a new temporary folder before each test and deletes it afterwards, so every test
     * starts with an empty base.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected AddonShell shell;

    private ByteArrayOutputStream output = new ByteArrayOutputStream();

    protected File base()
    {
        // This folder is not created here. Zip files are made beside it in the root, never inside
        // the base.
        return new File(folder.getRoot(), "base");
    }

    protected void startShell(String tenantId)
        throws Exception
    {
        shell = new AddonShell(base(), tenantId, new PrintStream(output, true));
    }

    @After
    public void closeShell()
        throws Exception
    {
        // The shell stays null when a test never starts it or when its constructor threw, so there
        // is nothing to close.
        if(shell != null)
            shell.close();
    }

    /**
     * Runs a command and returns what it printed.
     */
    protected String run(String command)
    {
        // Earlier output is dropped so the result holds only this command's lines, including the
        // addon list that most commands print after their own output.
        output.reset();
        shell.execute(command);
        // The bytes are decoded with the platform's default charset.
        return output.toString();
    }

    protected String read(String path)
        throws IOException
    {
        return Files.readString(new File(base(), path).toPath());
    }

    /**
     * Makes a zip file of the entries, given as path, content, path, content...
     */
    protected File zip(String fileName, String... entries)
        throws IOException
    {
        File file = new File(folder.getRoot(), fileName);
        try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
        {
            // Entries come in pairs. An odd count throws ArrayIndexOutOfBoundsException at the
            // last path, after the earlier entries were written.
            for(int i = 0; i < entries.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry(entries[i]));
                // The content is encoded with the platform's default charset.
                zip.write(entries[i + 1].getBytes());
            }
        }
        return file;
    }

    /**
     * Makes NAME.zip, an addon of that name with more metadata and entries.
     */
    protected File addon(String name, String metadata, String... entries)
        throws IOException
    {
        String[] all = new String[entries.length + 2];
        all[0] = "META-INF/addon.xml";
        // The name and metadata go in without XML escaping. For example, addon("a",
        // "<version>1</version>") gives "<addon><name>a</name><version>1</version></addon>".
        all[1] = "<addon><name>" + name + "</name>" + metadata + "</addon>";
        // The descriptor is always the first entry. A further entry with the same path makes
        // ZipOutputStream throw a duplicate entry ZipException.
        System.arraycopy(entries, 0, all, 2, entries.length);
        return zip(name + ".zip", all);
    }
}

/*
 * Installs two addons, closes the shell, deletes b's archive and starts again. Only a comes back;
 * b's folder is removed and both logs end up holding just a's entry, so the replay in the deployer
 * and the clean task are checked together.
 */
package org.ow2.jonas.addon.deploy.impl.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import stub.ShellTestCase;

public class AddonCleanTaskTest extends ShellTestCase
{

    @Test
    public void testRestartKeepsInstalledAddonsAndCleansOneWhoseArchiveIsGone()
        throws Exception
    {
        startShell(null);
        File a = addon("a", "");
        File b = addon("b", "");
        run("install " + a);
        run("install " + b);
        shell.close();
        // Without its archive, b is dropped from the addon log by the replay.
        assertTrue(b.delete());

        startShell(null);
        // Id 1, because the counter starts again in the new deployer.
        assertEquals("1 a INSTALLED\n", run("list"));
        assertTrue(new File(base(), "work/addons/a").isDirectory());
        assertFalse(new File(base(), "work/addons/b").exists());
        assertEquals(a + "\t" + new File(base(), "work/addons/a") + "\n", read("work/logs/addons.log"));
        // Both logs end with the same single entry, archive and folder separated by a tab.
        assertEquals(read("work/logs/addons.log"), read("work/logs/addons-workcleaner.log"));
    }
}

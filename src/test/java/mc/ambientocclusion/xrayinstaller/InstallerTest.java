/*
 * Each test points XRayInstaller.mcDirectory at a fresh temporary folder whose versions/1.7.2
 * holds a json and, as its jar, the location class ban was loaded from, then drives one installer
 * job against it. Workers are started with execute() and awaited with get(), which blocks and
 * rethrows a failure wrapped in ExecutionException.
 */
package mc.ambientocclusion.xrayinstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.input.Keyboard;

import unnamed.ban;

/**
 * The installer's jobs on a trial game folder whose 1.7.2 is the stand-in game.
 */
public class InstallerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File versions;

    @Before
    public void trialGameFolder() throws Exception
    {
        // mcDirectory is a static set at class load and XRayTarget is normally set in main, so
        // both are set here for AutoRepair and MCPatcher to see.
        XRayInstaller.mcDirectory = folder.getRoot();
        System.setProperty("XRayTarget", "1.7.2");
        versions = new File(folder.getRoot(), "versions");
        File version = new File(versions, "1.7.2");
        version.mkdirs();
        Files.copy(new File(ban.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath(), new File(version, "1.7.2.jar").toPath());
        Files.write(new File(version, "1.7.2.json").toPath(), "{\"id\": \"1.7.2\", \"type\": \"release\"}".getBytes("UTF-8"));
    }

    @Test
    public void versionListHoldsOnlyCompleteVersions() throws Exception
    {
        new File(versions, "half").mkdirs();
        // half has a json but no jar and stray is a plain file, so the filter rejects both.
        new File(versions, "half/half.json").createNewFile();
        new File(versions, "stray").createNewFile();
        assertArrayEquals(new String[] { "1.7.2" }, versions.list(new MCFileFilter()));
    }

    @Test
    public void patchedVersionRunsXRay() throws Exception
    {
        // The mod zip holds one empty entry, enough to check that mod entries reach the patched
        // jar.
        File mod = folder.newFile("mod.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mod));
        zip.putNextEntry(new ZipEntry("extra/mod.txt"));
        zip.close();

        MCPatcher patcher = new MCPatcher("1.7.2", "1.7.2-XRay", Arrays.asList(mod));
        patcher.execute();
        patcher.get();

        File patched = new File(versions, "1.7.2-XRay");
        assertEquals("{\"id\": \"1.7.2-XRay\", \"type\": \"release\"}", new String(Files.readAllBytes(new File(patched, "1.7.2-XRay.json").toPath()), "UTF-8"));
        File jar = new File(patched, "1.7.2-XRay.jar");
        List<String> names = new ArrayList<String>();
        ZipFile zipFile = new ZipFile(jar);
        for (ZipEntry entry : Collections.list(zipFile.entries()))
            names.add(entry.getName());
        zipFile.close();
        assertTrue(names.containsAll(Arrays.asList("extra/mod.txt", "unnamed/XRay.class", "unnamed/UpdateChecker.class")));
        // Checked on the joined list of names, so no entry may contain META-INF/ anywhere in its
        // name.
        assertFalse(names.toString().contains("META-INF/"));

        String lwjgl = new File(Keyboard.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // Runs the patched jar in a new JVM with only LWJGL beside it, so ban's main comes from
        // the patched classes; one game-folder argument gives the default position 0.5, 64, 0.5.
        Process game = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            jar.getPath() + File.pathSeparator + lwjgl, "unnamed.ban", folder.getRoot().getPath()).start();
        // A single empty line plays exactly one frame with no keys; closing stdin ends ban's loop.
        game.getOutputStream().write("\n".getBytes("UTF-8"));
        game.getOutputStream().close();
        InputStream in = game.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;)
            out.write(b);
        game.waitFor();
        // The overlay line directly followed by a coordinate shows the redirected call reached
        // XRay's proxy, which drew after the game's overlay; floor(0.5) gives X: 0.
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("game overlay\ntext \"X: 0\" at 2,2"));
    }

    @Test
    public void patchOfAMissingVersionFails() throws Exception
    {
        MCPatcher patcher = new MCPatcher("1.6.4", "1.6.4-XRay", Collections.emptyList());
        patcher.execute();

        try
        {
            patcher.get();
            // Reached only if get() returns normally.
            assertTrue(false);
        }
        catch (ExecutionException e)
        {
            // The FileNotFoundException from opening the missing json names its path.
            assertTrue(e.getCause().getMessage().contains("1.6.4.json"));
        }
    }

    @Test
    public void autoRepairDeletesOnlyTheTarget() throws Exception
    {
        // A nested folder exercises the recursion, and 1.7.2-XRay shares the target's prefix but
        // must survive.
        new File(versions, "1.7.2/1.7.2-natives").mkdirs();
        new File(versions, "1.7.2-XRay").mkdirs();
        AutoRepair repair = new AutoRepair();
        repair.execute();
        repair.get();
        assertFalse(new File(versions, "1.7.2").exists());
        assertTrue(new File(versions, "1.7.2-XRay").isDirectory());
    }
}

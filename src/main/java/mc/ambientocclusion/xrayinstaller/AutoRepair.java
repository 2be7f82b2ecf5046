/*
 * Runs off the event thread to remove versions/<XRayTarget> under the game folder, depth first,
 * each child before its parent; the first entry that cannot be removed ends the job with an
 * IOException.
 */
package mc.ambientocclusion.xrayinstaller;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingWorker;

/**
 * Deletes the target version's folder, so the launcher downloads that version clean on its next
 * start.
 */
public class AutoRepair extends SwingWorker<Void, Void>
{
    @Override
    protected Void doInBackground() throws Exception
    {
        File target = new File(new File(XRayInstaller.mcDirectory, "versions"), System.getProperty("XRayTarget"));

        if (target.exists())
            delete(target);
        return null;
    }

    private static void delete(File file) throws IOException
    {
        // listFiles returns null for a plain file, which ends the recursion there.
        File[] files = file.listFiles();

        if (files != null)
        {
            for (File child : files)
                delete(child);
        }

        if (!file.delete())
            throw new IOException("Could not delete " + file);
    }
}

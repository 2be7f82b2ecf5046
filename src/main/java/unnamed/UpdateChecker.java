package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Reads the newest version number from the first line of a URL in the background, and says in
 * chat when it is greater than the running one.
 */
public class UpdateChecker extends Thread
{
    private final String modName;
    private final String url;
    private final int version;

    public UpdateChecker(String modName, String url, int version)
    {
        this.modName = modName;
        this.url = url;
        this.version = version;
        setDaemon(true);
    }

    @Override
    public void run()
    {
        BufferedReader reader = null;

        try
        {
            reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
            int newest = Integer.parseInt(reader.readLine().trim());

            if (newest > version)
            {
                XRay.addChatMessage("A new version of " + modName + " is available: version " + newest);
            }
        }
        catch (Exception e)
        {
            System.err.println("[XRAY] Update check failed: " + e);
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (Exception ex)
            {
            }
        }
    }
}

package mc.ambientocclusion.xrayinstaller;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the version folders that hold the two files a patch copies: name.jar and name.json.
 */
public class MCFileFilter implements FilenameFilter
{
    @Override
    public boolean accept(File dir, String name)
    {
        File version = new File(dir, name);
        return new File(version, name + ".jar").isFile() && new File(version, name + ".json").isFile();
    }
}

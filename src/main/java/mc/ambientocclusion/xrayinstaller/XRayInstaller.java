package mc.ambientocclusion.xrayinstaller;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class XRayInstaller
{
    public static XRayInstallerGUI GUI;

    /**
     * The game folder that holds versions/.
     */
    public static File mcDirectory = getMinecraftDirectory();

    public static void main(String[] args)
    {
        // The game version the mod is built for.
        System.setProperty("XRayTarget", "1.7.2");

        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                GUI = new XRayInstallerGUI();
                GUI.setVisible(true);
            }
        });
    }

    public static void showException(Exception e)
    {
        // A worker's failure comes wrapped in an ExecutionException; its cause says what went wrong.
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        cause.printStackTrace();
        JOptionPane.showMessageDialog(GUI, "Something went wrong:\n" + cause, "Error", JOptionPane.ERROR_MESSAGE);
    }

    private static File getMinecraftDirectory()
    {
        String os = System.getProperty("os.name").toLowerCase();
        String home = System.getProperty("user.home");

        if (os.contains("win"))
            return new File(System.getenv("APPDATA"), ".minecraft");
        if (os.contains("mac"))
            return new File(home, "Library/Application Support/minecraft");
        return new File(home, ".minecraft");
    }
}

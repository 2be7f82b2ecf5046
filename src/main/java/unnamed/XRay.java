/*
 * Holds public static toggles and 4096-entry block flag tables, and updates them from
 * renderGameOverlayProxy on each overlay draw. On its first call that method loads the config and
 * starts a single update check. It then polls the four bound keys through checkKey, which gives
 * edge-triggered toggles, and draws X, Y and Z text. loadXRayConfig merges built-in defaults with
 * the "key: value" lines of config/XRay.txt under getMinecraftDirectory, rewrites the file with
 * the merged set, and rebuilds the key codes and block tables; holding the XRay and coords keys
 * together reloads it.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.input.Keyboard;

public class XRay
{
    private static final String copyright = "This mod was created by BlockSmith.";

    /**
     * XRay state
     */
    public static boolean xray = false;

    /**
     * Redstone state
     */
    public static boolean redstone = false;

    /**
     * Fullbright state
     */
    public static boolean fullbright = false;

    /**
     * Show coordinates
     */
    public static boolean coords = true;

    /**
     * Flying from XRay config
     */
    public static boolean fly = false;

    /**
     * Default key codes
     */
    private static int KEYBINDING_XRAY = Keyboard.KEY_X;
    /**
     * These hold LWJGL key codes and are replaced by loadXRayConfig from the configured key names.
     */
    private static int KEYBINDING_FULLBRIGHT = Keyboard.KEY_L;
    private static int KEYBINDING_REDSTONE = Keyboard.KEY_R;
    private static int KEYBINDING_COORDS = Keyboard.KEY_J;

    /**
     * Array showing whether XRay should be applied to each block.
     */
    public static boolean[] wantXRay = new boolean[4096];

    /**
     * Array showing whether Redstone should be applied to each block.
     */
    public static boolean[] wantRedstone = new boolean[4096];

    /**
     * Array showing whether a key is pressed or not.
     */
    private static boolean[] keyStates = new boolean[Keyboard.KEYBOARD_SIZE];

    /**
     * Whether we have checked for updates
     */
    private static boolean checked_for_updates = false;

    /**
     * Configuration file.
     */
    private static File configFile = null;

    /**
     * Called from hooked bytecode to render the overlay.
     */
    public static void renderGameOverlayProxy(bbu ingameGUI, float partialTicks, boolean guiScreen, int mouseX, int mouseY)
    {
        // The overlay call passes through first with unchanged arguments, so everything below is
        // drawn after it.
        ingameGUI.a(partialTicks, guiScreen, mouseX, mouseY);

        // Load the configuration on first use
        if (configFile == null)
        {
            // configFile is set early inside loadXRayConfig, so this runs only once even if that
            // load then fails.
            loadXRayConfig();
        }

        if (!checked_for_updates)
        {
            // The flag is set before the thread starts, so at most one checker is started.
            checked_for_updates = true;
            new UpdateChecker("XRay", "http://updates.example/MCMods/XRay/1.7.2/version", 17).start();
        }

        ban mc = ban.B();

        // Flying
        if (fly)
        {
            // While fly is true, this field is set to true on every overlay call.
            mc.h.bE.c = true;
        }

        // Key toggles are not polled while guiScreen is true, though the text below is still
        // drawn.
        if (!guiScreen)
        {
            // Toggle XRay
            if (checkKey(KEYBINDING_XRAY))
            {
                xray = !xray;
                mc.g.a();
            }

            // Toggle Fullbright
            if (checkKey(KEYBINDING_FULLBRIGHT))
            {
                fullbright = !fullbright;
                mc.g.a();
            }

            // Toggle Redstone
            if (checkKey(KEYBINDING_REDSTONE))
            {
                redstone = !redstone;
                mc.g.a();
            }

            // Hide/Show coords
            if (checkKey(KEYBINDING_COORDS))
            {
                coords = !coords;
            }
        }

        // Three rows at x = 2, spaced 8 pixels apart (y = 2, 10, 18), in colour 0xFEFEFE.
        if (coords && !mc.u.ax)
        {
            mc.l.a("X: " + qg.c(mc.h.s), 2, 2, 0xFEFEFE);
            mc.l.a("Y: " + qg.c(mc.h.C.b), 2, 10, 0xFEFEFE);
            mc.l.a("Z: " + qg.c(mc.h.u), 2, 18, 0xFEFEFE);
        }
    }

    /**
     * Returns true only when a key goes from released to pressed. For example, when X goes down,
     * isKeyDown differs from the stored false, the state flips to true and true is returned. The
     * next call sees no change and returns false until X is released and pressed again.
     */
    private static boolean checkKey(int key)
    {
        if (Keyboard.isKeyDown(key) != keyStates[key])
        {
            keyStates[key] = !keyStates[key];

            // For example, holding X toggles xray on its press; pressing J next flips J to true,
            // so both are held, the config reloads and coords is not toggled.
            if ((key == KEYBINDING_XRAY || key == KEYBINDING_COORDS) && keyStates[KEYBINDING_XRAY] && keyStates[KEYBINDING_COORDS])
            {
                if (loadXRayConfig())
                {
                    addChatMessage("Reloaded XRay config file.");
                }

                // The reload combination does not toggle anything
                return false;
            }

            return keyStates[key];
        }

        return false;
    }

    /**
     * Reads the config from a file and creates one if it doesn't exist.
     */
    private static boolean loadXRayConfig()
    {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        // Insertion order is kept, so the rewritten file lists the defaults first, then any
        // unknown keys in the order they were read.
        Map<String, String> configMap = new LinkedHashMap<String, String>();

        // Default values
        configMap.put("keybinding_xray", "X");
        configMap.put("keybinding_redstone", "R");
        configMap.put("keybinding_fullbright", "L");
        configMap.put("keybinding_coords", "J");
        configMap.put("enable_coords", "true");
        configMap.put("enable_fly", "false");
        configMap.put("blocks_xray", "5, 8, 9, 10, 11, 14, 15, 16, 21, 22, 25, 26, 27, 28, 29, 30, 33, 34, 39, 40, 41, 42, 43, 44, 46, 48, 50, 51, 52, 54, 55, 56, 57, 59, 65, 66, 70, 71, 72, 73, 74, 75, 76, 85, 89, 93, 94, 95, 96, 97, 98, 99, 100, 103, 109, 111, 115, 116, 117, 118, 119, 120, 120, 122, 129, 131, 132, 133, 139, 151, 152, 152, 153, 154, 155, 157, 158");
        configMap.put("blocks_redstone", "23, 27, 28, 29, 33, 34, 46, 55, 75, 76, 93, 94, 96, 123, 124, 149, 150, 151, 152, 356, 404");

        // Make sure we rebuild the arrays on reset
        wantXRay = new boolean[wantXRay.length];
        wantRedstone = new boolean[wantRedstone.length];

        if (configFile == null)
        {
            configFile = new File(getMinecraftDirectory(), "config/XRay.txt");
        }

        if (!configFile.getParentFile().isDirectory())
        {
            // The parent folder must exist before FileWriter can create the file.
            configFile.getParentFile().mkdirs();
        }

        try
        {
            if (configFile.isFile())
            {
                reader = new BufferedReader(new FileReader(configFile));
                String line;

                while ((line = reader.readLine()) != null)
                {
                    String[] parts = line.split(":");

                    // Only lines that split into exactly two parts on ':' count, so blank lines
                    // and "a:b:c" are ignored; keys are lowercased and both sides trimmed.
                    if (parts.length == 2)
                    {
                        configMap.put(parts[0].trim().toLowerCase(), parts[1].trim());
                    }
                }
            }
            
            // The file is rewritten on every load, which also fills in any missing defaults.
            writer = new BufferedWriter(new FileWriter(configFile));

            for (Map.Entry<String, String> entry : configMap.entrySet())
            {
                writer.write(entry.getKey());
                writer.write(": ");
                writer.write(entry.getValue());
                writer.write(System.getProperty("line.separator", "\n"));
            }

            // Update the keys.
            KEYBINDING_XRAY = Keyboard.getKeyIndex(configMap.get("keybinding_xray").toUpperCase());
            KEYBINDING_REDSTONE = Keyboard.getKeyIndex(configMap.get("keybinding_redstone").toUpperCase());
            KEYBINDING_FULLBRIGHT = Keyboard.getKeyIndex(configMap.get("keybinding_fullbright").toUpperCase());
            KEYBINDING_COORDS = Keyboard.getKeyIndex(configMap.get("keybinding_coords").toUpperCase());

            // parseBoolean gives true only for "true" in any case; any other value is false.
            fly = Boolean.parseBoolean(configMap.get("enable_fly"));
            coords = Boolean.parseBoolean(configMap.get("enable_coords"));
            parseBlockArray(wantXRay, configMap.get("blocks_xray"));
            parseBlockArray(wantRedstone, configMap.get("blocks_redstone"));
            return true;
        }
        catch (Exception e)
        {
            addChatMessage("These was a problem reading the XRay config file!");
            addChatMessage("Please report this to BlockSmith.");
            addChatMessage(e.getMessage());
            // On failure the key codes keep their earlier values, and block tables not yet parsed
            // stay empty after the reset above.
            return false;
        }
        finally
        {
            // Errors from close are ignored so they cannot replace the method's result.
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (Exception ex)
            {
            }
            try
            {
                if (writer != null)
                    writer.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    private static void parseBlockArray(boolean[] blocks, String blockIds)
    {
        // Splits on commas together with the spaces around them, so "5, 8 ,9" gives "5", "8" and
        // "9".
        for (String id : blockIds.split("\\s*,\\s*"))
        {
            try
            {
                blocks[Integer.parseInt(id)] = true;
            }
            catch (Exception e)
            {
                // A non-numeric id or an index outside the table is reported here and skipped, and
                // parsing continues with the next id.
                System.err.println("[XRAY] Invalid block ID: " + id);
            }
        }
    }

    /**
     * Get the MC directory
     */
    public static File getMinecraftDirectory()
    {
        return ban.B().w;
    }

    public static void addChatMessage(String message)
    {
        ban.B().r.b().a(new fq(message));
    }
}

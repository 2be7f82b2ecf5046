/*
 * Stand-in for the game's main class (Minecraft 1.7.2 client, "ban"): not the game, only what the
 * XRay mod calls, and a loop that plays one frame for each line of standard input.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lwjgl.input.Keyboard;

public class ban
{
    private static ban instance;

    public final Player h = new Player();
    public final WorldRenderer g = new WorldRenderer();
    public final Settings u = new Settings();
    public final FontRenderer l = new FontRenderer();
    public final bbu r = new bbu();
    public final File w;

    /**
     * What the frames did, in order: texts drawn, chat lines, reloads of the renderers.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public ban(File gameDir, double x, double y, double z)
    {
        w = gameDir;
        h.s = x;
        h.C.b = y;
        h.u = z;
        instance = this;
    }

    public static ban B()
    {
        return instance;
    }

    void log(String event)
    {
        events.add(event);
        System.out.println(event);
    }

    /**
     * Plays the keyboard device: marks LWJGL's Keyboard as created and holds down the keys named
     * in the line, separated by spaces, as Keyboard.getKeyIndex takes them.
     */
    public static void hold(String keys) throws Exception
    {
        Field created = Keyboard.class.getDeclaredField("created");
        Field keyDownBuffer = Keyboard.class.getDeclaredField("keyDownBuffer");
        created.setAccessible(true);
        keyDownBuffer.setAccessible(true);
        created.setBoolean(null, true);
        ByteBuffer buffer = (ByteBuffer) keyDownBuffer.get(null);

        for (int i = 0; i < buffer.capacity(); i++)
            buffer.put(i, (byte) 0);

        for (String key : keys.trim().split("\\s+"))
        {
            if (!key.isEmpty())
                buffer.put(Keyboard.getKeyIndex(key.toUpperCase()), (byte) 1);
        }
    }

    public static void main(String[] args) throws Exception
    {
        ban mc = args.length < 4 ? new ban(new File(args[0]), 0.5, 64, 0.5)
            : new ban(new File(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;

        for (int frame = 1; (line = in.readLine()) != null; frame++)
        {
            hold(line);
            mc.log("frame " + frame + ", keys [" + line.trim() + "]");
            mc.r.a(0.0F, false, 0, 0);
            mc.log("may fly: " + mc.h.bE.c);
        }
    }

    public static class Player
    {
        public final Capabilities bE = new Capabilities();
        public final Box C = new Box();
        public double s;
        public double u;
    }

    public static class Capabilities
    {
        public boolean c;
    }

    public static class Box
    {
        public double b;
    }

    public static class Settings
    {
        public boolean ax;
    }

    public class WorldRenderer
    {
        public void a()
        {
            log("renderers reloaded");
        }
    }

    public class FontRenderer
    {
        public void a(String text, int x, int y, int colour)
        {
            log("text \"" + text + "\" at " + x + "," + y);
        }
    }
}

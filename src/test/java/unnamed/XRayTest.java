/*
 * Each test builds a fresh ban at x 1.5, y 64.2, z -0.5 in a temporary game folder and clears
 * XRay's static state by reflection. frame() then sets the held keys, empties the event log and
 * calls renderGameOverlayProxy with the arguments the redirected game call would pass, returning
 * in order the drawn text, chat lines and renderer reloads of that frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.input.Keyboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The mod's jobs, through renderGameOverlayProxy as the game calls it, in the stand-in game.
 */
public class XRayTest
{
    private static final String RELOADED = "renderers reloaded";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Its constructor makes it ban's static instance, through which the bbu and chat code log
     * events.
     */
    private ban mc;
    private File config;

    @Before
    public void startGame() throws Exception
    {
        mc = new ban(folder.getRoot(), 1.5, 64.2, -0.5);
        config = new File(folder.getRoot(), "config/XRay.txt");
        reset("configFile", null);
        reset("keyStates", new boolean[Keyboard.KEYBOARD_SIZE]);
        reset("checked_for_updates", true);
        XRay.xray = XRay.fullbright = XRay.redstone = false;
    }

    private static void reset(String name, Object value) throws Exception
    {
        Field field = XRay.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private List<String> frame(String keys, boolean guiScreen) throws Exception
    {
        ban.hold(keys);
        mc.events.clear();
        XRay.renderGameOverlayProxy(mc.r, 0.0F, guiScreen, 0, 0);
        return new ArrayList<String>(mc.events);
    }

    private void writeConfig(String text) throws IOException
    {
        config.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(config);
        writer.write(text);
        writer.close();
    }

    @Test
    public void firstFrameWritesDefaultsAndDrawsCoordinatesOverTheOverlay() throws Exception
    {
        // Coordinates are rounded down, so 1.5, 64.2 and -0.5 show as 1, 64 and -1, at x 2 and y
        // steps of 8.
        assertEquals(Arrays.asList("game overlay", "text \"X: 1\" at 2,2", "text \"Y: 64\" at 2,10", "text \"Z: -1\" at 2,18"), frame("", false));

        List<String> keys = new ArrayList<String>();
        for (String line : Files.readAllLines(config.toPath()))
            keys.add(line.split(":")[0]);
        assertEquals(Arrays.asList("keybinding_xray", "keybinding_redstone", "keybinding_fullbright", "keybinding_coords",
            "enable_coords", "enable_fly", "blocks_xray", "blocks_redstone"), keys);

        // With the settings flag ax set, the same frame is expected to draw no coordinates.
        mc.u.ax = true;
        assertEquals(Arrays.asList("game overlay"), frame("", false));
    }

    @Test
    public void keysToggleOnPressOnly() throws Exception
    {
        frame("", false);
        assertTrue(frame("X", false).contains(RELOADED));
        assertTrue(XRay.xray);
        // X still held from the previous frame is no new press, so nothing reloads and xray stays
        // on.
        assertFalse(frame("X", false).contains(RELOADED));
        assertTrue(XRay.xray);

        // L and R pressed together give one reload each.
        assertEquals(2, Collections.frequency(frame("L R", false), RELOADED));
        assertTrue(XRay.fullbright && XRay.redstone);

        assertEquals(Arrays.asList("game overlay"), frame("J", false));
        assertFalse(XRay.coords);

        frame("", false);
        // The empty frame released X, so this is a fresh press, yet with guiScreen true xray is
        // expected to stay as it was.
        frame("X", true);
        assertTrue(XRay.xray);
    }

    @Test
    public void configIsReadNormalisedAndReloaded() throws Exception
    {
        // A mixed-case key, a line without a colon and a block id of 5000 test how the file is
        // read.
        writeConfig("Keybinding_XRay: K\nenable_fly: true\nno colon\nblocks_xray: 1, 5000, 3\nblocks_redstone: 2\n");
        frame("", false);

        assertTrue(mc.h.bE.c);
        // Expected rewrite: lower-case keys in a fixed order, missing keys filled with defaults,
        // the line without a colon dropped, block lists kept as written.
        assertEquals(Arrays.asList("keybinding_xray: K", "keybinding_redstone: R", "keybinding_fullbright: L", "keybinding_coords: J",
            "enable_coords: true", "enable_fly: true", "blocks_xray: 1, 5000, 3", "blocks_redstone: 2"), Files.readAllLines(config.toPath()));
        // The arrays have 4096 entries, so 5000 falls outside them and only ids 1 and 3 are set.
        boolean[] xray = new boolean[4096];
        xray[1] = xray[3] = true;
        assertTrue(Arrays.equals(xray, XRay.wantXRay));
        boolean[] redstone = new boolean[4096];
        redstone[2] = true;
        assertTrue(Arrays.equals(redstone, XRay.wantRedstone));

        // K now toggles xray, since the file remapped it.
        assertTrue(frame("K", false).contains(RELOADED));
        writeConfig("keybinding_xray: K\nenable_coords: false\n");
        // K is held over, so no toggle; the frame is expected to give only the overlay and a chat
        // line about the reload.
        assertEquals(Arrays.asList("game overlay", "chat: Reloaded XRay config file."), frame("K J", false));
        assertTrue(XRay.xray);
    }

    @Test
    public void unwritableConfigIsReportedInChat() throws Exception
    {
        config.mkdirs();
        assertTrue(frame("", false).contains("chat: Please report this to BlockSmith."));
    }

    @Test
    public void updateCheckSpeaksOnlyOfANewerVersion() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                // Answers with the request path minus its slash, so /18 serves 18 as the first
                // line.
                byte[] body = (exchange.getRequestURI().getPath().substring(1) + "\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();

        try
        {
            // 17 equals the running version and must stay silent; 18 is newer and gives one chat
            // line.
            for (int newest = 17; newest <= 18; newest++)
            {
                mc.events.clear();
                UpdateChecker checker = new UpdateChecker("XRay", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + newest, 17);
                checker.start();
                checker.join();
                assertEquals(newest > 17 ? Arrays.asList("chat: A new version of XRay is available: version 18") : Collections.<String>emptyList(), mc.events);
            }
        }
        finally
        {
            server.stop(0);
        }
    }
}

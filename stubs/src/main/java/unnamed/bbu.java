/*
 * Stand-in for the game's in-game GUI (Minecraft 1.7.2, "bbu"): not the game, only what the XRay
 * mod calls.
 */
package unnamed;

public class bbu
{
    private final Chat chat = new Chat();

    /**
     * Draws the game's own overlay.
     */
    public void a(float partialTicks, boolean guiScreen, int mouseX, int mouseY)
    {
        ban.B().log("game overlay");
    }

    public Chat b()
    {
        return chat;
    }

    public static class Chat
    {
        public void a(fq line)
        {
            ban.B().log("chat: " + line.text);
        }
    }
}

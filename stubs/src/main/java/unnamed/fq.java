/*
 * Stand-in for the game's chat line (Minecraft 1.7.2, "fq"): not the game, only what the XRay mod
 * calls.
 */
package unnamed;

public class fq
{
    final String text;

    public fq(String text)
    {
        this.text = text;
    }
}

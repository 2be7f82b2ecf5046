/*
 * Stand-in for the game's maths helper (Minecraft 1.7.2, "qg"): not the game, only what the XRay
 * mod calls.
 */
package unnamed;

public class qg
{
    /**
     * Rounds down to an int.
     */
    public static int c(double value)
    {
        return (int) Math.floor(value);
    }
}

package net.minecraft.client.renderer;

/** Stand-in game class with SRG member names, as the game runs under Forge, for the start's crash. */
public class GameRenderer {

    private GameRenderer f_109059_;

    public void m_109093_(float partialTicks, long nanoTime, boolean renderLevel) {
        // The field is never set, so this always throws NullPointerException.
        f_109059_.m_109093_(partialTicks, nanoTime, renderLevel);
    }
}

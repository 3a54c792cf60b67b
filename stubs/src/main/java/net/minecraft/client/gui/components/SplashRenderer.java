// Plain stand-in for Minecraft's SplashRenderer: the yellow splash text of the title screen.
package net.minecraft.client.gui.components;

public class SplashRenderer {
    private final String splash;

    public SplashRenderer(String splash) {
        this.splash = splash;
    }
}

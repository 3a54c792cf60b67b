// Plain stand-in for Minecraft's TitleScreen: the main menu, with the vanilla and Forge buttons and a splash.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    private SplashRenderer splash;

    public TitleScreen() {
        super(Component.m_237113_("Title Screen"));
    }

    /** As in 1.20.1 with Forge, whose Mods button shares the Realms row. */
    @Override
    protected void init() {
        // Minecraft's title screen picks a random splash only while it has none, but this stub
        // makes the same fixed splash again on every init.
        splash = new SplashRenderer("Also try Terraria!");
        int row = height / 4 + 48;
        addRenderableWidget(new Button(width / 2 - 100, row, 200, 20, Component.m_237113_("Singleplayer")));
        addRenderableWidget(new Button(width / 2 - 100, row + 24, 200, 20, Component.m_237113_("Multiplayer")));
        addRenderableWidget(new Button(width / 2 - 100, row + 48, 98, 20, Component.m_237113_("Minecraft Realms")));
        addRenderableWidget(new Button(width / 2 + 2, row + 48, 98, 20, Component.m_237113_("Mods")));
        addRenderableWidget(new Button(width / 2 - 124, row + 84, 20, 20, Component.m_237113_("Language")));
        addRenderableWidget(new Button(width / 2 - 100, row + 84, 98, 20, Component.m_237113_("Options...")));
        addRenderableWidget(new Button(width / 2 + 2, row + 84, 98, 20, Component.m_237113_("Quit Game")));
        addRenderableWidget(new Button(width / 2 + 104, row + 84, 20, 20, Component.m_237113_("Accessibility")));
    }
}

// The example host's part of Forge and Minecraft: loads the mod, runs one integrated server and client, and ticks them.
package host;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class Host {
    public static final String PLAYER_NAME = "Dev";
    private static final int COMMAND_PERMISSION = 2;

    private static IEventBus modBus;
    private static IEventBus forgeBus;
    private static final List<String> SUBSCRIBERS = new ArrayList<>();

    public final MinecraftServer server;
    public final ServerLevel level;
    public final Minecraft client = new Minecraft();
    public final ServerPlayer player;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private float syncedYRot;
    private float syncedXRot;

    private Host(double x, double y, double z) {
        server = new MinecraftServer();
        level = server.m_129783_();
        forgeBus.post(new RegisterCommandsEvent(commands));
        player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes()), PLAYER_NAME));
        player.m_7678_(x, y, z, 0.0F, 0.0F);
    }

    /** Seeds every random source, loads the mod once per process, starts a server and lets the player join. */
    public static Host start(long seed) {
        RandomSource.seedAll(seed);
        if (modBus == null) {
            loadMod();
        }
        Host host = new Host(0.5, 64.0, 0.5);
        host.login();
        return host;
    }

    public static IEventBus forgeBus() {
        return forgeBus;
    }

    /** "class bus" for each subscriber class the host registered, in the order it found them. */
    public static List<String> subscribers() {
        return List.copyOf(SUBSCRIBERS);
    }

    private static void loadMod() {
        modBus = new IEventBus();
        forgeBus = new IEventBus();
        new FMLJavaModLoadingContext(modBus);
        List<Class<?>> classes = modClasses();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) {
                try {
                    type.getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Failed to construct mod " + mod.value(), e);
                }
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(DistExecutor.SIDE)) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : forgeBus).register(type);
                SUBSCRIBERS.add(type.getSimpleName() + " " + subscriber.bus());
            }
        }
        modBus.post(new RegisterEvent(ForgeRegistries.SOUND_EVENTS));
        modBus.post(new RegisterEvent(ForgeRegistries.ENTITY_TYPES));
        modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
    }

    /** Every class in the classpath entry that holds META-INF/mods.toml, as Forge scans a mod file. */
    private static List<Class<?>> modClasses() {
        ClassLoader loader = Host.class.getClassLoader();
        URL toml = loader.getResource("META-INF/mods.toml");
        if (toml == null) {
            throw new IllegalStateException("No META-INF/mods.toml on the classpath");
        }
        List<String> names = new ArrayList<>();
        try {
            if (toml.getProtocol().equals("jar")) {
                try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                    jar.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class")).forEach(names::add);
                }
            } else {
                Path root = Paths.get(toml.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(file -> file.toString().endsWith(".class"))
                            .forEach(file -> names.add(root.relativize(file).toString().replace(File.separatorChar, '/')));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // A class that needs what this side lacks is not one Forge would load here either.
            }
        }
        return classes;
    }

    public void login() {
        level.addPlayer(player);
        server.m_6846_().m_11314_().add(player);
        ClientLevel clientLevel = new ClientLevel(level);
        LocalPlayer local = new LocalPlayer(clientLevel, player.m_36316_());
        clientLevel.setPlayer(local);
        client.setLevel(clientLevel, local);
        syncClient();
        forgeBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void logout() {
        forgeBus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11314_().remove(player);
        level.removePlayer(player);
        client.setLevel(null, null);
    }

    public boolean online() {
        return client.player != null;
    }

    /** One server tick then one client tick, as standin.md describes. */
    public void tick() {
        forgeBus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        forgeBus.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
        level.tickEntities();
        forgeBus.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        for (ServerPlayer each : List.copyOf(server.m_6846_().m_11314_())) {
            forgeBus.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, each));
            each.m_8119_();
            forgeBus.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, each));
        }
        forgeBus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        level.tickTime();

        forgeBus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (online()) {
            syncClient();
            client.player.m_8119_();
        }
        forgeBus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        client.m_91106_().tick();
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /** Position and state come from the server; a view rotation the client code changed goes back to the server. */
    public void syncClient() {
        LocalPlayer local = client.player;
        if (local == null) {
            return;
        }
        if (local.m_146908_() != syncedYRot || local.m_146909_() != syncedXRot) {
            player.m_146922_(local.m_146908_());
            player.setXRot(local.m_146909_());
        }
        local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        local.setGameType(player.f_8941_.m_9290_());
        syncedYRot = local.m_146908_();
        syncedXRot = local.m_146909_();
    }

    /** Draws one frame: the GUI overlay over the world. */
    public void frame() {
        if (online()) {
            forgeBus.post(new RenderGuiOverlayEvent.Post(client.getWindow(), new GuiGraphics()));
        }
    }

    /** Runs a command as the player, at permission level 2; a failure prints an error line. */
    public void command(String input) {
        try {
            commands.execute(input.startsWith("/") ? input.substring(1) : input,
                    new CommandSourceStack(player, level, COMMAND_PERMISSION));
        } catch (CommandSyntaxException e) {
            Out.line("error " + e.getMessage());
        }
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.m_7678_(x, y, z, yRot, xRot);
        syncClient();
    }
}

// The example host's part of Forge and Minecraft: loads the mod, runs one integrated server and client, and ticks them.
package host;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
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
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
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
    private static final int FILL_LIMIT = 32768;

    private static IEventBus modBus;
    private static final List<String> SUBSCRIBERS = new ArrayList<>();
    private static EntityRenderersEvent.RegisterLayerDefinitions layerDefinitions;
    private static EntityRenderersEvent.RegisterRenderers entityRenderers;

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
        client.loadEntityRenderers(layerDefinitions.layers(), entityRenderers.renderers());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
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

    /** "class bus" for each subscriber class the host registered, in the order it found them. */
    public static List<String> subscribers() {
        return List.copyOf(SUBSCRIBERS);
    }

    private static void loadMod() {
        try {
            // Minecraft fills its own registries before any mod loads.
            MethodHandles.lookup().ensureInitialized(SoundEvents.class);
            MethodHandles.lookup().ensureInitialized(Items.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        modBus = new IEventBus();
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
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
                SUBSCRIBERS.add(type.getSimpleName() + " " + subscriber.bus());
            }
        }
        modBus.post(new RegisterEvent(ForgeRegistries.SOUND_EVENTS));
        modBus.post(new RegisterEvent(ForgeRegistries.ENTITY_TYPES));
        modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
        modBus.post(new EntityAttributeCreationEvent());
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        layerDefinitions = new EntityRenderersEvent.RegisterLayerDefinitions();
        modBus.post(layerDefinitions);
        entityRenderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(entityRenderers);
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
        client.m_91397_().startPlaying(MusicManager.GAME_MUSIC);
        syncClient();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        deliver();
    }

    public void logout() {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11314_().remove(player);
        level.removePlayer(player);
        client.m_91397_().m_120186_();
        client.setLevel(null, null);
    }

    public boolean online() {
        return client.player != null;
    }

    /**
     * One server tick then one client tick: the server's and the level's tick events around the sleep check and the
     * entities' ticks, each player's tick, then the client's tick, its player and its sounds.
     */
    public void tick() {
        server.startTick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
        level.tickSleep();
        level.tickEntities();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        for (ServerPlayer each : List.copyOf(server.m_6846_().m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, each));
            each.m_8119_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, each));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        level.tickTime();

        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (online()) {
            deliver();
            client.player.m_8119_();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        client.m_91106_().tick();
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /** The client catches up with the server as in the game: the messages sent to it, then its player's state. */
    public void deliver() {
        client.handleSystemMessages();
        syncClient();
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
        if (player.m_5803_() != local.m_5803_()) {
            player.getSleepingPos().ifPresentOrElse(local::startSleeping, local::stopSleeping);
        }
        syncedYRot = local.m_146908_();
        syncedXRot = local.m_146909_();
    }

    /** Draws one frame: the entities in view, then the GUI overlay over the world. */
    public void frame() {
        if (online()) {
            WorldRender.render(client);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(client.getWindow(), new GuiGraphics()));
        }
    }

    /** Opens the title screen, prints where its widgets stand, and draws one frame of it (the mouse is off screen). */
    public TitleScreen title() {
        Window window = client.getWindow();
        TitleScreen screen = new TitleScreen();
        screen.init(client, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget) {
                Out.line("widget " + widget.getMessage().getString() + " at " + widget.getX() + " " + widget.getY() + " "
                        + widget.getWidth() + "x" + widget.getHeight() + (widget.visible ? " visible" : " hidden"));
            }
        }
        GuiGraphics graphics = new GuiGraphics();
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, -1, -1))) {
            screen.render(graphics, -1, -1, 0.0F);
        }
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, -1, -1));
        return screen;
    }

    /** Runs a command as the player, at permission level 2; a failure prints an error line. */
    public void command(String input) {
        command(input, COMMAND_PERMISSION);
    }

    public void command(String input, int permission) {
        try {
            commands.execute(input.startsWith("/") ? input.substring(1) : input,
                    new CommandSourceStack(player, level, permission));
        } catch (CommandSyntaxException e) {
            Out.line("error " + e.getMessage());
        }
        deliver();
    }

    public void gameMode(GameType mode) {
        player.f_8941_.changeGameModeForPlayer(mode);
        syncClient();
    }

    /** The server stops: ServerStoppingEvent is posted, the player leaves and ServerStoppedEvent is posted. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        if (online()) {
            logout();
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.m_7678_(x, y, z, yRot, xRot);
        syncClient();
    }

    /** Verb fill: sets every block in the box to the state, as /fill does, with one line for the lot. */
    public void fill(BlockPos from, BlockPos to, String stateText) {
        BlockState state = blockState(stateText);
        if (state == null) {
            return;
        }
        long volume = (long) (Math.abs(to.m_123341_() - from.m_123341_()) + 1) * (Math.abs(to.m_123342_() - from.m_123342_()) + 1)
                * (Math.abs(to.m_123343_() - from.m_123343_()) + 1);
        if (volume > FILL_LIMIT) {
            Out.line("error Too many blocks in the specified area (maximum " + FILL_LIMIT + ", specified " + volume + ")");
            return;
        }
        Out.line("filled " + level.fillBlocks(from, to, state) + " " + state);
    }

    /** Verb setblock: sets the block as a player placing it would, with the other half of a bed or door. */
    public void setBlock(BlockPos pos, String stateText) {
        BlockState state = blockState(stateText);
        if (state != null) {
            level.m_7731_(pos, state, 3);
            state.m_60734_().setPlacedBy(level, pos, state);
        }
    }

    /** A state written as minecraft:oak_door[facing=north,…]; a wrong one prints an error line and gives null. */
    private static BlockState blockState(String text) {
        try {
            return Blocks.parse(text);
        } catch (IllegalArgumentException e) {
            Out.line("error " + e.getMessage());
            return null;
        }
    }

    /** Verb put: puts count of the item into empty slots of the container at pos, a stack at a time. */
    public void put(BlockPos pos, String itemId, int count) {
        String at = pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
        if (!(level.m_7702_(pos) instanceof Container container)) {
            Out.line("error No container at " + at);
            return;
        }
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
        if (item == null) {
            Out.line("error Unknown item '" + itemId + "'");
            return;
        }
        int left = count;
        for (int slot = 0; slot < container.m_6643_() && left > 0; slot++) {
            if (container.m_8020_(slot).m_41619_()) {
                int size = Math.min(left, item.getMaxStackSize());
                container.m_6836_(slot, new ItemStack(item, size));
                Out.line("put " + item + " " + size + " at " + at + " slot " + slot);
                left -= size;
            }
        }
        if (left > 0) {
            Out.line("error The container at " + at + " is full; " + left + " " + item + " left over");
        }
    }

    /** Verb use: right-clicks the block; a door opens or shuts, a bed is slept in, a chest shows its filled slots. */
    public void use(BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof DoorBlock door) {
            door.m_153165_(player, level, state, pos, !state.m_61143_(DoorBlock.OPEN));
        } else if (state.m_60734_() instanceof BedBlock) {
            useBed(pos);
        } else if (level.m_7702_(pos) instanceof Container container) {
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                ItemStack stack = container.m_8020_(slot);
                if (!stack.m_41619_()) {
                    Out.line("slot " + slot + " " + stack.getItem() + " " + stack.getCount() + " " + stack.getHoverName());
                }
            }
        }
    }

    /** The player tries to sleep in the bed at pos, as clicking either half of it does; a problem shows its message. */
    public void useBed(BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        BlockPos head = state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD ? pos : pos.m_121945_(state.m_61143_(BedBlock.f_54117_));
        Player.BedSleepingProblem problem = player.m_7720_(head);
        if (problem != null && problem.getMessage() != null) {
            player.m_5661_(problem.getMessage(), true);
        }
        deliver();
    }
}

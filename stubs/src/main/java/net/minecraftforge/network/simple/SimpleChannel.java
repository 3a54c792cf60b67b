// Plain stand-in for Forge's SimpleChannel: encodes a message, carries the bytes to the client and handles it there.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import host.Out;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Integer, MessageBuilder<?>> byId = new HashMap<>();
    private final Map<Class<?>, MessageBuilder<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    @SuppressWarnings("unchecked")
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        MessageBuilder<MSG> sender = (MessageBuilder<MSG>) byType.get(message.getClass());
        if (sender == null) {
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on " + name);
        }
        for (ServerPlayer player : target.players()) {
            FriendlyByteBuf wire = new FriendlyByteBuf();
            wire.m_130130_(sender.id);
            sender.encoder.accept(message, wire);
            Out.line("packet " + message.getClass().getSimpleName() + " to " + player.m_36316_().getName());
            MessageBuilder<MSG> receiver = (MessageBuilder<MSG>) byId.get(wire.m_130242_());
            NetworkEvent.Context context = new NetworkEvent.Context(receiver.direction);
            // Forge sends the bytes over the network to each player's client; this stub decodes
            // and handles the message at once, in the sender's own thread, for each player in the
            // list.
            receiver.consumer.accept(receiver.decoder.apply(wire), () -> context);
        }
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /**
         * Forge enqueues this consumer on the receiving side's main thread and marks the packet
         * handled; this stub only stores it, to be called straight from send.
         */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            if (channel.byId.putIfAbsent(id, this) != null) {
                throw new IllegalStateException("Duplicate discriminator " + id + " on " + channel.name);
            }
            channel.byType.put(type, this);
        }
    }
}

// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: an online player.
// Everything it receives (chat, titles, action bars, sounds, boss bars) is printed as "[to <name>] ..." with
// colours stripped and kept in messages(). Its UUID comes from its name, as on an offline-mode server.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class StandInPlayer extends StandInEntity {
    private final StandInServer server;
    private final String name;
    private final boolean op;
    private final Set<String> grants;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile List<String> commands = List.of();
    private volatile boolean online = true;
    private volatile int simulationDistance;
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = ChatColor.stripColor(BaseComponent.toLegacyText(components));
            receive(position == ChatMessageType.ACTION_BAR ? "[actionbar] " + text : text);
        }
    };

    StandInPlayer(StandInServer server, String name, boolean op, Collection<String> permissions, Location location) {
        super(EntityType.PLAYER, location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name)
                .getBytes(StandardCharsets.UTF_8)), Player.class);
        this.server = server;
        this.name = name;
        this.op = op;
        this.grants = Set.copyOf(permissions);
        this.simulationDistance = server.getSimulationDistance();
    }

    public static StandInPlayer of(Player player) {
        return (StandInPlayer) StandInEntity.of(player);
    }

    public Player player() {
        return (Player) entity();
    }

    /** Everything the player received so far, oldest first. */
    public List<String> messages() {
        return messages;
    }

    /** The command names the server sent at join, after PlayerCommandSendEvent. */
    public List<String> commands() {
        return commands;
    }

    void setCommands(List<String> commands) {
        this.commands = List.copyOf(commands);
        StandInServer.LOGGER.info("[commands to " + name + "] " + String.join(", ", commands));
    }

    void receive(String line) {
        messages.add(line);
        StandInServer.LOGGER.info("[to " + name + "] " + line);
    }

    /** Leaves the world; the player is offline from now on. */
    void quit() {
        online = false;
        setValid(false);
        ((StandInWorld) getWorld()).removeEntity(this);
    }

    /** Players are not removed like other entities: they leave (kickPlayer, `player remove`). */
    @Override
    public void remove() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.getPluginManager().hasPermission(op, grants, permission);
    }

    @Override
    public void sendMessage(String message) {
        receive(ChatColor.stripColor(message));
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean getRemoveWhenFarAway() {
        return false;
    }

    /** Only on the server thread: a server refuses an asynchronous kick. */
    public void kickPlayer(String message) {
        if (!server.isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous player kick!");
        }
        receive("[kicked] " + ChatColor.stripColor(message));
        server.removePlayer(this, "kicked: " + ChatColor.stripColor(message));
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(player(), command);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("[title] " + ChatColor.stripColor(title == null ? "" : title) + " | "
                + ChatColor.stripColor(subtitle == null ? "" : subtitle));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        receive("[sound] " + sound.name());
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    public void setSimulationDistance(int simulationDistance) {
        if (simulationDistance != this.simulationDistance) {
            this.simulationDistance = simulationDistance;
            StandInServer.LOGGER.info("[" + name + "] simulation distance " + simulationDistance);
        }
    }

    public Player.Spigot spigot() {
        return spigot;
    }
}

// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: an outside plug-in
// that is only present by name (e.g. Citizens, WildStacker), so that getPlugin(name) finds it.
package standin;

import org.bukkit.plugin.java.JavaPlugin;

public class EmptyPlugin extends JavaPlugin {
}

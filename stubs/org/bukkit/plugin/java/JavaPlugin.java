// Stand-in for the Bukkit API's base class of plug-ins, not the real one: it holds only the members that
// DerpScript calls. A real Minecraft server provides the real class.
package org.bukkit.plugin.java;

import java.io.File;

public abstract class JavaPlugin {

    // set by the server that loads the plug-in (here StandInServer)
    File dataFolder;

    public File getDataFolder() {
        return dataFolder;
    }

    public void onEnable() {
    }
}

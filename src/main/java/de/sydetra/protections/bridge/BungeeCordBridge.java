/*
 * Relays protection notifications that one backend server reports to every other backend server
 * over the proxy's "BungeeCord" plugin-message channel. On enable it registers itself as a
 * listener, registers the channel, and copies a default config.yml from the jar if none exists.
 * onPluginMessage reads a "Protections" subchannel payload from a backend and checks its code
 * field against a fixed value. It then passes the reason, player name and message, with the
 * sender's server, to onSpamGuardMessage. That method rebuilds the payload with the origin server
 * name added and sends it to each other server whose Notifications toggle for that reason is true.
 */
package de.sydetra.protections.bridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class BungeeCordBridge extends Plugin implements Listener {

	@Override
	public void onEnable() {
		// Registering the plugin as its own listener is what routes PluginMessageEvent to
		// onPluginMessage.
		getProxy().getPluginManager().registerListener(this, this);
		getProxy().registerChannel("BungeeCord");
		try {
			if (!getDataFolder().exists()) {
				getDataFolder().mkdir();
			}
			// This is the same path onSpamGuardMessage loads from, and an existing file is left
			// untouched.
			File file = new File(ProxyServer.getInstance().getPluginsFolder() + "/ProtectionsBridge/", "config.yml");
			if (!file.exists()) {
				Files.copy(getResourceAsStream("config.yml"), file.toPath());
			}
		} catch (IOException e) {}
	}

	@EventHandler
	public void onPluginMessage(PluginMessageEvent e) {
		// Only data sent by a backend Server is handled, so messages on the same tag from a player
		// connection are ignored.
		if (e.getTag().equalsIgnoreCase("BungeeCord") && (e.getSender() instanceof Server)) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.getData()));
			try {
				// Fields must be read in the order the sender wrote them: subchannel, code,
				// reason, player name, message. A short payload throws and is printed by the catch
				// below.
				String subchannel = in.readUTF();
				if (subchannel.equals("Protections")) {
					String code = in.readUTF();
					String reason = in.readUTF();
					String playername = in.readUTF();
					String message = in.readUTF();
					// Payloads whose code differs from the fixed value are dropped without any
					// output.
					if (code.equalsIgnoreCase("A8sT7TJN6H8cc3a428gkYkMEt"))
						onSpamGuardMessage(reason, playername, message,
								BungeeCord.getInstance().getPlayer(e.getReceiver().toString()).getServer().getInfo());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void onSpamGuardMessage(String reason, String playername, String message, ServerInfo si) {
		for (Map.Entry<String, ServerInfo> en : BungeeCord.getInstance().getServers().entrySet()) {
			// Matching by name keeps a notification from going back to the server that raised it.
			// With servers lobby, a and b and origin a, only lobby and b receive it.
			if (!en.getValue().getName().equals(si.getName())) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(stream);
				try {
					out.writeUTF("Protections");
					out.writeUTF("A8sT7TJN6H8cc3a428gkYkMEt");
					out.writeUTF(reason);
					out.writeUTF(playername);
					// The outgoing payload inserts the origin server name between player name and
					// message, so receivers read six strings rather than the five received.
					out.writeUTF(si.getName());
					out.writeUTF(message);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					// Reloaded for each target, so config edits apply without a restart. A failure
					// drops that server's copy and is printed.
					Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class)
							.load(new File(ProxyServer.getInstance().getPluginsFolder() + "/ProtectionsBridge/",
									"config.yml"));
					// Each reason is matched case-insensitively to its own Notifications key. A
					// reason matching none of the listed values is never forwarded.
					if (reason.equalsIgnoreCase("messagecooldown")) {
						if (config.getBoolean("Notifications.MessageCooldown"))
							en.getValue().sendData("BungeeCord", stream.toByteArray());
						// Once a reason has matched, continue skips the remaining checks for this
						// target.
						continue;
					}
					if (reason.equalsIgnoreCase("commandcooldown")) {
						if (config.getBoolean("Notifications.CommandCooldown"))
							en.getValue().sendData("BungeeCord", stream.toByteArray());
						continue;
					}
					if (reason.equalsIgnoreCase("similarmessage")) {
						if (config.getBoolean("Notifications.SimilarMessage"))
							en.getValue().sendData("BungeeCord", stream.toByteArray());
						continue;
					}
					if (reason.equalsIgnoreCase("advertising")) {
						if (config.getBoolean("Notifications.Advertising"))
							en.getValue().sendData("BungeeCord", stream.toByteArray());
						continue;
					}
					if (reason.equalsIgnoreCase("signadvertising")) {
						if (config.getBoolean("Notifications.SignAdvertising"))
							en.getValue().sendData("BungeeCord", stream.toByteArray());
						continue;
					}
					if (reason.equalsIgnoreCase("caps")) {
						if (config.getBoolean("Notifications.Caps"))
							en.getValue().sendData("BungeeCord", stream.toByteArray());
						continue;
					}
					if (reason.equalsIgnoreCase("onlyconsolecommands")) {
						if (config.getBoolean("Notifications.OnlyConsoleCommands"))
							en.getValue().sendData("BungeeCord", stream.toByteArray());
						continue;
					}
					if (reason.equalsIgnoreCase("curse")) {
						if (config.getBoolean("Notifications.Curse"))
							en.getValue().sendData("BungeeCord", stream.toByteArray());
						continue;
					}
					// The last case needs no continue because the loop body ends here.
					if (reason.equalsIgnoreCase("signcurse")) {
						if (config.getBoolean("Notifications.SignCurse"))
							en.getValue().sendData("BungeeCord", stream.toByteArray());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}

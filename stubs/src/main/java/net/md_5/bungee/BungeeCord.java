/*
 * A plain stand-in for the BungeeCord proxy, whose implementation Maven Central does not serve. It
 * loads and enables the plug-in jars of a plugins folder through the API's PluginManager, puts one
 * player on each backend server it is given, and delivers the plugin messages those servers send.
 * It opens no connection: what a server is sent is printed as "server <- field;field...".
 * Abstract methods that it leaves out throw UnsupportedOperationException.
 */
package net.md_5.bungee;

import java.io.*;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.logging.Logger;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.ExceptionMethod;
import net.bytebuddy.matcher.ElementMatchers;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.PluginManager;

public abstract class BungeeCord extends ProxyServer {

	private final Logger logger = Logger.getLogger("BungeeCord");
	private final PluginManager pluginManager = new PluginManager(this);
	private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
	private final Map<String, ProxiedPlayer> players = new HashMap<>();
	private File pluginsFolder;

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	/** Starts the proxy with the jars in pluginsFolder and one player on each named server. */
	public static BungeeCord start(File pluginsFolder, String... serverNames) throws Exception {
		BungeeCord proxy = new ByteBuddy().subclass(BungeeCord.class).method(ElementMatchers.isAbstract())
				.intercept(ExceptionMethod.throwing(UnsupportedOperationException.class)).make()
				.load(BungeeCord.class.getClassLoader()).getLoaded().getConstructor().newInstance();
		proxy.pluginsFolder = pluginsFolder;
		for (String name : serverNames) {
			ServerInfo info = connection(ServerInfo.class, name, null);
			proxy.servers.put(name, info);
			proxy.players.put(name, connection(ProxiedPlayer.class, name + "-player",
					connection(net.md_5.bungee.api.connection.Server.class, name, info)));
		}
		ProxyServer.setInstance(proxy);
		proxy.pluginManager.detectPlugins(pluginsFolder);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		return proxy;
	}

	/** Delivers a BungeeCord plugin message with these fields, as the player's server sends it. */
	public void send(String server, String... fields) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String field : fields) {
			out.writeUTF(field);
		}
		ProxiedPlayer player = players.get(server);
		pluginManager.callEvent(new PluginMessageEvent(player.getServer(), player, "BungeeCord", bytes.toByteArray()));
	}

	/** A connection or server answering getName, toString, getServer, getInfo and sendData. */
	private static <T> T connection(Class<T> type, String name, Object next) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
			switch (method.getName()) {
			case "getName":
			case "toString":
				return name;
			case "getServer":
			case "getInfo":
				return next;
			case "sendData":
				DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) args[1]));
				StringJoiner fields = new StringJoiner(";");
				while (in.available() > 0) {
					fields.add(in.readUTF());
				}
				System.out.println(name + " <- " + fields);
				return null;
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		}));
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.values().stream().filter(player -> player.getName().equals(name)).findFirst().orElse(null);
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		return servers;
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public void registerChannel(String channel) {
	}

	public static void main(String[] args) throws Exception {
		BungeeCord proxy = start(new File("plugins"), args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] fields = line.split(";");
			proxy.send(fields[0], Arrays.copyOfRange(fields, 1, fields.length));
		}
	}
}

/*
 * Integration tests that copy the packaged plug-in jar into a temporary plugins folder, start a
 * proxy with lobby, survival and creative servers, and judge the plug-in by the console lines its
 * relayed messages print. start runs once before all tests, so they share one proxy and one config
 * file, and a test that rewrites the config puts the default back afterwards.
 */
package de.sydetra.protections.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.md_5.bungee.BungeeCord;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the built jar in the stand-in proxy, which takes one instance per JVM, so the tests share it. */
public class BungeeCordBridgeIT {

	private static final String CODE = "A8sT7TJN6H8cc3a428gkYkMEt";
	private static final Path DEFAULT_CONFIG = Paths.get("src/main/resources/config.yml");
	private static Path config;
	private static BungeeCord proxy;

	@BeforeClass
	public static void start() throws Exception {
		File plugins = Files.createTempDirectory("plugins").toFile();
		// The jar must already be built at this path, or the copy throws and no test runs.
		Files.copy(Paths.get("target/ProtectionsBridge.jar"), plugins.toPath().resolve("ProtectionsBridge.jar"));
		// Nothing writes this file here; enabling the plug-in is expected to create it.
		config = plugins.toPath().resolve("ProtectionsBridge/config.yml");
		proxy = BungeeCord.start(plugins, "lobby", "survival", "creative");
	}

	/** What the servers are sent, and any error, when lobby sends these fields. */
	private static String sendFromLobby(String... fields) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sent, true));
		// Errors the plug-in prints, such as a missing config, end up in the captured text too;
		// both streams are restored even if send throws.
		System.setErr(System.out);
		try {
			proxy.send("lobby", fields);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return sent.toString();
	}

	@Test
	public void enableInstallsTheDefaultConfig() throws Exception {
		assertArrayEquals(Files.readAllBytes(DEFAULT_CONFIG), Files.readAllBytes(config));
	}

	@Test
	public void relaysToEveryOtherServerWithTheOrigin() throws Exception {
		// Lobby gets nothing back; the origin server is added before the message, and survival
		// prints before creative in start order.
		String relayed = " <- Protections;" + CODE + ";caps;Steve;lobby;HELLO\n";
		assertEquals("survival" + relayed + "creative" + relayed, sendFromLobby("Protections", CODE, "caps", "Steve", "HELLO"));
	}

	@Test
	public void relaysOnlyFlaggedReasonsWithTheCodeAndSubchannel() throws Exception {
		try {
			Files.write(config, "Notifications:\n  Caps: false\n  Curse: true\n".getBytes());
			assertEquals("", sendFromLobby("Protections", CODE, "caps", "Steve", "HELLO"));
			// One line per other server.
			assertEquals(2, sendFromLobby("Protections", CODE, "curse", "Steve", "damn").split("\n").length);
			assertEquals("", sendFromLobby("Protections", "wrong", "curse", "Steve", "damn"));
			assertEquals("", sendFromLobby("Other", CODE, "curse", "Steve", "damn"));
			assertEquals("", sendFromLobby("Protections", CODE, "unknown", "Steve", "damn"));
			Files.delete(config);
			assertTrue(sendFromLobby("Protections", CODE, "curse", "Steve", "damn").contains("FileNotFoundException"));
		} finally {
			// REPLACE_EXISTING, because the config may have been rewritten or deleted above.
			Files.copy(DEFAULT_CONFIG, config, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}

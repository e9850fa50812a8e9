import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import com.briraria.framework.spring.ServerPropertEditor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.springframework.remoting.rmi.RmiServiceExporter;

/** The plug-in in a real Equinox, started by the example host as Eclipse would start it. */
public class HostTest {

	static Host host;

	@BeforeClass
	public static void start() throws Exception {
		host = new Host(List.of());
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	/** Activator.start again on this, the UI thread, as after a restart of the plug-in. */
	static String restart() throws Exception {
		System.clearProperty(Host.STATUS);
		host.plugin.stop();
		host.plugin.start();
		return System.getProperty(Host.STATUS);
	}

	/** Runs the call as plug-in code runs: with the plug-in's class loader as context class loader. */
	static Object asPlugin(Callable<Object> call) throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(host.factory().getClassLoader());
		try {
			return call.call();
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	@Test
	public void buildsOneContextFromTheContributedFilesAndLogsTheMissingOne() throws Exception {
		assertEquals("true", System.getProperty(Host.STATUS));
		assertEquals("Hello from greeting.xml", host.lookup("greeting"));
		assertEquals(List.of("Hello from greeting.xml", "Hello from greetings.xml"), host.lookup("java.util.ArrayList"));
		String log = Files.readString(Paths.get("target/instance/.metadata/.log"));
		assertTrue(log, log.contains("!ENTRY com.briraria.framework.spring 4 4")
				&& log.contains("!MESSAGE com.briraria.example:beans/missing.xml not found!"));
	}

	@Test
	public void brokenXmlGivesStatusFalseAndTheBundleStillStarts() throws Exception {
		Bundle broken = host.install(host.framework.getBundleContext(), "src/test/broken");
		try {
			broken.start();
			assertEquals("false", restart());
			assertEquals(Bundle.ACTIVE, host.plugin.getState());
		} finally {
			broken.uninstall();
		}
		assertEquals("true", restart());
	}

	@Test
	public void stopClearsTheDefaultInstance() throws Exception {
		Class<?> activator = host.plugin.loadClass("com.briraria.framework.spring.Activator");
		host.plugin.stop();
		assertNull(activator.getMethod("getDefault").invoke(null));
		host.plugin.start();
		assertEquals(Bundle.ACTIVE, host.plugin.getState());
		assertTrue(activator.isInstance(activator.getMethod("getDefault").invoke(null)));
	}

	@Test
	public void rmiProxyCallsTheConfiguredServer() throws Exception {
		Properties config = new Properties();
		try (Reader in = new FileReader("config/client.properties")) {
			config.load(in);
		}
		System.setProperty("java.rmi.server.hostname", config.getProperty("serverAddoress"));
		RmiServiceExporter exporter = new RmiServiceExporter();
		exporter.setRegistryPort(Integer.parseInt(config.getProperty("rmiPort")));
		exporter.setServiceName("systemService");
		exporter.setServiceInterface(Supplier.class);
		exporter.setService((Supplier<String>) () -> "pong");
		exporter.afterPropertiesSet();
		try {
			Supplier<?> proxy = (Supplier<?>) asPlugin(
					() -> host.factory().getMethod("getRmiProxyFactoryBean", Class.class).invoke(null, Supplier.class));
			assertEquals("pong", asPlugin(proxy::get));
		} finally {
			exporter.destroy();
		}
	}

	@Test
	public void trialEditionWaitsForTheServerState() throws Exception {
		Path config = Paths.get("config/client.properties");
		Path state = Paths.get("briraria_server_state");
		byte[] settings = Files.readAllBytes(config);
		String userDir = System.getProperty("user.dir");
		// with no server ever started, this writes the state so that the test fails instead of hanging
		Thread late = new Thread(() -> {
			try {
				Thread.sleep(30000);
				Files.writeString(state, "never started");
			} catch (Exception e) {
				// interrupted: the server wrote it
			}
		});
		late.setDaemon(true);
		try {
			ServerPropertEditor.main(new String[] { "filePath=" + config, "isTrial=true" });
			// off the UI thread no dialog can be shown: runNodeServer runs stubs/passtechjava, which writes the state
			Thread offUi = new Thread(() -> {
				try {
					restart();
				} catch (BundleException e) {
					// the second wait cannot show the dialog either
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			offUi.start();
			offUi.join();
			for (int i = 0; i < 100 && !Files.exists(state); i++) {
				Thread.sleep(100);
			}
			Files.delete(state);
			// on the UI thread too, with no server running, runNodeServer runs stubs/passtechjava and StartServerDialog
			// shows until it writes the state
			late.start();
			assertEquals("true", restart());
			assertEquals("", Files.readString(state));
		} finally {
			late.interrupt();
			Files.write(config, settings);
			Files.deleteIfExists(state);
			System.setProperty("user.dir", userDir);
		}
	}
}

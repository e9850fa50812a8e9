import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The host's part of an Eclipse RCP application, and no more: starts Equinox with the platform
 * bundles of the build (target/classpath.txt), this plug-in (target/classes), the example plug-in
 * and the bundles named on the command line, creates the SWT Display on the main thread and
 * activates the plug-in there. Run from the folder that holds config/.
 */
public class Host {

	static final String STATUS = "com.briraria.framework.spring.status";

	final Framework framework;
	final Map<String, Bundle> bundles = new HashMap<>();
	final Bundle plugin;
	final Bundle example;
	final Object display;

	Host(List<String> extra) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.storage", "target/osgi");
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("osgi.instance.area", "target/instance");
		config.put("eclipse.consoleLog", "true");
		// imported by the e4 and commons-jxpath bundles, never loaded by this code
		config.put("org.osgi.framework.system.packages.extra",
				"org.w3c.css.sac;org.w3c.css.sac.helpers;version=1.3.0,javax.servlet,javax.servlet.http,"
						+ "javax.servlet.jsp,org.apache.commons.beanutils,org.jdom,org.jdom.input");
		framework = new EquinoxFactory().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		for (String jar : Files.readString(Paths.get("target/classpath.txt")).trim().split(File.pathSeparator)) {
			// the framework runs here already, and the Spring jars live inside the plug-in
			if (!new File(jar).getName().matches("(org\\.eclipse\\.osgi|spring-[a-z]+)-[0-9].*")) {
				install(context, jar);
			}
		}
		install(context, "stubs/org.apache.batik.css");
		plugin = install(context, "target/classes");
		example = install(context, "example/plugin");
		for (String path : extra) {
			install(context, path);
		}
		for (String name : List.of("org.eclipse.equinox.common", "org.eclipse.core.runtime", "org.apache.felix.scr")) {
			bundles.get(name).start();
		}
		// resolved bundles are what the extension registry reads
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		display = plugin.loadClass("org.eclipse.swt.widgets.Display").getMethod("getDefault").invoke(null);
		// as in the workbench, the first class loaded from the lazy plug-in activates it on this thread
		factory();
	}

	/** ObjectFactory as the example plug-in sees it. */
	Class<?> factory() throws ClassNotFoundException {
		return example.loadClass("com.briraria.framework.spring.ObjectFactory");
	}

	Bundle install(BundleContext context, String path) throws BundleException {
		Bundle bundle = context.installBundle("reference:" + new File(path).toURI());
		bundles.put(bundle.getSymbolicName(), bundle);
		return bundle;
	}

	/** A class name the example plug-in can load goes by type, anything else by bean name. */
	Object lookup(String name) throws Exception {
		try {
			return factory().getMethod("getObject", Class.class).invoke(null, example.loadClass(name));
		} catch (ClassNotFoundException e) {
			return factory().getMethod("getObject", String.class).invoke(null, name);
		}
	}

	void stop() throws Exception {
		display.getClass().getMethod("dispose").invoke(display);
		framework.stop();
		framework.waitForStop(10000);
	}

	public static void main(String[] args) throws Exception {
		List<String> extra = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (String arg : args) {
			(new File(arg).exists() ? extra : names).add(arg);
		}
		if (names.isEmpty()) {
			names = List.of("greeting", "java.util.ArrayList");
		}
		Host host = new Host(extra);
		try {
			System.out.println(STATUS + " = " + System.getProperty(STATUS));
			for (String name : names) {
				System.out.println(name + " -> " + host.lookup(name));
			}
		} finally {
			host.stop();
		}
	}
}

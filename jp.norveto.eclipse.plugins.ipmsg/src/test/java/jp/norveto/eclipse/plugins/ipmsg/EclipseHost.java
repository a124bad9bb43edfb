package jp.norveto.eclipse.plugins.ipmsg;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import static org.junit.Assert.assertTrue;

/**
 * Gives a plug-in, in a plain JVM, what the Eclipse host gives it: the display, a bundle context,
 * its preference store filled by its own initializeDefaultPreferences, an extension registry holding
 * the project's plugin.xml files, and a view site whose shell and action bars are real SWT/JFace ones.
 */
public class EclipseHost {

	private static final Object TOKEN = new Object();

	private static IExtensionRegistry registry;

	public static Display display() {
		return Display.getDefault();
	}

	public static synchronized IExtensionRegistry registry() {
		if (registry == null) {
			registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), TOKEN, null);
			try {
				RegistryFactory.setDefaultRegistryProvider(() -> registry);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return registry;
	}

	/** Adds a plugin.xml to the registry, contributed by the named bundle. */
	public static void contribute(String bundleName, InputStream pluginXml) {
		registry().addContribution(pluginXml, ContributorFactorySimple.createContributor(bundleName),
				false, null, null, TOKEN);
	}

	/** Starts the plug-in as its bundle's activator, with the bundle rooted at the given folder. */
	public static IPreferenceStore start(AbstractUIPlugin plugin, String bundleName, File root) throws Exception {
		display();
		contribute(bundleName, new FileInputStream(new File(root, "plugin.xml")));
		MemoryPreferenceStore store = new MemoryPreferenceStore(bundleName);
		Method init = AbstractUIPlugin.class.getDeclaredMethod("initializeDefaultPreferences", IPreferenceStore.class);
		init.setAccessible(true);
		init.invoke(plugin, store);
		Field field = AbstractUIPlugin.class.getDeclaredField("preferenceStore");
		field.setAccessible(true);
		field.set(plugin, store);
		Map answers = new HashMap();
		answers.put("getSymbolicName", bundleName);
		answers.put("getEntry", root);
		Bundle bundle = (Bundle) proxy(Bundle.class, answers);
		answers = new HashMap();
		answers.put("getBundle", bundle);
		plugin.start((BundleContext) proxy(BundleContext.class, answers));
		return store;
	}

	/** A view site on the given shell, with real tool bar and menu managers. */
	public static IViewSite viewSite(Shell shell) {
		Map answers = new HashMap();
		answers.put("getToolBarManager", new ToolBarManager());
		answers.put("getMenuManager", new MenuManager());
		IActionBars actionBars = (IActionBars) proxy(IActionBars.class, answers);
		answers = new HashMap();
		answers.put("getShell", shell);
		answers.put("getActionBars", actionBars);
		answers.put("getId", "view");
		return (IViewSite) proxy(IViewSite.class, answers);
	}

	/** Runs the event loop until the condition holds, failing after five seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			if (!display().readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** Runs the event loop until it has been idle for 200 ms, so events on their way land first. */
	public static void settle() throws InterruptedException {
		long idleUntil = System.currentTimeMillis() + 200;
		while (System.currentTimeMillis() < idleUntil) {
			if (display().readAndDispatch()) {
				idleUntil = System.currentTimeMillis() + 200;
			} else {
				Thread.sleep(10);
			}
		}
	}

	/** Once a shell with the title is open, runs the action on it from inside its event loop. */
	public static void whenOpen(String title, Consumer<Shell> action) {
		display().timerExec(50, new Runnable() {
			public void run() {
				Shell[] shells = display().getShells();
				for (int i = 0; i < shells.length; i++) {
					if (title.equals(shells[i].getText()) && shells[i].isVisible()) {
						action.accept(shells[i]);
						return;
					}
				}
				display().timerExec(50, this);
			}
		});
	}

	/** Clicks the button with the label under the composite. */
	public static void press(Composite parent, String label) {
		List buttons = find(parent, Button.class);
		for (int i = 0; i < buttons.size(); i++) {
			Button button = (Button) buttons.get(i);
			if (label.equals(button.getText())) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** Every control of the given type under the composite, in creation order. */
	public static List find(Composite parent, Class type) {
		List result = new ArrayList();
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])) {
				result.add(children[i]);
			}
			if (children[i] instanceof Composite) {
				result.addAll(find((Composite) children[i], type));
			}
		}
		return result;
	}

	private static Object proxy(Class type, Map answers) {
		return Proxy.newProxyInstance(EclipseHost.class.getClassLoader(), new Class[] {type}, (p, method, args) -> {
			String name = method.getName();
			if (name.equals("getEntry")) {
				return new File((File) answers.get(name), (String) args[0]).toURI().toURL();
			}
			if (answers.containsKey(name)) {
				return answers.get(name);
			}
			if (name.equals("equals")) {
				return p == args[0];
			}
			if (name.equals("hashCode")) {
				return System.identityHashCode(p);
			}
			Class r = method.getReturnType();
			if (r == boolean.class) {
				return false;
			}
			if (r == int.class || r == long.class) {
				return r == int.class ? (Object) 0 : (Object) 0L;
			}
			return null;
		});
	}

	/**
	 * The plug-in's instance-scope store, kept in memory: the preferences service that backs it in
	 * the host is not there in a plain JVM.
	 */
	private static class MemoryPreferenceStore extends ScopedPreferenceStore {

		private final PreferenceStore values = new PreferenceStore();

		MemoryPreferenceStore(String qualifier) {
			super(InstanceScope.INSTANCE, qualifier);
		}

		public String getString(String name) { return values.getString(name); }
		public int getInt(String name) { return values.getInt(name); }
		public boolean getBoolean(String name) { return values.getBoolean(name); }
		public String getDefaultString(String name) { return values.getDefaultString(name); }
		public int getDefaultInt(String name) { return values.getDefaultInt(name); }
		public boolean getDefaultBoolean(String name) { return values.getDefaultBoolean(name); }
		public void setValue(String name, String value) { values.setValue(name, value); }
		public void setValue(String name, int value) { values.setValue(name, value); }
		public void setValue(String name, boolean value) { values.setValue(name, value); }
		public void setDefault(String name, String value) { values.setDefault(name, value); }
		public void setDefault(String name, int value) { values.setDefault(name, value); }
		public void setDefault(String name, boolean value) { values.setDefault(name, value); }
		public void setToDefault(String name) { values.setToDefault(name); }
	}
}

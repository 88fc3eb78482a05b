// Stand-in for the Studio host's OSGi start-up of org.eclipse.compare and the text editors: without
// OSGi their plug-in singletons are never made, so the host makes them here once, before the first
// compare viewer opens.
package com.evvania.katalon.composer.components.application;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.eclipse.compare.internal.ComparePreferencePage;
import org.eclipse.compare.internal.CompareUIPlugin;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.internal.editors.text.EditorsPluginPreferenceInitializer;
import org.eclipse.ui.internal.texteditor.TextEditorPlugin;
import org.eclipse.ui.internal.texteditor.quickdiff.QuickDiffExtensionsRegistry;
import org.eclipse.ui.internal.texteditor.spelling.SpellingEngineRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.osgi.util.tracker.ServiceTracker;

public class CompareActivator {

	private static boolean activated;

	public static synchronized void activate() throws Exception {
		if (activated) {
			return;
		}
		System.setProperty("osgi.os", "linux");
		System.setProperty("osgi.ws", "gtk");
		System.setProperty("osgi.arch", "amd64".equals(System.getProperty("os.arch")) ? "x86_64" : System.getProperty("os.arch"));
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, new Object(), null);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);

		// Platform.getContentTypeManager() asks a service tracker; this one answers at once with a
		// manager that knows no content types (the real one needs the OSGi preference service)
		IContentTypeManager contentTypeManager = (IContentTypeManager) Proxy.newProxyInstance(
				CompareActivator.class.getClassLoader(), new Class<?>[] { IContentTypeManager.class },
				(proxy, method, args) -> method.getReturnType().isArray()
						? Array.newInstance(method.getReturnType().getComponentType(), 0)
						: method.getReturnType() == boolean.class ? false : null);
		BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(CompareActivator.class.getClassLoader(),
				new Class<?>[] { BundleContext.class },
				(proxy, method, args) -> "createFilter".equals(method.getName()) ? FrameworkUtil.createFilter((String) args[0]) : null);
		setField(InternalPlatform.class, InternalPlatform.getDefault(), "contentTracker",
				new ServiceTracker<IContentTypeManager, IContentTypeManager>(bundleContext, IContentTypeManager.class, null) {
					@Override
					public IContentTypeManager getService() {
						return contentTypeManager;
					}
				});

		// CompareUIPlugin reads the content type manager when its class loads, so it comes after
		CompareUIPlugin comparePlugin = new CompareUIPlugin();
		install(comparePlugin, "org.eclipse.compare");
		ComparePreferencePage.initDefaults(comparePlugin.getPreferenceStore());
		EditorsPlugin editorsPlugin = new EditorsPlugin();
		install(editorsPlugin, "org.eclipse.ui.editors");
		TextEditorPlugin textEditorPlugin = new TextEditorPlugin();
		install(textEditorPlugin, "org.eclipse.ui.workbench.texteditor");
		setField(TextEditorPlugin.class, textEditorPlugin, "fSpellingEngineRegistry", new SpellingEngineRegistry());
		setField(TextEditorPlugin.class, textEditorPlugin, "fQuickDiffExtensionRegistry", new QuickDiffExtensionsRegistry());
		new EditorsPluginPreferenceInitializer().initializeDefaultPreferences();
		EditorsPluginPreferenceInitializer.setThemeBasedPreferences(editorsPlugin.getPreferenceStore(), false);
		activated = true;
	}

	/** Gives a plug-in singleton the bundle and the preference store that OSGi would. */
	private static void install(AbstractUIPlugin plugin, String symbolicName) throws Exception {
		Bundle bundle = (Bundle) Proxy.newProxyInstance(CompareActivator.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getSymbolicName" -> symbolicName;
					case "getEntry", "getResource" -> CompareActivator.class.getClassLoader()
							.getResource(((String) args[0]).replaceFirst("^/+", ""));
					case "getHeaders" -> new Hashtable<String, String>();
					case "getState" -> Bundle.ACTIVE;
					case "getBundleId" -> 0L;
					case "getVersion" -> Version.emptyVersion;
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					case "toString" -> symbolicName;
					default -> method.getReturnType() == boolean.class ? false : null;
				});
		setField(Plugin.class, plugin, "bundle", bundle);
		setField(AbstractUIPlugin.class, plugin, "preferenceStore", new MemoryPreferenceStore(symbolicName));
	}

	private static void setField(Class<?> owner, Object target, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** The preference store type the plug-ins hold, kept in memory instead of the OSGi preference service. */
	private static class MemoryPreferenceStore extends ScopedPreferenceStore {

		private final PreferenceStore store = new PreferenceStore();

		MemoryPreferenceStore(String qualifier) {
			super(null, qualifier);
		}

		@Override public void addPropertyChangeListener(IPropertyChangeListener listener) { store.addPropertyChangeListener(listener); }
		@Override public void removePropertyChangeListener(IPropertyChangeListener listener) { store.removePropertyChangeListener(listener); }
		@Override public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) { store.firePropertyChangeEvent(name, oldValue, newValue); }
		@Override public boolean contains(String name) { return store.contains(name); }
		@Override public boolean isDefault(String name) { return store.isDefault(name); }
		/**
		 * Unlike ScopedPreferenceStore, which tracks changes and flushes its preference node on
		 * save, this store never reports unsaved values and save does nothing, so preferences live
		 * in memory only.
		 */
		@Override public boolean needsSaving() { return false; }
		@Override public void save() { }
		@Override public boolean getBoolean(String name) { return store.getBoolean(name); }
		@Override public double getDouble(String name) { return store.getDouble(name); }
		@Override public float getFloat(String name) { return store.getFloat(name); }
		@Override public int getInt(String name) { return store.getInt(name); }
		@Override public long getLong(String name) { return store.getLong(name); }
		@Override public String getString(String name) { return store.getString(name); }
		@Override public boolean getDefaultBoolean(String name) { return store.getDefaultBoolean(name); }
		@Override public double getDefaultDouble(String name) { return store.getDefaultDouble(name); }
		@Override public float getDefaultFloat(String name) { return store.getDefaultFloat(name); }
		@Override public int getDefaultInt(String name) { return store.getDefaultInt(name); }
		@Override public long getDefaultLong(String name) { return store.getDefaultLong(name); }
		@Override public String getDefaultString(String name) { return store.getDefaultString(name); }
		@Override public void putValue(String name, String value) { store.putValue(name, value); }
		@Override public void setToDefault(String name) { store.setToDefault(name); }
		@Override public void setDefault(String name, boolean value) { store.setDefault(name, value); }
		@Override public void setDefault(String name, double value) { store.setDefault(name, value); }
		@Override public void setDefault(String name, float value) { store.setDefault(name, value); }
		@Override public void setDefault(String name, int value) { store.setDefault(name, value); }
		@Override public void setDefault(String name, long value) { store.setDefault(name, value); }
		@Override public void setDefault(String name, String value) { store.setDefault(name, value); }
		@Override public void setValue(String name, boolean value) { store.setValue(name, value); }
		@Override public void setValue(String name, double value) { store.setValue(name, value); }
		@Override public void setValue(String name, float value) { store.setValue(name, value); }
		@Override public void setValue(String name, int value) { store.setValue(name, value); }
		@Override public void setValue(String name, long value) { store.setValue(name, value); }
		@Override public void setValue(String name, String value) { store.setValue(name, value); }
	}
}

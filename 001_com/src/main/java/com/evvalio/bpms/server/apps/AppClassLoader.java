package com.evvalio.bpms.server.apps;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.bind.annotation.Controller;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The class loader of one app: the jars of apps/install/&lt;appId&gt;/lib/, in front of the
 * platform's classes.
 */
public class AppClassLoader extends URLClassLoader {

	private final AppContext appContext;

	private final Date startTime = new Date();

	public AppClassLoader(AppContext appContext, URL[] urls, ClassLoader parent) {
		super(urls, parent);
		this.appContext = appContext;
	}

	/**
	 * A loader of the jars of the app's lib folder.
	 */
	public static AppClassLoader create(AppContext appContext, File libDir, ClassLoader parent) {
		List<URL> urls = new ArrayList<URL>();
		File[] files = libDir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().endsWith(".jar")) {
					try {
						urls.add(f.toURI().toURL());
					} catch (MalformedURLException e) {
						e.printStackTrace(System.err);
					}
				}
			}
		}
		return new AppClassLoader(appContext, urls.toArray(new URL[urls.size()]), parent);
	}

	/**
	 * A controller of the app's own jars, also where the platform holds a controller of that name;
	 * any other class as this loader finds it.
	 */
	public Class<?> loadOwnClass(String name) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null && findResource(name.replace('.', '/') + ".class") != null) {
				try {
					if (getParent().loadClass(name).isAnnotationPresent(Controller.class)) {
						c = findClass(name);
					}
				} catch (ClassNotFoundException e) {
					// the app's alone
				}
			}
			return c != null ? c : loadClass(name);
		}
	}

	public AppContext getAppContext() {
		return appContext;
	}

	/**
	 * When the loader was made, that is when the app's classes were (re)loaded.
	 */
	public Date getStartTime() {
		return startTime;
	}

	@Override
	public String toString() {
		return "AppClassLoader[" + (appContext == null ? "" : appContext.getId()) + "]@" + Integer.toHexString(hashCode());
	}
}

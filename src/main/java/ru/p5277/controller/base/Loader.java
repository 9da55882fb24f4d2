/*
 * Loads plug-in jars from a libs subdirectory. create_instance opens the jar named from a content
 * type and id, reads its Instance-Class manifest attribute and builds that class with the root
 * instance's log and time delta. get_class searches all jars of a type through a class loader
 * cached per URL list. put_class writes a jar and empties the cache so the next lookup builds a
 * fresh loader.
 */
package ru.p5277.controller.base;

import c5277_interfaces.LogHandler;
import c5277_interfaces.instances.Instance;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import ru.p5277.common.EContentType;

public class Loader {
	private File dir;
	private final Map<LinkedList<URL>, URLClassLoader> loaders = new ConcurrentHashMap<>();

	public Loader(String l_path) {
		dir = new File(l_path, "libs");
	}

	private static String get_filename(EContentType l_type, int l_id) {
		// A type named T with id 255 gives T_000000FF.jar; a negative id prints as 32-bit two's
		// complement, so -1 gives FFFFFFFF.
		return l_type.name() + "_" + String.format("%08X", l_id) + ".jar";
	}

	public Instance create_instance(EContentType l_type, int l_id, c5277_instance l_root_inst) {
		File file = new File(dir, get_filename(l_type, l_id));
		if(!file.exists()) {
			l_root_inst.log("Library absent: " + file);
			return null;
		}
		try(JarFile jar = new JarFile(file)) {
			String name = jar.getManifest().getMainAttributes().getValue("Instance-Class");
			// The parent is this class's loader, so shared interfaces such as Instance resolve to
			// the same classes on both sides.
			Class<?> cls = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader()).loadClass(name);
			// The class needs a public (LogHandler, long) constructor; any failure is logged and
			// null returned.
			return (Instance)cls.getConstructor(LogHandler.class, long.class).newInstance(l_root_inst.get_log(), l_root_inst.get_time_delta());
		} catch(Exception ex) {
			l_root_inst.log(ex);
			return null;
		}
	}

	public Class<?> get_class(EContentType l_type, String l_name) throws Exception {
		LinkedList<URL> urls = new LinkedList<>();
		File[] files = dir.listFiles();
		// listFiles returns null when the directory is missing, which is treated as no jars.
		for(File file : null == files ? new File[0] : files) {
			if(file.getName().startsWith(l_type.name() + "_")) {
				urls.add(file.toURI().toURL());
			}
		}
		try {
			// The URL list is the cache key, and LinkedList compares by content, so an unchanged
			// list of jars reuses its loader. A missing class gives null rather than an exception.
			return loaders.computeIfAbsent(urls, l_urls -> new URLClassLoader(l_urls.toArray(new URL[0]), getClass().getClassLoader())).loadClass(l_name);
		} catch(ClassNotFoundException ex) {
			return null;
		}
	}

	public void put_class(EContentType l_type, String l_filename, byte[] l_data) throws Exception {
		dir.mkdirs();
		// Only the name part of l_filename is kept, so directory components in it are dropped.
		Files.write(new File(dir, new File(l_filename).getName()).toPath(), l_data);
		// Clearing the cache makes the next get_class build a loader that includes the new jar.
		loaders.clear();
	}
}

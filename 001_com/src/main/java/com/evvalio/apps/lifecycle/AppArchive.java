/*
 * Package-private file helpers shared by the installer, restorer, uninstaller and packer. They zip
 * an app folder, unzip a package while refusing entries that land outside the target and requiring
 * a manifest.xml, delete folders recursively, move folders, and archive an app's current folder
 * into the history warehouses under the local apps folder. Failures are reported as IOException,
 * except a package without manifest.xml, which raises AppContainerException.
 */
package com.evvalio.apps.lifecycle;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.ClusterFilesHelper;
import com.evvalio.exception.AppContainerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * App packages: an app folder zipped with manifest.xml at the top (.app files), and the history
 * of packages the container keeps in apps/history/&lt;install|uninstall|upgrade|restore&gt;/ named
 * &lt;appId&gt;.v&lt;version&gt;_&lt;buildNo&gt;[$n][_bak].zip
 */
final class AppArchive {

	private AppArchive() {
	}

	static File appsDir(String sub) {
		// The sub path is appended directly to the local apps path, e.g. "upload/" or
		// "history/install".
		return new File(ClusterFilesHelper.getAppLocal() + sub);
	}

	/**
	 * Zips a folder; folders named in skip (at the top level) are left out.
	 */
	static void zip(File dir, File target, String... skip) throws IOException {
		// The parent is created so packages can go into a new history or repository folder.
		target.getAbsoluteFile().getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
			zip(dir, "", out, skip);
		}
	}

	private static void zip(File dir, String prefix, ZipOutputStream out, String... skip) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Skip names are compared only at the top level; the recursive call passes none, so a
			// nested folder named "src" is still zipped.
			if (prefix.length() == 0 && contains(skip, f.getName())) {
				continue;
			}
			String name = prefix + f.getName();
			if (f.isDirectory()) {
				// Folders get their own entry ending in "/" so empty folders survive a zip and
				// unzip round trip.
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				zip(f, name + "/", out);
			} else {
				out.putNextEntry(new ZipEntry(name));
				try (InputStream in = new FileInputStream(f)) {
					copy(in, out);
				}
				out.closeEntry();
			}
		}
	}

	private static boolean contains(String[] list, String name) {
		for (String s : list) {
			if (s.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	/**
	 * Unzips a package into a folder; entries leaving the folder are refused.
	 */
	static void unzip(File zip, File dir) throws IOException {
		dir.mkdirs();
		// The trailing separator keeps a sibling sharing the prefix, e.g. "app1x" next to "app1",
		// from passing the startsWith check.
		String root = dir.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				File f = new File(dir, e.getName());
				// Canonical paths resolve ".." and links, so an entry such as "../x" ends outside
				// root and aborts the unzip; files already written stay in place.
				if (!f.getCanonicalPath().startsWith(root)) {
					throw new IOException("Entry outside the app folder: " + e.getName());
				}
				if (e.isDirectory()) {
					f.mkdirs();
				} else {
					// Parents are created because a file entry may come without entries for its
					// folders.
					f.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(f)) {
						// ZipInputStream reports end of data at the end of the current entry, so
						// copy writes just this entry.
						copy(in, out);
					}
				}
			}
		}
		// Checked only after all entries are written, so a package without a manifest leaves its
		// extracted files for the caller to remove.
		if (!new File(dir, "manifest.xml").exists()) {
			throw new AppContainerException("The package [" + zip.getName() + "] holds no manifest.xml");
		}
	}

	static void delete(File f) throws IOException {
		if (!f.exists()) {
			return;
		}
		try (Stream<java.nio.file.Path> s = Files.walk(f.toPath())) {
			// Sorted in reverse order so deeper paths come before their folders, and each folder
			// is empty when it is deleted.
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) s.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
	}

	/**
	 * Moves a folder, replacing the target.
	 */
	static void move(File from, File to) throws IOException {
		// The target is removed first so the rename does not meet an existing folder; if the
		// rename still fails, e.g. across file systems, the folder is copied and the source
		// deleted.
		delete(to);
		to.getAbsoluteFile().getParentFile().mkdirs();
		if (!from.renameTo(to)) {
			copyDir(from, to);
			delete(from);
		}
	}

	private static void copyDir(File from, File to) throws IOException {
		to.mkdirs();
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			File t = new File(to, f.getName());
			if (f.isDirectory()) {
				copyDir(f, t);
			} else {
				Files.copy(f.toPath(), t.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Keeps the current folder of an app as a package of the history warehouse.
	 *
	 * @return the package
	 */
	static File toHistory(AppContext app, String warehouse, boolean bak) throws IOException {
		File dir = appsDir("history/" + warehouse);
		dir.mkdirs();
		String base = app.getId() + ".v" + app.getVersion() + "_" + app.getBuildNo();
		String suffix = (bak ? "_bak" : "") + ".zip";
		File target = new File(dir, base + suffix);
		// Existing packages are never overwritten: with id com.x.y, version 2 and build 5, if
		// com.x.y.v2_5.zip exists the next is com.x.y.v2_5$1.zip, then $2.
		for (int i = 1; target.exists(); i++) {
			target = new File(dir, base + "$" + i + suffix);
		}
		// The whole folder is zipped, src included.
		zip(new File(app.getPath()), target);
		return target;
	}
}

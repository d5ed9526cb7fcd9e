/*
 * Reads, writes, lists and deletes the XML-stored metadata models of apps for subclasses; each
 * subclass passes its repository folder to the constructor. Paths are resolved through
 * AppsAPIManager to the app's real folder, then to the model folder _id and its file id.xml.
 * saveModel keeps the replaced file as a numbered version and writes the new text to a temporary
 * file before moving it over the current one. JAXB contexts are built once per model class and
 * shared by all instances in a static map. Loaded models get their appId from the app they were
 * read from.
 */
package com.evvalio.bpms.commons.mvc.dao;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelBean;
import com.evvalio.bpms.commons.xmetadata.XFileVersionUtil;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;

/**
 * Stores metadata models as XML files (JAXB) in a folder of each app, e.g. "repository/form".
 * The model of id X of app A has the folder &lt;app A&gt;/repository/form/_X, which holds the
 * current model X.xml and the earlier versions X_1.xml, X_2.xml ... (the highest number is the
 * version saved last before the current one).
 */
public abstract class XDaoObject {

	/**
	 * The folders of the models are named by this prefix and the id
	 */
	public static final String FILE_PREFIX = "_";

	private static final String FILE_SUFFIX = ".xml";

	/**
	 * Keyed by model class. A JAXBContext is costly to build and can be shared across threads,
	 * while each read or write makes its own Unmarshaller or Marshaller.
	 */
	private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<Class<?>, JAXBContext>();

	private final String repositoryPath;

	/**
	 * @param repositoryPath the folder of the models in an app, e.g. "repository/bo"
	 */
	protected XDaoObject(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	/**
	 * The path of a folder of an app, e.g. getResourceRealPath(appId, "template/page")
	 */
	public static String getResourceRealPath(String appId, String folder) {
		return AppsAPIManager.getInstance().getResourceRealpath(appId, folder);
	}

	/**
	 * The folder of the models of the app
	 */
	protected File getRepositoryFolder(String appId) {
		return new File(getResourceRealPath(appId, repositoryPath));
	}

	/**
	 * The folder of the model (its current file and its earlier versions)
	 */
	protected File getModelFolder(String appId, String id) {
		return new File(getRepositoryFolder(appId), FILE_PREFIX + id);
	}

	/**
	 * The file of the current version of the model
	 */
	protected File getModelFile(String appId, String id) {
		return new File(getModelFolder(appId, id), id + FILE_SUFFIX);
	}

	/**
	 * Built on the first use of a class and reused afterwards.
	 */
	private static JAXBContext getJAXBContext(Class<?> clazz) throws JAXBException {
		JAXBContext ctx = CONTEXTS.get(clazz);
		if (ctx == null) {
			ctx = JAXBContext.newInstance(clazz);
			CONTEXTS.put(clazz, ctx);
		}
		return ctx;
	}

	/**
	 * The model of the app, null if it has no such model
	 *
	 * @throws AWSObjectNotFindException if the app is not installed
	 */
	protected <T extends PlatformXMetaModelBean> T loadModel(String appId, String id, Class<T> jaxbElementClass) {
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		if (app == null) {
			throw new AWSObjectNotFindException("App [" + appId + "] is not installed");
		}
		return loadModel(app, id, jaxbElementClass);
	}

	/**
	 * The model of the app, null if it has no such model; its appId is the app's
	 *
	 * @throws AWSDataAccessException if the file cannot be read
	 */
	protected <T extends PlatformXMetaModelBean> T loadModel(AppContext app, String id, Class<T> jaxbElementClass) {
		// An empty id has no file, so it gives null without touching the disk.
		if (UtilString.isEmpty(id)) {
			return null;
		}
		File file = getModelFile(app.getId(), id);
		// A missing file, or a directory with that name, means there is no such model rather than
		// an error.
		if (!file.isFile()) {
			return null;
		}
		try {
			T model = loadModel(file, jaxbElementClass);
			// The appId comes from the app whose folder was read, replacing whatever the model
			// held.
			model.setAppId(app.getId());
			return model;
		} catch (JAXBException e) {
			throw new AWSDataAccessException("Model file " + file.getPath() + " cannot be read", e);
		}
	}

	/**
	 * Reads a model file
	 */
	public <T extends PlatformXMetaModelBean> T loadModel(final File file, final Class<T> jaxbElementClass) throws JAXBException {
		Unmarshaller u = getJAXBContext(jaxbElementClass).createUnmarshaller();
		// Unmarshalling with a declared type reads the root element whatever its name is, and
		// getValue() unwraps the JAXBElement.
		T model = u.unmarshal(new StreamSource(file), jaxbElementClass).getValue();
		// A file without an id attribute takes its file name as the id: X.xml gives X, and a
		// version file X_2.xml read this way gives X_2.
		if (UtilString.isEmpty(model.getId()) && file.getName().endsWith(FILE_SUFFIX)) {
			model.setId(file.getName().substring(0, file.getName().length() - FILE_SUFFIX.length()));
		}
		return model;
	}

	/**
	 * Writes the model into the repository of the app; the version it replaces is kept as the
	 * next numbered version
	 *
	 * @throws AWSIllegalArgumentException if the model has no id
	 * @throws AWSDataAccessException if the file cannot be written
	 */
	protected <T extends PlatformXMetaModelBean> void saveModel(String appId, T model, Class<T> jaxbElementClass) {
		// The id names both the folder and the file, so a model without one cannot be stored.
		if (UtilString.isEmpty(model.getId())) {
			throw new AWSIllegalArgumentException("id", "EMPT");
		}
		File folder = getModelFolder(appId, model.getId());
		// mkdirs also creates a missing repository folder; this is an error only if the folder
		// still cannot be created.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new AWSDataAccessException("Folder " + folder.getPath() + " cannot be created");
		}
		File file = getModelFile(appId, model.getId());
		// The new text goes to X.xml.tmp first, so a failed marshal leaves the current X.xml as it
		// was.
		File tmp = new File(folder, file.getName() + ".tmp");
		try {
			if (file.isFile()) {
				// Example: if getNowVesion returns 2, the current X.xml is copied to X_3.xml
				// before it is replaced. The copy is made before marshalling, so it stays even if
				// the write then fails.
				int version = XFileVersionUtil.getNowVesion(folder) + 1;
				Files.copy(file.toPath(), new File(folder, model.getId() + "_" + version + FILE_SUFFIX).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Marshaller m = getJAXBContext(jaxbElementClass).createMarshaller();
			m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.marshal(model, tmp);
			// The current file is replaced only after the whole model has been written.
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (JAXBException | IOException e) {
			// Removes a half-written temporary file; the numbered copy of the old version is kept.
			tmp.delete();
			throw new AWSDataAccessException("Model file " + file.getPath() + " cannot be written", e);
		}
	}

	/**
	 * Deletes the folder of the model with all its versions
	 *
	 * @return true if the current file is still there afterwards (it could not be deleted), false
	 *         if it is gone
	 */
	protected boolean remove(String appId, String id) {
		File folder = getModelFolder(appId, id);
		if (folder.exists()) {
			deleteTree(folder);
		}
		// deleteTree reports nothing, so the result is read from the disk afterwards.
		return getModelFile(appId, id).exists();
	}

	/**
	 * Depth first: children are deleted before their folder, because File.delete removes only
	 * empty folders. A failed delete is ignored and the walk goes on.
	 */
	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	/**
	 * All models of the app, by id in the order of their file names; a file that cannot be read
	 * is reported and left out
	 */
	protected <T extends PlatformXMetaModelBean> Map<String, T> loadAllByAppId(AppContext app, Class<T> jaxbElementClass) {
		Map<String, T> models = new LinkedHashMap<String, T>();
		// listFiles gives null when the folder does not exist or cannot be read, so an app without
		// this repository has no models.
		File[] files = getRepositoryFolder(app.getId()).listFiles();
		if (files == null) {
			return models;
		}
		// Sorting by path gives a stable order for the LinkedHashMap, since listFiles returns
		// files in no set order.
		java.util.Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			// Only folders with the _ prefix are models; loose files and resources that
			// AppsResource ignores are passed over.
			if (!f.isDirectory() || !name.startsWith(FILE_PREFIX) || AppsResource.isIgnoreResource(f)) {
				continue;
			}
			String id = name.substring(FILE_PREFIX.length());
			try {
				T model = loadModel(app, id, jaxbElementClass);
				if (model != null) {
					// Keyed by the id of the loaded model, which is the folder name unless the XML
					// holds another id attribute; when two models share an id, the later one is
					// kept.
					models.put(model.getId(), model);
				}
			} catch (RuntimeException e) {
				System.err.println("Model file " + f.getPath() + " cannot be read: " + e);
			}
		}
		return models;
	}
}

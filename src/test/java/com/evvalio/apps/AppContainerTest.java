/*
 * Checks ManifestXML and the controller scan of AppsLoader directly, without a server. Each
 * manifest test writes a fresh temporary manifest holding parameters a and b of group basic and c
 * of group more, edits it through the ManifestXML singleton and checks the result by reading from
 * it or from the file. The scan test copies one compiled controller into a folder whose path holds
 * a plus sign and calls the private static scanControllers through reflection.
 */
package com.evvalio.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import com.evvalio.apps.resource.ManifestXML;
import com.evvalio.apps.resource.deployment.DeploymentDirectory;
import com.evvalio.apps.resource.deployment.DeploymentFunction;
import com.evvalio.apps.resource.deployment.DeploymentSystem;
import com.evvalio.bpms.commons.portal.navigation.NavigationController;
import com.evvalio.bpms.server.apps.AppsLoader;
import com.evvalio.exception.AppContainerException;

/**
 * The manifest rules that the console's deployment and parameter screens rest on: deployment
 * menus nest system, directory, function, and nothing is stored under a parent that is not
 * deployed; a group removes all of its parameters, a name without a group only that parameter;
 * the controllers of a class folder are found whatever its path holds.
 */
public class AppContainerTest {

	private static File manifest() throws Exception {
		// A new temporary file per call keeps the tests independent; deleteOnExit removes it when
		// the JVM stops.
		File f = File.createTempFile("manifest", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<app>\n\t<name>Rules</name>\n\t<version>1.0</version>\n\t<buildNo>1</buildNo>\n\t<properties>"
				+ "<property group=\"basic\" name=\"a\" title=\"A\" type=\"input\">1</property><property group=\"basic\" name=\"b\" title=\"B\" type=\"input\">2</property>"
				+ "<property group=\"more\" name=\"c\" title=\"C\" type=\"input\">3</property></properties>\n</app>\n").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void deploymentMenusNestAndNeedTheirParent() throws Exception {
		File mf = manifest();
		ManifestXML xml = ManifestXML.getInstance();
		DeploymentSystem sys = new DeploymentSystem();
		sys.setId("s1");
		sys.setName("System");
		xml.saveDeploymentSystem(mf, sys, "rules");
		DeploymentDirectory dir = new DeploymentDirectory();
		dir.setId("d1");
		dir.setName("Directory");
		// Menus are saved parent first: the directory names s1 as its system, the function d1 as
		// its directory.
		xml.saveDeploymentDirectory(mf, dir, "s1", "rules", true);
		DeploymentFunction fun = new DeploymentFunction();
		fun.setId("f1");
		fun.setName("Function");
		fun.setUrl("./w?cmd=X");
		xml.saveDeploymentFunction(mf, fun, "d1", "rules", true);
		assertEquals("./w?cmd=X", xml.getDeploymentFunctionById(mf, "f1", "d1").getUrl());
		assertEquals("d1", xml.getDeploymentDirectorys(mf, "s1").get(0).getId());

		DeploymentFunction orphan = new DeploymentFunction();
		orphan.setId("f2");
		try {
			xml.saveDeploymentFunction(mf, orphan, "nodir", "rules", true);
			fail("a function of a directory that is not deployed is stored");
		} catch (AppContainerException e) {
			// The refused save leaves nothing behind: no function f2 can be found afterwards.
			assertTrue(xml.getDeploymentFunctionById(mf, "f2") == null);
		}
	}

	@Test
	public void aGroupRemovesAllItsParametersANameOnlyItself() throws Exception {
		File mf = manifest();
		// Group empty and name a removes only a; group basic with an empty name then removes b,
		// the rest of basic, and keeps c of group more.
		ManifestXML.getInstance().delProperties(mf, "", "a");
		String s = new String(Files.readAllBytes(mf.toPath()), StandardCharsets.UTF_8);
		assertFalse(s, s.contains("name=\"a\""));
		assertTrue(s, s.contains("name=\"b\"") && s.contains("name=\"c\""));
		ManifestXML.getInstance().delProperties(mf, "basic", "");
		s = new String(Files.readAllBytes(mf.toPath()), StandardCharsets.UTF_8);
		assertFalse(s, s.contains("name=\"b\""));
		assertTrue(s, s.contains("name=\"c\""));
	}

	@Test
	public void controllersAreFoundInAFolderWithAPlusInItsPath() throws Exception {
		// URL form decoding reads a plus sign as a space, so this folder name checks that the scan
		// keeps the path as it is.
		File root = new File("target/app+classes").getAbsoluteFile();
		File controller = new File(root, NavigationController.class.getName().replace('.', '/') + ".class");
		controller.getParentFile().mkdirs();
		try (InputStream in = NavigationController.class.getResourceAsStream("NavigationController.class")) {
			Files.copy(in, controller.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		Method scan = AppsLoader.class.getDeclaredMethod("scanControllers", ClassLoader.class);
		scan.setAccessible(true);
		// A null parent leaves the loader only the bootstrap classes and the copied folder, so a
		// controller found must come from that folder.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { root.toURI().toURL() }, null)) {
			assertTrue(((Map<?, ?>) scan.invoke(null, loader)).containsKey(NavigationController.class.getName()));
		}
	}
}

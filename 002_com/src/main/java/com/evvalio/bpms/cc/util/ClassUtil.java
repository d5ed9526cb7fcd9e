/*
 * Finds concrete classes that implement or extend a given type among the classes reachable from an
 * application's class loader and returns their dotted names. Without parents, only jars of the
 * app's own URLClassLoader are scanned. With parents, getClasspath walks the loader chain, trivDir
 * scans class directories whose path contains the id of the app or an ancestor, and jar files are
 * read entry by entry. A candidate is kept only if isDoFind and implementsOrExtends both accept
 * it; no context or a platform id gives an empty list.
 */
package com.evvalio.bpms.cc.util;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.ClassReflect;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import jodd.io.FileUtil;

public class ClassUtil {

	
	  /**
     * 创建类的实例
     * 
     * @param cls
     *            类全名
     * @param appId
     *            应用id
     * @return 返回类实例
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static Object getInstance(String cls, String appId) throws ClassNotFoundException, NoSuchMethodException,
            SecurityException, IllegalArgumentException, InvocationTargetException, InstantiationException,
            IllegalAccessException {
        return ClassReflect.getInstance(cls, null, null, appId);
    }
    
    /**
     * With a root of 6 path names and a class file of 12, subpath(6, 12) is
     * com/evvalio/apps/addons/ldapsync/AddonsLdapSyncController.class. This becomes the dotted
     * class name.
     */
    public static void main(String[] arg) throws Exception{
    	
    	 File rootDir = new File("/opt/aws-dev/6.2git/apps/com.evvalio.apps.addons.ldapsync/bin");
    	 File classFile = new File("/opt/aws-dev/6.2git/apps/com.evvalio.apps.addons.ldapsync/bin/com/evvalio/apps/addons/ldapsync/AddonsLdapSyncController.class");
    	 
    	 System.out.println(Paths.get(rootDir.toURI()).getNameCount());
    	 System.out.println(Paths.get(classFile.toURI()).getNameCount());
    	 
    	 System.out.println(Paths.get(classFile.toURI()).subpath(6, 12));
    	 
    	 // Same as the subpath above, but with the start index taken from the root's name count
    	 // instead of a fixed 6, so any root depth works.
    	 String className = Paths.get(classFile.toURI()).subpath(Paths.get(rootDir.toURI()).getNameCount(), Paths.get(classFile.toURI()).getNameCount()).toString();

    	 className = className.substring(0,className.indexOf(".class")).replaceAll("/",".");
    	 System.out.println(className);
    	
    	
    }

    /**
     * 查询指定类接口子类
     * 
     * @param cls
     *            指定的接口类型
     * @param appId
     *            应用id
     * @param isIncludeParent
     *            是否包含父应用
     * @throws IOException
     */
    public static List lookForImpl(Class cls, String appId, boolean isIncludeParent) throws IOException {
    	
        // If getAppContext returns null, the overload below returns an empty list.
        AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
        return lookForImpl(cls, appContext, isIncludeParent);
    }
    
    // 不在 tmp 与 patch 目录下的 jar 返回 true
    private static boolean isFilter(File jar){
    	// Both prefixes come from the working directory at call time: with /w as working
    	// directory, a jar at /w/tmp/x.jar contains /w/tmp and gives false. Matching is by
    	// substring anywhere in the jar's absolute path.
    	boolean isFind = false;
		String separator = System.getProperty("file.separator");
		String filePath = new File("").getAbsolutePath();
		String filePathapp = new StringBuilder(filePath).append(separator).append("tmp").toString();
		String filePathPatch =new StringBuilder(filePath).append(separator).append("patch").toString();
		String p = jar.getAbsolutePath();
		if(p.indexOf(filePathapp)<=-1 && p.indexOf(filePathPatch)<=-1){
    		isFind = true;
    	}
		return isFind;
    }
    
    public static List<String> getCurrentAndParentName(AppContext appContext){
    	List<String> appName = new ArrayList<String>();
    	return getCurrentAndParentName(appContext, appName);
    }
    
    public  static List<String> getCurrentAndParentName(AppContext appContext,List<String> appName){
    	// Recursion stops at a null context or one of the three platform ids, which are never
    	// added; app B whose parent A has parent _bpm.platform gives [B, A]. The given list is
    	// mutated and returned.
    	if(appContext==null || appContext.getId().equals("_bpm.platform") || appContext.getId().equals("_bpm.portal") || appContext.getId().equals("_bpm.coe")){
    		return appName;
    	}else{
    		appName.add(appContext.getId());
    		return getCurrentAndParentName(appContext.getParentContext(), appName);
    	}
    }
    
    /**
     * 查询指定类接口子类
     * 
     * @param cls
     *            指定的接口类型
     * @param appContext
     *            应用上下文
     * @param isIncludeParent
     *            是否包含父应用
     * @throws IOException
     */
    public static List lookForImpl(Class cls, AppContext appContext, boolean isIncludeParent) throws IOException {
    	// Without parents, only the jars of the app's own loader are searched; class directories
    	// are not scanned.
    	if(!isIncludeParent){
    		return lookForImplCurrent(cls, appContext);
    	}
    	 List localFactories = new ArrayList();
         if (appContext == null || appContext.getId().equals("_bpm.platform") || appContext.getId().equals("_bpm.portal")
                 || appContext.getId().equals("_bpm.coe")) {
             return localFactories;
         }
         List<String> appNameList = getCurrentAndParentName(appContext);
         
         ClassLoader cl = appContext.getBindClassLoader();
         
         
         for (File f : getClasspath(cl)) {
        	 if(!f.isFile()){
        		 String p = f.getAbsolutePath();
        		 boolean isFind = false;
      			for(String name : appNameList){
      				// A plain substring test: a directory matches if an app id appears anywhere in
      				// its absolute path, not only as a whole segment.
      				if(p.indexOf(name)>-1){
      					isFind = true;
      					break;
      				}
      			}
      			if(isFind){
      				trivDir(cls, localFactories, f,f, appContext);
      			}
        	 }else{
        		 // A jar that cannot be opened is reported on standard error and skipped; jars are
        		 // not checked against the app ids.
        		 JarFile jarFile = null;
                  try {
                      jarFile = new JarFile(f);
                  } catch (Exception e) {
                      System.err.println(e);
                  }
                  if (jarFile != null) {
                      Enumeration iter = jarFile.entries();
                      while (iter.hasMoreElements()) {
                          ZipEntry entry = (ZipEntry) iter.nextElement();
                          if (entry.getName().endsWith(".class")) {
                              String s = entry.getName().substring(0, entry.getName().indexOf(".class")).replace('/', '.');
                              // Skips names already found in an earlier directory or jar, so each
                              // class name appears at most once in this list.
                              if (localFactories.contains(s)) {
                                  continue;
                              }
                              try {
                                  // Loaded through the app's bound loader with initialize false,
                                  // so static initializers do not run while scanning; any
                                  // Throwable, such as a linkage error, drops the class silently.
                                  Class clazz = Class.forName(s, false,cl);
                                  if (isDoFind(clazz, cls) && implementsOrExtends(clazz, cls)) {
                                      localFactories.add(s);
                                  }
                              } catch (Throwable e) {
                              }
                          }
                      }
                      try {
                          jarFile.close();
                      } catch (IOException e) {
                      }
                  }
        	 }
         }
         
         return localFactories;
    	
    }
    
    
    /**
     * Accepts only classes that are neither interfaces nor abstract, so the searched type itself
     * is dropped when it is an interface or abstract.
     */
    private static boolean isDoFind(Class clazz,Class cls){
   	 if (!clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())) {
   		 return true;
   	 }else{
   		 return false;
   	 }
   }
    
    private static void trivDir(Class cls,List localFactories,File root,File cur,AppContext appContext){
    	File[] ff = cur.listFiles();
		 if(ff!=null){
			 for(File f : ff){
				 if(f.isDirectory()){
					 trivDir(cls,localFactories,root,f,appContext);
				 }else{
					 if(f.getName().toLowerCase().endsWith(".class")){
						 // Strips the root's names from the file path: root /a/bin (2 names) and
						 // file /a/bin/x/Y.class (4 names) give subpath(2, 4) = x/Y.class, which
						 // becomes x.Y.
						 String relativePath = Paths.get(f.toURI()).subpath(Paths.get(root.toURI()).getNameCount(), Paths.get(f.toURI()).getNameCount()).toString();
						 String className = relativePath.substring(0, relativePath.indexOf(".class")).replace('/', '.');
						 if (localFactories.contains(className)) {
	                          continue;
	                     }
						 try {
	                          // Loaded through ClassReflect by app id rather than the bound loader
	                          // used for jars; load failures are swallowed as in the jar branch.
	                          Class clazz = ClassReflect.forName(className,appContext.getId());
	                          if (isDoFind(clazz, cls) && implementsOrExtends(clazz, cls)) {
	                              localFactories.add(className);
	                          }
	                      } catch (Throwable e) {
	                      }
					 }
				 }
			 }
		 }
    }
    
    private static File[] getClasspath(ClassLoader classLoader) {
		 // A TreeSet removes files reached through several loaders and orders them by path, which
		 // sets the order of the results.
		 Set<File> classpaths = new TreeSet<File>();
		 // Walks from the given loader up through every parent; only URLClassLoader levels
		 // contribute entries.
		 while (classLoader != null) {
			 if (classLoader instanceof URLClassLoader) {
				 for (URL u : ((URLClassLoader) classLoader).getURLs()) {
					 File f = FileUtil.toFile(u);
					 if ((f != null) && (f.exists())) {
						 try {
							 // The canonical form lets the set merge one location reached by
							 // different spellings or links; an IOException here drops the entry.
							 f = f.getCanonicalFile();
							 if ((!f.isFile()) || (f.getName().toLowerCase().endsWith(".jar"))) {
								// Directories always pass; jar files pass only when isFilter is
								// false, that is when the jar lies under the working directory's
								// tmp or patch folder.
								if((!f.isFile()) || (!isFilter(f))){
									classpaths.add(f);
								}
							 }
						 } catch (IOException ioe) {
						 }
					 }
				 }
			 }
			 classLoader = classLoader.getParent();
		 }
		 return classpaths.toArray(new File[0]);
	 }
    

    /**
     * Scans only the URLs of the app's own loader, not its parents, opening each as a jar; a URL
     * that is not a readable jar throws, its trace is printed and it is skipped.
     */
    private static List lookForImplCurrent(Class cls, AppContext appContext) throws IOException {
        List localFactories = new ArrayList();
        if (appContext == null || appContext.getId().equals("_bpm.platform") || appContext.getId().equals("_bpm.portal")
                || appContext.getId().equals("_bpm.coe")) {
            return localFactories;
        }
        ClassLoader cl = appContext.getBindClassLoader();
        if (cl instanceof URLClassLoader) {
            URL[] urls = ((URLClassLoader) cl).getURLs();
            if (urls != null) {
                for (int i = 0; i < urls.length; i++) {
                    JarFile jarFile = null;
                    try {
                        jarFile = new JarFile(new File(urls[i].toURI()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (jarFile != null) {
                        Enumeration iter = jarFile.entries();
                        while (iter.hasMoreElements()) {
                            ZipEntry entry = (ZipEntry) iter.nextElement();
                            if (entry.getName().endsWith(".class")) {
                                // No duplicate check is made here, so a class present in two jars
                                // is listed twice.
                                String s = entry.getName().substring(0, entry.getName().indexOf(".class")).replace('/', '.');
                                try {
                                    Class clazz = ClassReflect.forName(s,appContext.getId());
                                    if (isDoFind(clazz, cls) && implementsOrExtends(clazz, cls)) {
                                        localFactories.add(s);
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        }
                        try {
                            jarFile.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return localFactories;
    }
    
    

    /**
     * 继承和实现接口判断
     * 
     * @param clazz
     * @param testInterface
     */
    public static boolean implementsOrExtends(Class clazz, Class testInterface) {
        Class[] implementedInterfaces;
        implementedInterfaces = clazz.getInterfaces();
        if (clazz.equals(testInterface)) {
            return true;
        }

        for (int i = 0; i < implementedInterfaces.length; i++) {
            if (implementsOrExtends(implementedInterfaces[i], testInterface)) {
                return true;
            }
        }
        Class superClass = clazz.getSuperclass();
        if (superClass != null) {
            if (implementsOrExtends(superClass, testInterface)) {
                return true;
            }
        }
        return false;
    }
}

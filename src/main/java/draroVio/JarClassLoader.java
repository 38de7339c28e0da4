/*
 * Loads classes from a jar whose location comes from a settings file. The constructor reads the
 * last FileStorePath= entry, opens temp/oo under the parent of that directory, and records every
 * .class entry as a dotted class name. It then loads each name at once. loadClass defines recorded
 * names from the jar's bytes and sends all others to the parent loader. loaded ends true only when
 * the jar opened and every class loaded; a missing entry, an I/O error or any load failure clears
 * the names and drops the jar.
 */
package draroVio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class JarClassLoader extends ClassLoader {
	private HashSet<String> classNames = new HashSet<String>();
	boolean loaded = false;
	private JarFile jarFile = null;

	public JarClassLoader(String path) {
		try {
			this.jarFile = openJar(path);
		} catch (IOException e) {
			this.classNames.clear();
			this.loaded = false;
			this.jarFile = null;
			return;
		}

		//
		// If we opened a jar package then load the jar class names.
		//
		if (this.jarFile != null) {
			Enumeration en = this.jarFile.entries();

			while (en.hasMoreElements()) {
				JarEntry je = (JarEntry) en.nextElement();
				String classFName = je.getName();

				if (je.getName().endsWith(".class")) {
					// Drops the 6-character ".class" suffix and turns path separators into dots,
					// so "com/x/Foo.class" becomes "com.x.Foo".
					String className = classFName.substring(0,
							classFName.length() - 6);
					className = className.replace( "/", ".");
					this.classNames.add(className);
				}
			}
		}

		//
		// Force the load of these classes; any failure resets the loader.
		//
		Iterator<String> classNameIter = this.classNames.iterator();

		while (classNameIter.hasNext()) {
			String className = classNameIter.next();

			try {
				// A class already defined while another was loading comes back from
				// findLoadedClass, so the unordered set order does not matter.
				this.loadClass(className);
			} catch (ClassNotFoundException e) {
				this.classNames.clear();
				this.loaded = false;
				this.jarFile = null;
				return;
			}
		}

		this.loaded = this.jarFile != null;
	
	}
	
	
	private static JarFile openJar(String path) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(new File(path)));
		String line = null;
		String fileStoreDir = null;
		
		while ((line = reader.readLine()) != null)
		{
			if (line.startsWith("FileStorePath="))
			{
				// 14 is the length of "FileStorePath="; later matches overwrite earlier ones, so
				// the last entry wins.
				fileStoreDir = line.substring(14).trim();
			}
		}
		
		reader.close();

		if (fileStoreDir != null) {
			// With FileStorePath=/data/store the parent is /data and the jar opened is
			// /data/temp/oo.
			File dd = new File(fileStoreDir).getAbsoluteFile().getParentFile();

			fileStoreDir = dd.getAbsolutePath();

			return new JarFile(fileStoreDir + "/temp/oo");
		}

		return null;
	}

	private Class<?> defineJarClass(String name) throws ClassNotFoundException {
		JarEntry jarEntry = this.jarFile.getJarEntry(name.replace(".", "/") + ".class");

		if (jarEntry == null) {
			throw new ClassNotFoundException(name);
		}

		try {
			InputStream stream = this.jarFile.getInputStream(jarEntry);
			// The array takes the entry's declared size; reading stops once it is full, because a
			// zero-length read returns 0. An unknown size (-1) fails here and ends as
			// ClassNotFoundException.
			byte[] classBytes = new byte[(int) jarEntry.getSize()];
			int pos = 0;
			int len = 0;

			while ((len = stream.read(classBytes, pos, classBytes.length - pos)) > 0) {
				pos += len;
			}
		 
			stream.close();
	 
			return defineClass(name, classBytes, 0, classBytes.length);
		} catch (IOException exc) {
			throw new ClassNotFoundException(name, exc);
		} catch (Throwable exc) {
			// Linkage and other errors from defineClass are also turned into
			// ClassNotFoundException, which the constructor treats as a reset.
			throw new ClassNotFoundException(name, exc);
		}
	}

	public final Class<?> loadClass(String name, boolean resolve)
		 throws ClassNotFoundException
	{
		// Checking loaded classes first means each jar class is defined at most once by this
		// loader.
		Class c = this.findLoadedClass(name);

		if (c == null) {
			if (this.classNames.contains(name))
			{
				c = this.defineJarClass(name);
			}
			else
			{
				// Names not found in the jar go to the parent, which throws if it cannot find them
				// either.
				c = this.getParent().loadClass(name);
			}
		 }

		 if (c == null) {
			 throw new ClassNotFoundException(name);
		 }

		 if (resolve) {
			 this.resolveClass(c);
		 }

		return c;
	}
}

/*
 * Opens a zip or jar and passes each entry whose name matches an extension to a callback. On top
 * of that, each .class entry is parsed into a ClassFile, and the parsed classes or their native
 * methods are gathered into lists. walkResources owns the ZipFile and closes it after the walk, so
 * callbacks must use zip and entry only during their own call. Checked exceptions in the
 * class-file callback are rethrown unchecked, and the collect methods wrap every failure in
 * RuntimeException.
 */
package bralaria.utils;

import bralaria.NativeMethodInfo;
import bralaria.javaClass.ClassFile;
import bralaria.javaClass.Method;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
	public static interface ZipResourceCallback {
		void zipResourceCallback(ZipFile zip, ZipEntry entry);
	}

	public static void walkResources(String file, String ext,
			ZipResourceCallback callback) throws Exception {
		ZipFile zip = new ZipFile(file);

		try {
			Enumeration<? extends ZipEntry> e = zip.entries();

			while (e.hasMoreElements()) {
				ZipEntry en = e.nextElement();

				// A null ext matches every entry. Otherwise the lower-cased name is tested for the
				// suffix, so ext must be lower case: ".class" matches Foo.CLASS, but ".CLASS"
				// matches nothing.
				if (ext == null
						|| en.getName().toLowerCase().endsWith(ext)) {
					callback.zipResourceCallback(zip, en);
				}
			}
		} finally {
			zip.close();
		}
	}
	
	public static interface ClassfileCallback {
		void classfileCallback(ClassFile cls);
	}
	
	public static void walkClassFiles(String file, final ClassfileCallback callback) throws Exception {
		walkResources(file, ".class", new ZipResourceCallback() {
			public void zipResourceCallback(ZipFile zip, ZipEntry entry) {
				InputStream in = null;
				DataInputStream din = null;
				
				try {
					in = zip.getInputStream(entry);
					
					din = new DataInputStream(in);
					
					ClassFile cls = new ClassFile(din);
					
					// The stream is closed only after the ClassFile constructor returns, and the
					// callback then receives the parsed object.
					in.close();
					
					callback.classfileCallback(cls);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
	
	public static List<ClassFile> collectClassfiles(String file) {
		try {
			final List<ClassFile> classfileList = new ArrayList<ClassFile>();
			
			walkClassFiles(file, new ClassfileCallback() {
				public void classfileCallback(ClassFile cls) {
					classfileList.add(cls);
				}
			});
			
			return classfileList;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static List<NativeMethodInfo> collectNativeMethods(String file) {
		try {
			final List<NativeMethodInfo> nativeMethodList = new ArrayList<NativeMethodInfo>();
			
			walkClassFiles(file, new ClassfileCallback() {
				public void classfileCallback(ClassFile cls) {
					for (Method m : cls.getMethods().getNativeMethods()) {
						nativeMethodList.add(new NativeMethodInfo(cls, m));
					}
				}
			});
			
			return nativeMethodList;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Results follow the order of files, then the entry order within each archive; one failing
	 * file aborts the whole call.
	 */
	public static List<NativeMethodInfo> collectNativeMethods(String[] files) {
		List<NativeMethodInfo> nativeMethodList = new ArrayList<NativeMethodInfo>();
		
		for (String file : files) {
			nativeMethodList.addAll(collectNativeMethods(file));
		}

		return nativeMethodList;
	}
}

/*
 * Unpacks zip archives to disk, either from a stream or from a file path. Both methods skip
 * entries whose names contain ../ or whose canonical path falls outside the target folder, create
 * folders for directory entries, and write file entries through createEntryFile, which builds
 * their parent folders. They return true only when every entry was processed without an exception,
 * and files written before a failure stay on disk.
 */
package com.pelronor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipExtractor implements Extractor {
	
	@Override
	public boolean extract(InputStream in,String path) {
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
		ZipEntry ze;
		File dir = new File(path);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		// A widget subfolder is created up front whether or not the archive contains one.
		File widgetDir = new File(path + "/widget");
		if(!widgetDir.exists()) {
			widgetDir.mkdirs();
		}
		boolean success = false;
		try {
			while((ze = zin.getNextEntry()) != null) {
				String entryName = ze.getName();
				if(entryName.contains("../")) {  //保护
					continue;	
				}
				File entry = new File(path, entryName);
				// The canonical check also catches escapes the ../ test misses, such as a path
				// that leaves the folder through a symbolic link already inside it.
				if(!isWithin(dir, entry)) {
					continue;
				}
				if(ze.isDirectory()) {
					entry.mkdirs();
					continue;
				}
				byte [] buffer = new byte[4096];
				int count;
				OutputStream os = new BufferedOutputStream(new FileOutputStream(createEntryFile(path,entryName)));
				while((count = zin.read(buffer)) != -1) {
					os.write(buffer, 0, count);
				}
				os.close();
			}
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				zin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}


	@Override
	public boolean extractZip(String source, String dest, String entry) {
		InputStream is = null;
		File dstDir = new File(dest);
		if (!dstDir.exists()) {
			dstDir.mkdirs();
		}
		// The default entry folder is created under dest before unpacking, even when the archive
		// holds nothing for it.
		File pluginDir = new File(dest + File.separator + entry);
		if (!pluginDir.exists()) {
			pluginDir.mkdirs();
		}
		boolean success = false;
		ZipFile zipFile = null;
		try {
			String entryName;
			zipFile = new ZipFile(source);
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			while (e.hasMoreElements()) {
				ZipEntry ze = e.nextElement();
				entryName = ze.getName();
				if(entryName.contains("../")) {   //保护
					continue;
				}
				File entryFile = new File(dest, entryName);
				if (!isWithin(dstDir, entryFile)) {
					continue;
				}
				is = zipFile.getInputStream(ze);
				if (ze.isDirectory()) {
					entryFile.mkdirs();
					continue;
				}
				byte[] buffer = new byte[1024 * 8];
				int count;
				OutputStream os = new BufferedOutputStream(new FileOutputStream(createEntryFile(dest,entryName)));
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
				}
				os.close();
            }
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				// Closing the archive also closes each entry's stream.
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * Compares canonical paths, with a separator added to the base so that a sibling sharing its
	 * prefix fails: for base /a/w, /a/w/x passes but /a/wx does not.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Splits the entry name on / and creates every folder except the last segment; e.g.
	 * img/icons/a.png under path makes path/img/icons and returns path/img/icons/a.png, leaving
	 * the caller's stream to create the file itself.
	 */
	public static File createEntryFile(String path,String fileName) {
		String [] filePath = fileName.split("/");
		File dir = new File(path);
		File file;
		if(filePath.length > 1) {
			for(int i = 0;i < filePath.length - 1;i++) {
				dir = new File(dir,filePath[i]);
			}
			if(!dir.exists()) {
				dir.mkdirs();
			}
			file = new File(dir,filePath[filePath.length - 1]);
		} else {
			file = new File(dir,fileName);
		}
		return file;
	}
}

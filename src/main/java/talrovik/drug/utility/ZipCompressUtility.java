/*
 * Extracts every entry of a zip archive into a destination folder, creating folders as needed. It
 * refuses any entry whose path would land outside that folder.
 */
package talrovik.drug.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压工具类：把压缩包中的每个文件解压到目标目录
 */
public class ZipCompressUtility {

	public static void UnZipFile(String zipFile, String destDir) throws IOException {
		upZipFile(new File(zipFile), destDir);
	}

	public static void upZipFile(File zipFile, String destDir) throws IOException {
		File desDir = new File(destDir);
		desDir.mkdirs();
		// The trailing separator makes the prefix check exact: with destination /data/out, a path
		// under /data/out2 does not match.
		String base = desDir.getCanonicalPath() + File.separator;
		ZipFile zf = new ZipFile(zipFile);
		try {
			byte[] buf = new byte[8192];
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Canonical paths resolve "..", so an entry named ../x resolves above the folder
				// and is rejected. Entries extracted before it stay on disk.
				File fl = new File(desDir, entry.getName());
				// 同UpgradeApk：不允许解压到目标目录之外
				if (!fl.getCanonicalPath().startsWith(base)) {
					throw new IOException("Zip entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					fl.mkdirs();
					continue;
				}
				// Parent folders are created because an archive may list a file without a separate
				// entry for its folder.
				fl.getParentFile().mkdirs();
				InputStream is = zf.getInputStream(entry);
				OutputStream os = new FileOutputStream(fl);
				try {
					int len;
					while ((len = is.read(buf)) > 0) {
						os.write(buf, 0, len);
					}
				} finally {
					is.close();
					os.close();
				}
			}
		} finally {
			zf.close();
		}
	}
}

/*
 * Small file helpers: overwrite a UTF-8 text file, delete a path if it exists, and append a byte
 * range for chunked downloads.
 */
package talrovik.drug.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件读写工具类
 */
public class FileUtility {

	/**
	 * 功能：建立目录并写入(覆盖)文本文件，UTF-8编码
	 * 失败时抛出RuntimeException(信息为原因)，由调用方的catch处理
	 */
	public static void WriteFile(String dir, String fileName, String content) {
		try {
			new File(dir).mkdirs();
			// A new stream truncates an existing file, so the old content is fully replaced.
			FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
			try {
				fos.write(content.getBytes("UTF-8"));
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * 功能：删除文件，文件不存在时什么也不做
	 */
	public static void Delete(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 功能：把一段数据追加到文件末尾(分块下载)
	 */
	public static void writeFile(File file, byte[] data, int off, int len) throws IOException {
		// Append mode: each call adds len bytes, starting at off, to the end of the file, so
		// chunks must be written in order.
		FileOutputStream fos = new FileOutputStream(file, true);
		try {
			fos.write(data, off, len);
		} finally {
			fos.close();
		}
	}
}

/*
 * Builds the app's folder and file paths on external storage from one lazily created instance.
 * Every path starts from getSdCardPath, which yields an empty string when storage is not mounted,
 * so each derived path then starts with the bare separator. The database, import and export
 * folders sit under the client folder, and the database file path appends the database name to the
 * database folder.
 */
package talrovik.drug.utility;

import android.os.Environment;

import java.io.File;

import talrovik.drug.constants.SysConstants;

/**
 * 系统文件夹设定
 */
public class SysDirs {
	private static SysDirs sysDir = null;

	private SysDirs() {
	}
	
	public static SysDirs getInstance() {
		// Created on the first call; later calls get the same object.
		if(sysDir == null) {
			sysDir = new SysDirs();
		}
		return sysDir;
	}
	
	/**
	 * 判断当前手机是否有扩展卡（SD卡），并具备读写权限
	 */
	public boolean isSdCardAvailable() {
		String storageState = Environment.getExternalStorageState();
		// Only the fully mounted state counts, so storage mounted read-only returns false.
		if (storageState.equals(Environment.MEDIA_MOUNTED)) return true;
		return false;
	}
	
	/**
	 * 获取SD卡路径，如果不存在则返回空字符串
	 */
	public String getSdCardPath() {
		if (isSdCardAvailable())
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		else
			return "";
	}
	
	/**
	 * 得到客户端目录
	 */
	public String getClientDir() {
		return String.format("%s%s%s", getSdCardPath(), File.separator, SysConstants.ClientDirName);
	}
	
	/**
	 * 得到数据库文件目录
	 */
	public String getDatabaseDir() {
		return String.format("%s%s%s%s%s", getSdCardPath(), File.separator, SysConstants.ClientDirName, File.separator, SysConstants.dBDirName);
	}
	
	/**
	 * 返回导入目录
	 */
	public String getImportDir() {
		return String.format("%s%s%s%s%s", getSdCardPath(), File.separator, SysConstants.ClientDirName, File.separator, SysConstants.importDirName);
	}
	
	/**
	 * 返回导出目录
	 */
	public String getExportDir() {
		return String.format("%s%s%s%s%s", getSdCardPath(), File.separator, SysConstants.ClientDirName, File.separator, SysConstants.exportDirName);
	}
	
	/**
	 * 返回导出目录(Usb)
	 */
	public String getExportDirUsb() {
		// Yields just the storage root plus a trailing separator, e.g. "<root>/", and only "/"
		// when storage is missing.
		return String.format("%s%s", getSdCardPath(), File.separator);
	}
	
	/**
	 * 取得数据库的完整名称，格式为：路径+文件名称
	 * @return eg:&lt;SD卡路径&gt;/drug/database/drugsafely.db
	 */
	public String getDatabaseFilePath() {
		return String.format("%s%s%s", getDatabaseDir(), File.separator, SysConstants.dbName);
	}
}

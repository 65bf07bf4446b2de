/*
 * Appends one timestamped line per call, in the form "time tag: msg", to syslog.txt, creating the
 * folder when needed.
 */
package talrovik.drug.utility;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 系统日志：追加写到客户端目录下的syslog.txt，本身不抛出异常
 */
public class SysLog {

	/**
	 * Synchronized, so lines from different threads are never interleaved in the file.
	 */
	public static synchronized void writeSysLog(String tag, String msg) {
		try {
			File dir = new File(SysDirs.getInstance().getClientDir());
			dir.mkdirs();
			FileWriter fw = new FileWriter(new File(dir, "syslog.txt"), true);
			fw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + tag + ": " + msg + "\n");
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Reads, writes and checks game files by appending the given name directly to
 * NativeUtil.getFilePath(), with no separator added between them. Failures are logged through
 * NativeUtil.XLOG and become a null result or a skipped write, never an exception to the caller.
 */
package cn.quarovo.android;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 游戏文件的读写，文件名都在NativeUtil.getFilePath()的目录下
 */
public class FileUtils {

	private static File file(String name) {
		return new File(NativeUtil.getFilePath() + name);
	}

	/** 读取整个文件，文件不存在时返回null */
	public static byte[] read(String name) {
		File f = file(name);
		if (!f.isFile()) return null;
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			try {
				// The whole file goes into one array sized from its length, and readFully throws
				// if fewer bytes arrive, which ends up as the logged null result.
				byte[] data = new byte[(int) f.length()];
				in.readFully(data);
				return data;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			NativeUtil.XLOG("FileUtils", "read " + name + ": " + e.getMessage());
			return null;
		}
	}

	/** 写入整个文件（"ww"与""都是覆盖写），缺少的目录会先建立 */
	public static void write(String name, byte[] data, String mode) {
		File f = file(name);
		// Creates missing parent directories so a name like save/level.dat works on first write;
		// the mkdirs result is ignored and any real failure shows up when the stream opens.
		f.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			NativeUtil.XLOG("FileUtils", "write " + name + ": " + e.getMessage());
		}
	}

	public static boolean fileExists(String name) {
		return file(name).exists();
	}
}

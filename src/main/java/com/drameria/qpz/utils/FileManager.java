/*
 * Manages the app's folder tree on external storage under a QPZ root, with cache and avator
 * subfolders. The single enum constant is the shared instance. initFileSystem creates the folders,
 * and the storage checks re-read the mount state on every call. Other helpers delete single files,
 * delete whole trees recursively, copy streams to files, and read or write a text info file inside
 * per-item cache folders. clearCacheDir prunes empty top-level cache folders and second-level
 * folders older than a week.
 */
package com.drameria.qpz.utils;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

/**
 * 文件管理
 */
public enum FileManager {
	/**
	 * The lone enum constant is the instance that getInstance returns, so every caller shares the
	 * same flags.
	 */
	sharedInstance;

	private static final String TAG = "FileManager";
	private Context context;
	public static final String INFOFILE = "info.temp";

	/**
	 * Both flags are rewritten by _checkSD right before each public read, so their false defaults
	 * are never returned as they stand.
	 */
	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWriteable = false;
	// SD卡根目录
	public static final String ROOTPATH = Environment
			.getExternalStorageDirectory() + File.separator + "QPZ";
	// 缓存目录地址
	public static final String CACHEPATH = ROOTPATH + File.separator + "cache";
	// 头像目录地址
	public static final String AVATORPATH = ROOTPATH + File.separator + "avator";

	public static FileManager getInstance() {
		return sharedInstance;
	}

	public static final String getRootPath() {
		return ROOTPATH;
	}

	/**
	 * 初始化文件系统
	 * 
	 * @return 外部存储可写且目录创建成功时返回 true
	 */
	public boolean initFileSystem(Context context) {
		this.context = context;
		// mkdirs also creates missing parents, so the QPZ root itself is made while handling the
		// first path.
		String[] filePath = { CACHEPATH, AVATORPATH };

		boolean result = false;
		if (isExternalStorageWriteable()) {

			for (int i = 0; i < filePath.length; i++) {
				File file = new File(filePath[i]);
				file.mkdirs();
				// mkdirs returns false when the folder already exists, so success is judged by
				// exists() instead, and any folder that cannot be made fails the whole call.
				if (!file.exists()) {
					return false;
				}
				// A .nomedia marker is made in each folder; a failed create is only logged and
				// does not turn the result false.
				File nomedia = new File(filePath[i] + File.separator + ".nomedia");
				if(!nomedia.exists()){
					try {
						nomedia.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			// The marker just made in the avator folder is removed again, so only the cache folder
			// keeps one and the media scanner still indexes the avator files.
			File deleteNomedia = new File(AVATORPATH + File.separator + ".nomedia");
			deleteNomedia.delete();
			result = true;
		}

		return result;
	}

	/**
	 * Maps the storage state to the two flags: mounted means readable and writable, mounted
	 * read-only means readable only, and any other state means neither.
	 */
	private void _checkSD() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = false;
		}
	}

	public boolean isExternalStorageAvailable() {
		_checkSD();
		return mExternalStorageAvailable;
	}

	public boolean isExternalStorageWriteable() {
		_checkSD();
		return mExternalStorageWriteable;
	}

	/**
	 * 在缓存目录下创建子目录 ** 创建成功才返回 true ** <br/>
	 * <b>用法</b> <li>createDirInCache("icon");</li> <li>创建叶子目录，<strong>
	 * 假如其中一层目录不存在则也要创建其目录</strong><br/>
	 * createDirInCache("icon/folder/child");</li> <br/>
	 * 
	 * @param path
	 *            子目录的相对路径，不能以路径分隔符开头
	 * @return 是否创建成功
	 */
	public boolean createDirInCache(String path) {
		// An empty path makes substring throw StringIndexOutOfBoundsException; a leading separator
		// is rejected so the result stays under cache.
		if (path.substring(0, 1).equals(File.separator)) {
			throw new IllegalArgumentException("路径错误");
		} else {
			// Rebuilds the same path as CACHEPATH; for example "icon/folder" becomes
			// <root>/cache/icon/folder, with both levels created if missing.
			String cachePath = getRootPath() + File.separator + "cache";
			cachePath += File.separator + path;

			File file = new File(cachePath);
			file.mkdirs();
			return file.exists();
		}
	}

	/**
	 * 在下载目录下创建子目录 ** 创建成功才返回 true ** <br/>
	 * <b>用法</b> <li>createDirInDownload("icon");</li> <li>创建叶子目录，<strong>
	 * 假如其中一层目录不存在则也要创建其目录</strong><br/>
	 * createDirInDownload("icon/folder/child");</li> <br/>
	 * 
	 * @param path
	 *            子目录的相对路径，不能以路径分隔符开头
	 * @return 是否创建成功
	 */
	public boolean createDirInDownload(String path) {
		if (path.substring(0, 1).equals(File.separator)) {
			throw new IllegalArgumentException("路径错误");
		} else {
			// initFileSystem does not make the download folder, so mkdirs here creates it together
			// with the leaf.
			String downloadPath = getRootPath() + File.separator + "download";
			downloadPath += File.separator + path;

			File file = new File(downloadPath);
			file.mkdirs();
			return file.exists();
		}
	}

	public boolean deleteChapterFile(String chapterid) {
		// Chapter files are named <chapterid>.my and kept in the avator folder; chapterFileExist
		// checks the same path.
		String path = AVATORPATH + File.separator + chapterid + ".my";
		return deleteFile(path);
	}

	public boolean chapterFileExist(String chapterid) {
		String path = AVATORPATH + File.separator + chapterid + ".my";
		File file = new File(path);
		return file.exists();
	}

	/**
	 * 删除文件
	 * 
	 * @param path
	 * @return
	 */
	public boolean deleteFile(String path) {
		// A missing path counts as deleted and returns true; an existing directory is refused with
		// false rather than removed.
		boolean successFlag = true;

		File file = new File(path);

		if (file.exists()) {
			if (file.isFile()) {
				successFlag = file.delete();
			} else {
				successFlag = false;
			}
		}
		return successFlag;
	}

	/**
	 * 删除目录
	 * 
	 * @param path
	 * @return
	 */
	public boolean deleteDir(String path) {
		// Works depth-first: files go through deleteFile, subfolders through recursion, then the
		// emptied folder itself is deleted. The first failure stops the loop and leaves the
		// remaining entries and the folder in place. A missing path returns true.
		boolean successFlag = true;

		File path_file = new File(path);

		if (path_file.exists()) {
			// 目录存在
			if (path_file.isDirectory()) {
				// 目录存在且为目录文件
				boolean deleted = true;
				// 首先进行递归操作：删除该目录文件下的所有文件和删除文件
				File files[] = path_file.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						// 删除文件
						deleted = deleteFile(files[i].getAbsolutePath());

						// 删除文件失败
						if (!deleted) {
							break;
						}
					} else if (files[i].isDirectory()) {
						// 递归删除目录中的子目录项
						deleted = deleteDir(files[i].getAbsolutePath());

						// 删除文件失败
						if (!deleted) {
							break;
						}
					}
				}

				// 判断是否可以进行删除目录操作
				if (!deleted) {
					successFlag = false;
				} else {
					// 可以删除该目录
					if ((path_file.delete())) {
						// 删除该文件目录成功
						successFlag = true;
					} else {
						// 删除文件目录失败
						successFlag = false;
					}
				}
			} else {
				// 路径存在但不是目录
				successFlag = false;
			}
		}

		return successFlag;
	}

	/**
	 * 删除文件夹里面的内容
	 * 
	 * @param path
	 * @return
	 */
	public boolean deleteFileinDir(String path) {
		// Does the same walk as deleteDir but keeps the top folder itself; true means every entry
		// was removed or the path does not exist.
		boolean successFlag = true;

		File path_file = new File(path);

		if (path_file.exists()) {
			// 目录存在
			if (path_file.isDirectory()) {
				// 目录存在且为目录文件
				boolean deleted = true;
				// 首先进行递归操作：删除该目录文件下的所有文件和删除文件
				File files[] = path_file.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						// 删除文件
						deleted = deleteFile(files[i].getAbsolutePath());

						// 删除文件失败
						if (!deleted) {
							break;
						}
					} else if (files[i].isDirectory()) {
						// 递归删除目录中的子目录项
						deleted = deleteDir(files[i].getAbsolutePath());
						// 删除文件失败
						if (!deleted) {
							break;
						}
					}
				}

				if (!deleted) {
					successFlag = false;
				}
			} else {
				// 路径存在但不是目录
				successFlag = false;
			}
		}

		return successFlag;
	}

	/**
	 * Copy data from a source file to destFile. Return true if succeed,
	 * return false if failed.
	 */
	public boolean copyFile(File srcFile, File destFile) {
		// The source stream is closed in finally even if copying fails; any IOException, including
		// a missing source file, yields false.
		boolean result;
		try {
			InputStream in = new FileInputStream(srcFile);
			try {
				result = copyToFile(in, destFile);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

	public boolean copyToFile(InputStream inputStream, File destFile) {
		try {
			// The existing target is removed first; FileOutputStream would truncate it anyway.
			if (destFile.exists()) {
				destFile.delete(); // delete file
			}
			FileOutputStream out = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[4096];
				int bytesRead;
				// read returns -1 at end of stream; a 0-byte read writes nothing and the loop goes
				// on.
				while ((bytesRead = inputStream.read(buffer)) >= 0) {
					out.write(buffer, 0, bytesRead);
				}
			} finally {
				// flush and the fd sync push the bytes to disk before close; a failed sync is
				// ignored so close still runs.
				out.flush();
				try {
					out.getFD().sync();
				} catch (IOException e) {

				}
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void writeCacheData(String hash, String data) {
		// The path is cache/<hash>/info.temp; if the hash folder does not exist, _writeData only
		// logs FileNotFoundException and writes nothing.
		String path = CACHEPATH + File.separator + hash + File.separator
				+ INFOFILE;

		_writeData(path, data);
	}

	public String readCacheData(String comicid, String chapterid) {
		// Nests two levels, comicid then chapterid, under cache; a missing file gives an empty
		// string rather than null.
		String path = CACHEPATH + File.separator + comicid + File.separator
				+ chapterid + File.separator + INFOFILE;

		return _readData(path);
	}

	/**
	 * 清理缓存目录：删除空目录和超过7天的章节目录
	 */
	public void clearCacheDir(File cacheDir) {
		// Top-level entries other than .nomedia are treated as book folders; listFiles returns
		// null for a plain file, so the null check skips such entries.
		File fileList[] = cacheDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) { // 设置文件夹过滤规则
				return !filename.equals(".nomedia");
			}
		});
		if (fileList != null) {
			for (File bookDir : fileList) {
				File chapterList[] = bookDir.listFiles();
				if (chapterList != null) {
					// A book folder with no entries left is removed outright.
					if (chapterList.length == 0) { // 没有章节了就直接删除目录
						deleteDir(bookDir.getPath());
					} else {
						for (File chapterDir : chapterList) {
							// Age uses the chapter directory's own mtime.
							long lastmtime = chapterDir.lastModified();
							// Example: a chapter folder last modified 8 days ago exceeds
							// WEEK_IN_MILLIS (7 × 86,400,000 ms) and is deleted, while one
							// modified 6 days ago stays. A book folder emptied this way is removed
							// only on a later pass.
							if (System.currentTimeMillis() - lastmtime > DateUtils.WEEK_IN_MILLIS) { //文件超过7天删除
								deleteDir(chapterDir.getPath());
							}
						}
					}
				}
			}
		}
	}

	private void _writeData(String filename, String data) {
		// try-with-resources closes the writer and then the stream; text is encoded with the
		// platform default charset.
		try (FileOutputStream os = new FileOutputStream(filename);
				OutputStreamWriter osw = new OutputStreamWriter(os)) {
			osw.write(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private String _readData(String filename) {
		StringBuilder result = new StringBuilder();

		// Lines are appended without their line breaks, so a multi-line file comes back joined
		// into one line; on an error the text read so far is returned.
		try (FileReader fr = new FileReader(filename); BufferedReader br = new BufferedReader(fr)) {
			String line;

			while ((line = br.readLine()) != null) {
				result.append(line);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result.toString();
	}
}

/*
 * Tests the FileManager singleton on Robolectric's file system, with storage mounted before each
 * test. Fixtures are built with write and checked through java.nio. The cases cover folder
 * creation under the cache and download roots, three delete operations and their return values,
 * copying over an existing longer file, reading and writing cache data without leaking file
 * handles, and the age-based cache clean-up.
 */
package com.drameria.qpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.drameria.qpz.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/** FileManager's folders, deletions, copies, cache data and cache clean-up. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

	private final FileManager files = FileManager.getInstance();

	@Before
	public void setUp() {
		TestSupport.mountStorage();
	}

	private static File write(File file, String text) throws IOException {
		// Missing parent folders are created, so fixtures can sit at any depth.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void createsNestedFoldersAndRefusesALeadingSeparator() {
		assertTrue(files.createDirInCache("icon/folder/child"));
		assertTrue(new File(FileManager.CACHEPATH, "icon/folder/child").isDirectory());
		assertTrue(files.createDirInDownload("a/b"));
		// Download folders are created under getRootPath()/download.
		assertTrue(new File(FileManager.getRootPath(), "download/a/b").isDirectory());
		assertThrows(IllegalArgumentException.class, () -> files.createDirInCache("/icon"));
		assertThrows(IllegalArgumentException.class, () -> files.createDirInDownload("/icon"));
	}

	@Test
	public void deletesFilesFoldersAndFolderContents() throws IOException {
		File root = new File(FileManager.CACHEPATH, "del");
		File file = write(new File(root, "a/b/c.txt"), "c");
		// deleteFile refuses a folder and returns false. It returns true for a file, and true
		// again when the file is already gone.
		assertFalse(files.deleteFile(root.getPath()));
		assertTrue(files.deleteFile(file.getPath()));
		assertFalse(file.exists());
		assertTrue(files.deleteFile(file.getPath()));

		write(new File(root, "a/b/d.txt"), "d");
		write(new File(root, "e.txt"), "e");
		// deleteFileinDir empties the folder, including nested subfolders, but keeps the folder
		// itself.
		assertTrue(files.deleteFileinDir(root.getPath()));
		assertTrue(root.isDirectory());
		assertEquals(0, root.list().length);

		write(new File(root, "a/f.txt"), "f");
		// deleteDir on a plain file returns false and leaves it; on a folder it removes the folder
		// along with its contents.
		assertFalse(files.deleteDir(write(new File(root, "g.txt"), "g").getPath()));
		assertTrue(files.deleteDir(root.getPath()));
		assertFalse(root.exists());
	}

	@Test
	public void copiesAFileOrAStreamOverTheDestination() throws IOException {
		File source = write(new File(FileManager.CACHEPATH, "copy/source.txt"), "源文件");
		// The destination first holds a longer text, so the equality check proves the copy
		// replaced the old bytes instead of overwriting only their start.
		File dest = write(new File(FileManager.CACHEPATH, "copy/dest.txt"), "an older and longer text");
		assertTrue(files.copyFile(source, dest));
		assertEquals("源文件", read(dest));
		// A source that does not exist makes copyFile return false rather than throw.
		assertFalse(files.copyFile(new File(FileManager.CACHEPATH, "copy/missing"), dest));
		assertTrue(files.copyToFile(new ByteArrayInputStream("流".getBytes(StandardCharsets.UTF_8)), dest));
		assertEquals("流", read(dest));
	}

	/** How many of this process's open file handles point at file (Linux's /proc). */
	private static long openHandles(File file) throws IOException {
		try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
			// Entries that cannot be read as links, such as a handle closed in the meantime, count
			// as not matching.
			return handles.filter(handle -> {
				try {
					return Files.readSymbolicLink(handle).equals(file.getCanonicalFile().toPath());
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void cacheDataAndChapterFiles() throws IOException {
		assertTrue(files.createDirInCache("comic/chapter"));
		// The text is written into the chapter folder and read back with its newline gone.
		// listFiles()[0] below takes the one file written there and checks no handle stays open on
		// it.
		files.writeCacheData("comic" + File.separator + "chapter", "line one\nline two");
		assertEquals("line oneline two", files.readCacheData("comic", "chapter"));
		assertEquals(0, openHandles(new File(FileManager.CACHEPATH, "comic/chapter").listFiles()[0]));
		// An entry that does not exist reads as an empty string.
		assertEquals("", files.readCacheData("comic", "none"));

		assertFalse(files.chapterFileExist("42"));
		// A chapter counts as existing when "<id>.my" is present under AVATORPATH.
		write(new File(FileManager.AVATORPATH, "42.my"), "chapter");
		assertTrue(files.chapterFileExist("42"));
		assertTrue(files.deleteChapterFile("42"));
		assertFalse(files.chapterFileExist("42"));
	}

	@Test
	public void clearingTheCacheDropsEmptyBooksAndWeekOldChapters() throws IOException {
		File cache = new File(FileManager.CACHEPATH);
		File empty = new File(cache, "emptybook");
		empty.mkdirs();
		File old = new File(cache, "book/old");
		write(new File(old, "info.temp"), "old");
		// The old folder is eight days old, past the week limit, while the recent one keeps the
		// current time.
		old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		File recent = new File(cache, "book/recent");
		write(new File(recent, "info.temp"), "new");

		files.clearCacheDir(cache);
		assertFalse(empty.exists());
		assertFalse(old.exists());
		assertTrue(recent.isDirectory());
		// clearCacheDir also leaves a .nomedia file in the cache root.
		assertTrue(new File(cache, ".nomedia").exists());
	}
}

/*
 * Tests the patch tool end to end by building a TopSpin folder with a bash script before each
 * test, calling the tool's main on it, and then checking the class entries left in each jar and
 * the copies in the backup folder. Each test instance gets a random version string, which is
 * passed to the script and is part of the backup folder's name, so backups from different tests
 * stay apart. The after-each hook deletes that folder. One test instead starts a child JVM so that
 * the exit status can be read.
 */
package de.lorneno.bio.topspin.log4shell.patch;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the tool's main on a TopSpin stand-in laid out by stubs/make-topspin. */
class TopSpinLog4ShellPatchTest {

	private static final String FIRST_JNDI_CLASS = "org/apache/logging/log4j/core/net/JndiManager$1.class";
	/**
	 * After patching, each log4j-core-bearing jar must hold just this class. A set is used so the
	 * comparison with classes() ignores entry order.
	 */
	private static final Set<String> KEPT_LOG4J = Collections.singleton("org/apache/logging/log4j/core/Logger.class");
	private static final Set<String> KEPT_JMOL = Collections.singleton("org/apache/log4j/Logger.class");

	@TempDir
	Path tsHome;

	/**
	 * JUnit builds a fresh instance per test by default, so every test gets its own version and
	 * backup path.
	 */
	private final String version = "test-" + UUID.randomUUID();
	private final Path backup = Paths.get(System.getProperty("java.io.tmpdir"), "backup-ts-" + version);
	private Path log4jCore, bsmsserver, jmol;

	@BeforeEach
	void makeTopSpin() throws Exception {
		// The script path is relative, so tests must run from the project root. A nonzero exit
		// fails setup before any test body runs.
		assertEquals(0, new ProcessBuilder("bash", "stubs/make-topspin", tsHome.toString(), version)
				.inheritIO().start().waitFor());
		log4jCore = tsHome.resolve("classes/lib/log4j-core-2.7.jar");
		bsmsserver = tsHome.resolve("classes/binary/bsms/bsmsserver.jar");
		jmol = tsHome.resolve("jmol/Jmol.jar");
	}

	@AfterEach
	void removeBackup() throws IOException {
		// The backup folder may be absent, as in the rejection test. Files.delete refuses a
		// non-empty folder, so its files go first, assuming the folder is flat.
		if (Files.isDirectory(backup)) {
			try (Stream<Path> files = Files.list(backup)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Files.delete(file);
				}
			}
			Files.delete(backup);
		}
	}

	@Test
	void patchRemovesTheListedClassesAndBacksUpEachJar() throws Exception {
		byte[][] originals = read(log4jCore, bsmsserver, jmol);
		patch();
		assertEquals(KEPT_LOG4J, classes(log4jCore));
		assertEquals(KEPT_LOG4J, classes(bsmsserver));
		assertEquals(KEPT_JMOL, classes(jmol));
		assertArrayEquals(originals, read(backup.resolve(log4jCore.getFileName()),
				backup.resolve(bsmsserver.getFileName()), backup.resolve(jmol.getFileName())));
	}

	@Test
	void skippedJarsAndAbsentEntriesDoNotStopTheRest() throws Exception {
		// One jar is removed and one listed entry is deleted from another. Closing the zip file
		// system writes that deletion back to the jar.
		Files.delete(log4jCore);
		try (FileSystem jar = FileSystems.newFileSystem(bsmsserver, (ClassLoader) null)) {
			Files.delete(jar.getPath(FIRST_JNDI_CLASS));
		}
		patch();
		assertEquals(KEPT_LOG4J, classes(bsmsserver));
		assertEquals(KEPT_JMOL, classes(jmol));

		// a second run of the same version finds the backups, leaves the jars alone and claims no success
		Files.copy(backup.resolve(jmol.getFileName()), jmol, REPLACE_EXISTING);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Stdout is captured only around the second run and is restored in finally even if patch
		// throws.
		System.setOut(new PrintStream(output, true));
		try {
			patch();
		} finally {
			System.setOut(out);
		}
		assertTrue(classes(jmol).contains("org/apache/log4j/net/SocketNode.class"));
		assertTrue(output.toString().endsWith("No jar was modified." + System.lineSeparator()), output.toString());
	}

	@Test
	void folderWithoutLauncherIsRejectedBeforeAnyJarIsTouched() throws Exception {
		Files.delete(tsHome.resolve("topspin"));
		byte[][] originals = read(log4jCore, bsmsserver, jmol);
		assertThrows(IllegalStateException.class, this::patch);
		assertArrayEquals(originals, read(log4jCore, bsmsserver, jmol));
		assertFalse(Files.exists(backup));
	}

	@Test
	void withoutDirectoryPrintsUsageAndExitsWithOne() throws Exception {
		// The child JVM uses the current classpath and runs with no arguments.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), TopSpinLog4ShellPatch.class.getName())
				.redirectErrorStream(true).start();
		// With the \A delimiter, the whole output is read as one token. It is read before waitFor,
		// so the child cannot block on a full pipe.
		String output = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
		assertEquals(1, process.waitFor());
		assertTrue(output.startsWith("usage: ts-log4shell-patch"), output);
	}

	private void patch() throws IOException {
		TopSpinLog4ShellPatch.main(new String[] { "-d", tsHome.toString() });
	}

	private static byte[][] read(Path... files) throws IOException {
		byte[][] contents = new byte[files.length][];
		for (int i = 0; i < files.length; i++) {
			contents[i] = Files.readAllBytes(files[i]);
		}
		return contents;
	}

	private static Set<String> classes(Path jar) throws IOException {
		try (ZipFile zip = new ZipFile(jar.toFile())) {
			// Only entries ending in .class are kept, so directories and the manifest do not
			// affect the comparisons.
			return zip.stream().map(ZipEntry::getName).filter(name -> name.endsWith(".class")).collect(Collectors.toSet());
		}
	}
}

/*
 * Command-line tool that takes an installation directory, runs its launcher with -v to read a
 * version string, and strips listed class entries out of up to three bundled jars. Control runs
 * from main through getTopSpinVersion and checkTopSpinVersionNeedsPatch into
 * patchKnownLog4JCoreJars, which calls backupJar and then removeFileFromJar for each jar. A jar is
 * changed only after its copy lands in a temp folder named after the version. If a backup already
 * exists, that jar is skipped, so a second run leaves jars that already have a backup untouched.
 */
package de.lorneno.bio.topspin.log4shell.patch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class TopSpinLog4ShellPatch {

	/**
	 * The name is matched exactly: a jar with any other version in its name is not found,
	 * backupJar returns false, and that jar is skipped.
	 */
	private static final String LOG4J_CORE_FILENAME = "log4j-core-2.7.jar";

	private static final String BSMSSERVER_FILENAME = "bsmsserver.jar";
	
	private static final String JMOL_FILENAME = "Jmol.jar";

	private static final String PATCH_COMMAND = "ts-log4shell-patch";
	private static final String TS_HOME_OPTION = "d";
	private static final String TS_HOME_OPTION_LONG = "dir";

	/**
	 * Backups go under the JVM temp directory, for example /tmp/backup-ts-<version>.
	 */
	private static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
	
	private static Options buildOptions() {
		Options options = new Options();

		// The one required option takes a single value; leaving it out raises ParseException,
		// which prints help and exits with status 1.
		Option tsHomeOption = new Option(TS_HOME_OPTION, TS_HOME_OPTION_LONG, true, "TopSpin installation directory");
		tsHomeOption.setArgs(1);
		tsHomeOption.setArgName("topspinDir");
		tsHomeOption.setRequired(true);
		
		options.addOption(tsHomeOption);

		return options;
	}
	
	public static void main(String[] args) throws IOException {
		Options options = buildOptions();

		Path tsHome = null;

		try {
			CommandLine commandLine = new DefaultParser().parse(options, args);
			// tsHome is null only when parsing fails, and that branch exits the JVM before tsHome
			// is used.
			tsHome = Paths.get(commandLine.getOptionValue(TS_HOME_OPTION));
		} catch (ParseException e) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(PATCH_COMMAND, options);
			System.exit(1);
		}
		
		// The returned line becomes part of the backup folder name; if the launcher prints nothing
		// it is null and the folder is backup-ts-null.
		String version = getTopSpinVersion(tsHome);
		if (!checkTopSpinVersionNeedsPatch(version)) {
			System.out.println("No patch needed for TopSpin " + version + " at " + tsHome +".");
			return;
		}
		System.out.println("Trying to patch TopSpin " + version + " at " + tsHome + " ...");
		// An IOException while patching is reported and main ends normally; the
		// IllegalStateException from getTopSpinVersion is not caught here.
		try {
			if (patchKnownLog4JCoreJars(tsHome, version)) {
				System.out.println("Patch applied successfully.");
			} else {
				System.out.println("No jar was modified.");
			}
		} catch (IOException e) {
			System.out.println("There was an error applying the patch: " + e.getMessage());
			e.printStackTrace();
		}
		
	}

	private static String getTopSpinVersion(Path tsHome) throws IOException {
		// The launcher is looked up directly under the given directory: topspin.cmd on Windows,
		// plain topspin elsewhere.
		Path topspinExecutable = tsHome.resolve("topspin" + (isWindows() ? ".cmd" : ""));
		if (!Files.exists(topspinExecutable)) {
			System.err.println("No TopSpin executable found in " + tsHome + ". Please check the given path.");
			throw new IllegalStateException();
		}
		// Only the first line of standard output is used as the version, and the method returns
		// without waiting for the process to end.
		Process versionProcess = new ProcessBuilder(topspinExecutable.toAbsolutePath().toString(), "-v").start();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(versionProcess.getInputStream()))) {
			return reader.readLine();
		}
	}

	private static boolean checkTopSpinVersionNeedsPatch(final String version) {
		return true;
	}

	private static boolean backupJar(Path jarFile, String version) {
		try {
			
			// All three jars of one version share this folder; their file names differ, so their
			// copies do not collide.
			Path backupLocation = Paths.get(TEMP_DIR, "backup-ts-" + version);
			System.out.println("Backing up " + jarFile + " to " + backupLocation + " ...");
			
			// A missing jar returns false before any backup folder is created.
			if (Files.notExists(jarFile)) {
				System.out.println(jarFile + " not found in TopSpin at " + jarFile.toString());
				return false;
			}

			Files.createDirectories(backupLocation);
			// Without REPLACE_EXISTING this throws FileAlreadyExistsException when a copy is
			// already there, so a rerun never overwrites the first backup with an already stripped
			// jar.
			Files.copy(jarFile, backupLocation.resolve(jarFile.getFileName()));
			return true;
			
		} catch (FileAlreadyExistsException e) {
			System.out.println("WARNING: Backup of " + jarFile + " already exists. Please delete the backup if you want to apply the patch again.");
			return false;
		} catch (IOException e) {
			System.out.println("ERROR: Backup of " + jarFile + " failed. Reason: " + e.getMessage() + " + Skipping modification of this file."); 
			return false;
		} 
	}

	/**
	 * Each jar is handled on its own, so a failed backup skips only that jar. The four entries
	 * removed from the first two jars are the Log4j 2 core JNDI lookup and manager classes.
	 * Returns false if every jar was skipped.
	 */
	private static boolean patchKnownLog4JCoreJars(Path tsHome, String version) throws IOException {
		
		boolean patched = false;
		Path classesLib = tsHome.resolve("classes").resolve("lib");
		
		Path log4jCore = classesLib.resolve(LOG4J_CORE_FILENAME);
		if(backupJar(log4jCore, version)) {
			List<String> filesToDeleteLog4jCore = new ArrayList<>();
			filesToDeleteLog4jCore.add("org/apache/logging/log4j/core/net/JndiManager$1.class");
			filesToDeleteLog4jCore.add("org/apache/logging/log4j/core/net/JndiManager$JndiManagerFactory.class");
			filesToDeleteLog4jCore.add("org/apache/logging/log4j/core/net/JndiManager.class");
			filesToDeleteLog4jCore.add("org/apache/logging/log4j/core/lookup/JndiLookup.class");
			System.out.println("Modifying " + log4jCore + " ...");
			removeFileFromJar(log4jCore, filesToDeleteLog4jCore);
			patched = true;
		}

		// The second jar lives under classes/binary/bsms and gets the same four entries removed as
		// the core jar.
		Path classesBin = tsHome.resolve("classes").resolve("binary").resolve("bsms");
		Path bsmsserverJar = classesBin.resolve(BSMSSERVER_FILENAME);
		if(backupJar(bsmsserverJar, version)) {
			List<String> filesToDeleteBsMsServer = new ArrayList<>();
			filesToDeleteBsMsServer.add("org/apache/logging/log4j/core/net/JndiManager$1.class");
			filesToDeleteBsMsServer.add("org/apache/logging/log4j/core/net/JndiManager$JndiManagerFactory.class");
			filesToDeleteBsMsServer.add("org/apache/logging/log4j/core/net/JndiManager.class");
			filesToDeleteBsMsServer.add("org/apache/logging/log4j/core/lookup/JndiLookup.class");
			System.out.println("Modifying " + bsmsserverJar + " ...");
			removeFileFromJar(bsmsserverJar, filesToDeleteBsMsServer);
			patched = true;
		}
		
		Path jmolFolder = tsHome.resolve("jmol");
		Path jmolJar = jmolFolder.resolve(JMOL_FILENAME); 
		// For the third jar only the Log4j 1.x SocketNode class is removed.
		if(backupJar(jmolJar, version)) {
			List<String> filesToDeleteJmol = new ArrayList<>();
			filesToDeleteJmol.add("org/apache/log4j/net/SocketNode.class");
			System.out.println("Modifying " + jmolJar + " ...");
			removeFileFromJar(jmolJar, filesToDeleteJmol);
			patched = true;
		}
		
		return patched;
	}

	private static void removeFileFromJar(Path fileToPatch, List<String> filesToRemove) throws IOException {
		Map<String, String> zipProperties = new HashMap<>();
		// With create set to false, opening fails for a missing jar instead of making an empty
		// archive; backupJar has already confirmed the file exists.
		zipProperties.put("create", "false");
		// toUri() encodes spaces and other special characters in the path
		String pathToJar = "jar:" + fileToPatch.toUri();
		System.out.println("Try to read jar file: " + pathToJar);

		URI zipUri = URI.create(pathToJar);
		// Deletions are written back into the jar when the zip file system closes at the end of
		// this block, and a failure there reaches the caller as an IOException.
		try (FileSystem zipfs = FileSystems.newFileSystem(zipUri, zipProperties)) {
			filesToRemove.stream().forEach(file -> {
				Path pathInZipfile = zipfs.getPath(file);
				try {
					// An absent entry makes Files.delete throw NoSuchFileException, an
					// IOException, so missing classes are logged and skipped; any other
					// IOException is logged the same way.
					Files.delete(pathInZipfile);
					System.out.println("File " + pathInZipfile.toUri() + " successfully removed");
				} catch (IOException e) {
					System.out.println("No " + pathInZipfile.toUri() + " in fileToPatch. Ignoring.");
				}
			});
		}
	}

	private static boolean isWindows() {
		// The check ignores case and matches any OS name containing "windows", such as "Windows
		// 10".
		return System.getProperty("os.name").toLowerCase().contains("windows");
	}
	
}

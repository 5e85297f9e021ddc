/*
 * Runs the built PolicyAgent.jar in a child JVM against a per-test copy of a JRE's security files,
 * and checks how it rewrites java.policy and java.security. runAgent sets system properties that
 * send java.home, java.io.tmpdir and UNIX_DIR into temporary folders, then passes the code base
 * URL and CONFIG, so main takes UNIX_DIR as the install location on a system that is not Windows.
 * Output from both streams is kept in sOutput for assert messages. The tests cover a merge into an
 * existing grant, appending past the last policy URL, a second run that adds nothing, a security
 * file with no policy URLs, and a JRE older than JVM_VERSION.
 */
package com.i2.ds.install.policyagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the packaged PolicyAgent.jar as PrePolicyAgent launches it, on a copy of the stand-in JRE home. */
public class PolicyAgentIT {

  /**
   * pnp.dir holds the built jar and its config.properties; it is also passed as preuser.dir, and
   * PrePolicyAgentIT reads the jar from it.
   */
  static final String sPnpDir = System.getProperty("pnp.dir");

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File location, backupDir;
  private Path policy, security;
  private String sOutput = "";

  /** Copies target/jre into dir and returns it. */
  public static File copyJre(File dir) throws Exception {
	// Both the lib/security and the conf/security copies of java.security are made, though the
	// tests here edit only lib/security; jre.dir names the source folder.
	for (String sFile : new String[] {"lib/security/java.policy", "lib/security/java.security", "conf/security/java.security"}) {
		Path target = dir.toPath().resolve(sFile);
		Files.createDirectories(target.getParent());
		Files.copy(new File(System.getProperty("jre.dir"), sFile).toPath(), target);
	}
	return dir;
  }

  @Before
  public void setUp() throws Exception {
	File jre = copyJre(tmp.newFolder("jre"));
	policy = jre.toPath().resolve("lib/security/java.policy");
	security = jre.toPath().resolve("lib/security/java.security");
	location = tmp.newFolder("cache");
	backupDir = tmp.newFolder("tmp");
  }

  private int runAgent(String... options) throws Exception {
	// The child's java.home is three levels above java.policy, the copied JRE root; UNIX_DIR as a
	// system property takes the place of the config value, since getSimpleProp prefers system
	// properties.
	List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
		"-Dpreuser.dir=" + sPnpDir, "-Djava.home=" + policy.getParent().getParent().getParent(),
		"-Djava.io.tmpdir=" + backupDir, "-DUNIX_DIR=" + location));
	command.addAll(Arrays.asList(options));
	command.addAll(Arrays.asList("-jar", sPnpDir + "/PolicyAgent.jar", "http://127.0.0.1:8000/", "CONFIG"));
	// Stderr is merged into stdout and read to the end before waitFor, so the child cannot block
	// on a full pipe.
	Process proc = new ProcessBuilder(command).redirectErrorStream(true).start();
	sOutput = new String(proc.getInputStream().readAllBytes());
	return proc.waitFor();
  }

  private List<String> policyUrls() throws Exception {
	return Files.readAllLines(security).stream().filter(s -> s.startsWith("policy.url")).collect(Collectors.toList());
  }

  /** The file's lines, sorted: the agent writes its grants in hash order. */
  private List<String> sortedLines(Path file) throws Exception {
	return Files.readAllLines(file).stream().sorted().collect(Collectors.toList());
  }

  @Test
  public void agentMergesGrantsAndRegistersPolicyUrl() throws Exception {
	String sOriginalSecurity = Files.readString(security);
	// An existing grant for the same code base goes in first, so the test can check that the agent
	// adds its permissions inside that block.
	Files.writeString(policy, Files.readString(policy) + "grant codeBase \"http://127.0.0.1:8000/-\" {\n\tpermission java.lang.RuntimePermission \"exitVM\";\n};\n");

	assertEquals(sOutput, 0, runAgent());

	String sPolicy = Files.readString(policy);
	// In the FilePermission path each separator is written as the policy token ${/}, e.g.
	// /tmp/x/cache becomes ${/}tmp${/}x${/}cache.
	String sLoc = location.getPath().replace(File.separator, "${/}");
	assertTrue(sPolicy, sPolicy.contains("grant codeBase \"http://127.0.0.1:8000/-\" {\n\tpermission java.lang.RuntimePermission \"exitVM\";\n"
		+ "  permission java.security.AllPermission;\n"
		+ "  permission java.io.FilePermission \"" + sLoc + "${/}-\", \"read,write,delete\";\n};"));
	assertTrue(sPolicy, sPolicy.contains("grant codeBase \"http://127.0.0.1:8000/AppStarter.jar\" {\n  permission java.security.AllPermission;\n};"));
	assertTrue(sPolicy, sPolicy.contains("grant codeBase \"http://127.0.0.1:8000/tools/i2FrogPlaf.jar\" {\n  permission java.lang.RuntimePermission \"createClassLoader\";\n"
		+ "  permission java.lang.RuntimePermission \"getClassLoader\";\n  permission java.lang.RuntimePermission \"setContextClassLoader\";\n};"));
	assertTrue(sPolicy, sPolicy.contains("grant codeBase \"file:" + location + "/-\" {\n  permission java.security.AllPermission;\n};"));
	assertTrue(sPolicy, sPolicy.contains("grant codeBase \"file:${{java.ext.dirs}}/*\" {\n\tpermission java.security.AllPermission;\n};"));
	assertTrue(sPolicy, sPolicy.contains("grant {\n\tpermission java.lang.RuntimePermission \"stopThread\";\n"));

	// With the default index the pnp.policy URL goes in as policy.url.2, and the old second entry
	// moves to 3.
	assertEquals(Arrays.asList("policy.url.1=file:${java.home}/lib/security/java.policy",
		"policy.url.2=http://127.0.0.1:8000/i2Install/pnp.policy",
		"policy.url.3=file:${user.home}/.java.policy"), policyUrls());
	// Exactly one backup, named java.security plus a suffix, holds the file as it was before the
	// run.
	File[] backups = backupDir.listFiles();
	assertEquals(1, backups.length);
	assertTrue(backups[0].getName().startsWith("java.security"));
	assertEquals(sOriginalSecurity, Files.readString(backups[0].toPath()));
  }

  @Test
  public void indexPastTheEndAppendsAndNothingIsAddedTwice() throws Exception {
	// Index 9 is past the two existing entries, so the URL is appended as policy.url.3 and the
	// others keep their numbers.
	assertEquals(sOutput, 0, runAgent("-DPOLICY_URL_INDEX=9"));
	List<String> policyLines = sortedLines(policy);
	List<String> urls = Arrays.asList("policy.url.1=file:${java.home}/lib/security/java.policy",
		"policy.url.2=file:${user.home}/.java.policy",
		"policy.url.3=http://127.0.0.1:8000/i2Install/pnp.policy");
	assertEquals(urls, policyUrls());

	// A second run must add no grant line and no URL.
	assertEquals(sOutput, 0, runAgent("-DPOLICY_URL_INDEX=9"));
	assertEquals(policyLines, sortedLines(policy));
	assertEquals(urls, policyUrls());
  }

  @Test
  public void securityFileWithoutPolicyUrlFails() throws Exception {
	// A security file with no policy.url line makes the agent exit with a non-zero code and the
	// message below.
	Files.writeString(security, "security.provider.1=sun.security.provider.Sun\n");
	assertNotEquals(0, runAgent());
	assertTrue(sOutput, sOutput.contains("Error: unable to find the 'policy.url' entries in the java.security file"));
  }

  @Test
  public void olderJreExitsWithoutChangingAnyFile() throws Exception {
	String sPolicy = Files.readString(policy);
	String sSecurity = Files.readString(security);
	// JVM_VERSION set to 99 makes testVersion fail, so main exits with 1 before modifyPolicyFile,
	// leaving both files and the backup folder untouched.
	assertEquals(sOutput, 1, runAgent("-DJVM_VERSION=99"));
	assertTrue(sOutput, sOutput.contains("Error: this JRE is older than the JVM_VERSION"));
	assertEquals(sPolicy, Files.readString(policy));
	assertEquals(sSecurity, Files.readString(security));
	assertEquals(0, backupDir.listFiles().length);
  }
}

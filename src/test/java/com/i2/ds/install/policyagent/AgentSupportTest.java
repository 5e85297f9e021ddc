/*
 * Checks AgentSupport built over a config.properties written into a temporary folder: the JRE
 * version test against JVM_VERSION, and the lookup of simple and numbered keys. Tests set
 * java.version and JVM_VERSION as system properties, so restoreProperties puts java.version back
 * and clears JVM_VERSION after each test.
 */
package com.i2.ds.install.policyagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentSupportTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final String sJavaVersion = System.getProperty("java.version");

  @After
  public void restoreProperties() {
	System.setProperty("java.version", sJavaVersion);
	System.clearProperty("JVM_VERSION");
  }

  private AgentSupport agentSupport(String sConfig) throws Exception {
	Files.writeString(new File(tmp.getRoot(), "config.properties").toPath(), sConfig);
	return new AgentSupport(tmp.getRoot() + File.separator);
  }

  private boolean testVersion(String sJavaVersion, String sJvmVersion) throws Exception {
	// testVersion reads the running version from the java.version property, so setting it here
	// fakes the JRE under test.
	System.setProperty("java.version", sJavaVersion);
	return agentSupport("JVM_VERSION=" + sJvmVersion + "\n").testVersion();
  }

  @Test
  public void runningJreIsCheckedAgainstJvmVersion() throws Exception {
	assertTrue(agentSupport("JVM_VERSION=1.4\n").testVersion());
	assertFalse(agentSupport("JVM_VERSION=99.0\n").testVersion());
  }

  @Test
  public void versionStringsAreCutToTheirNumbersAndComparedPartByPart() throws Exception {
	// Text around the numbers is cut, e.g. IBM version 1.4.2 becomes 1.4.2 and 1.8.0_292-b10
	// becomes 1.8.0_292, before the parts are compared.
	assertTrue(testVersion("IBM version 1.4.2", "1.4.2"));
	assertFalse(testVersion("IBM version 1.4.2", "1.4.3"));
	assertTrue(testVersion("1.8.0_292-b10", "1.8.0_292"));
	assertFalse(testVersion("1.8.0_292-b10", "1.8.0_293"));
	// A missing part counts as 0, so 1.4.2 meets 1.4 but 1.4 fails 1.4.2; 1.10 beats 1.9 because
	// 10 > 9 as numbers.
	assertTrue(testVersion("1.4.2", "1.4"));
	assertFalse(testVersion("1.4", "1.4.2"));
	assertTrue(testVersion("1.10", "1.9"));
	try {
		testVersion("unknown", "1.4");
		fail("a version string with no digits must throw");
	}
	catch (Exception e) {
		assertEquals("No digits in the JRE version string", e.getMessage());
	}
  }

  @Test
  public void systemPropertyWinsAndRequiredKeysMustBeThere() throws Exception {
	AgentSupport support = agentSupport("JVM_VERSION=1.4\nCODEBASE.1=a\nCODEBASE.2=b\n");
	// A system property overrides the file's value for the same key, and CODEBASE.1 and CODEBASE.2
	// come back as a list in index order.
	System.setProperty("JVM_VERSION", "1.5");
	assertEquals("1.5", support.getSimpleProp("JVM_VERSION", true));
	assertEquals(Arrays.asList("a", "b"), support.getListProp("CODEBASE", true));
	// A missing key gives null when not required, and an exception naming the key when required.
	assertNull(support.getSimpleProp("mx", false));
	try {
		support.getSimpleProp("mx", true);
		fail("a missing required key must throw");
	}
	catch (Exception e) {
		assertEquals("Unable to find the property in the config.properties file: mx", e.getMessage());
	}
  }
}

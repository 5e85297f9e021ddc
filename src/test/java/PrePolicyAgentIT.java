/*
 * Runs PrePolicyAgent's init() in-process with an AppletStub that serves a temporary folder as the
 * code base and the params map as page parameters, while a second thread answers each Swing dialog
 * once init() is blocked in its modal loop. setUp points java.io.tmpdir at a fresh folder, and
 * agentDir, where the tests expect the agent's files, is derived from it. tearDown waits for any
 * launched process, stops the applet and restores the streams and the property. The tests check
 * the downloaded files, the PolicyAgent.sh script written and, in one case, the JRE files that the
 * launched agent changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.i2.ds.install.policyagent.PolicyAgentIT;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs PrePolicyAgent as its host does, answering its dialogs as the user would. */
public class PrePolicyAgentIT {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Saved so that tearDown can restore java.io.tmpdir, which setUp replaces for each test.
   */
  private final String sTmpDir = System.getProperty("java.io.tmpdir");
  /**
   * Restored in tearDown, together with err, so that a stream redirect made during a test does not
   * outlast it.
   */
  private final PrintStream out = System.out;
  private final PrintStream err = System.err;
  private final Properties params = new Properties();
  /**
   * Synchronized because messages are added on the event thread inside invokeAndWait while the
   * test thread reads the list.
   */
  private final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
  private File clientTmp, agentDir;
  private Path served;
  private URL urlCode;
  private PrePolicyAgent applet;

  @Before
  public void setUp() throws Exception {
	// The code base is the pnp folder and the served files go in its i2Install subfolder, so
	// urlCode + i2Install/config.properties maps to a file under served.
	File codeBase = tmp.newFolder("pnp");
	served = Files.createDirectory(codeBase.toPath().resolve("i2Install"));
	urlCode = codeBase.toURI().toURL();
	// The folder name holds a space, so every path built under it does too; agentDir for user.name
	// u is client tmp/u_PrePolicyAgent.
	clientTmp = tmp.newFolder("client tmp");
	System.setProperty("java.io.tmpdir", clientTmp.getPath());
	agentDir = new File(clientTmp, System.getProperty("user.name") + "_PrePolicyAgent");
  }

  @After
  public void tearDown() throws Exception {
	// proc is set only when the agent was launched; waiting for it first lets the child finish
	// before the rule deletes the temporary folders after tearDown.
	if (applet != null && applet.proc != null) {
		applet.proc.waitFor();
		applet.stop();
	}
	System.setOut(out);
	System.setErr(err);
	System.setProperty("java.io.tmpdir", sTmpDir);
  }

  /**
   * Runs init() while answering the confirm dialog with iAnswer and each error dialog with OK,
   * once init() waits in the dialog's modal loop: a dialog hidden before that never returns.
   */
  private void runApplet(final int iAnswer) throws Exception {
	// The user thread inspects this thread's stack, so it needs a reference to the thread that
	// will run init().
	final Thread initThread = Thread.currentThread();
	Thread user = new Thread() {
		public void run() {
			try {
				while (true) {
					// A dialog is answered only while initThread's stack shows
					// WaitDispatchSupport.enter, the AWT loop that a modal dialog's show() runs;
					// the JOptionPane is taken as the first component of the JDialog's content
					// pane.
					boolean bModal = Arrays.stream(initThread.getStackTrace()).anyMatch(e -> e.toString().contains("WaitDispatchSupport.enter"));
					for (Window w : Window.getWindows())
						if (bModal && w instanceof JDialog && w.isShowing()) answer((JOptionPane) ((JDialog) w).getContentPane().getComponent(0), iAnswer);
					// Polls every 50 ms; the loop ends only when interrupt() makes sleep throw,
					// and the empty catch swallows that.
					sleep(50);
				}
			}
			catch (Exception e) {}
		}
	};
	user.start();
	applet = new PrePolicyAgent();
	// As in AppletHost, the document base and the code base are both urlCode, and getAppletContext
	// returns null.
	applet.setStub(new AppletStub() {
		public boolean isActive() { return true; }
		public URL getDocumentBase() { return urlCode; }
		public URL getCodeBase() { return urlCode; }
		public String getParameter(String name) { return params.getProperty(name); }
		public AppletContext getAppletContext() { return null; }
		public void appletResize(int width, int height) {}
	});
	try {
		applet.init();
	}
	finally {
		// Stops the user thread even if init() throws, so no answer reaches a later test's
		// dialogs.
		user.interrupt();
	}
  }

  private void answer(final JOptionPane pane, final int iAnswer) throws Exception {
	SwingUtilities.invokeAndWait(() -> {
		// A pane that already has a value is skipped, since the poll can see the same dialog again
		// before it closes.
		if (pane.getValue() != JOptionPane.UNINITIALIZED_VALUE) return;
		// A question message is taken as the confirm dialog and gets iAnswer; any other type
		// counts as an error dialog, whose message is recorded and dismissed with OK.
		if (pane.getMessageType() == JOptionPane.QUESTION_MESSAGE) pane.setValue(iAnswer);
		else {
			errors.add(String.valueOf(pane.getMessage()));
			pane.setValue(JOptionPane.OK_OPTION);
		}
	});
  }

  /** Answers Yes with config.properties and a PolicyAgent.jar that is no jar served; returns the script written. */
  private String launch(String sConfig) throws Exception {
	Files.writeString(served.resolve("config.properties"), sConfig);
	// An empty PolicyAgent.jar lets the download succeed while these tests look only at the
	// PolicyAgent.sh that init() writes.
	Files.writeString(served.resolve("PolicyAgent.jar"), "");
	runApplet(JOptionPane.YES_OPTION);
	assertTrue(errors.toString(), errors.isEmpty());
	return Files.readString(new File(agentDir, "PolicyAgent.sh").toPath());
  }

  @Test
  public void yesDownloadsAndLaunchesTheAgent() throws Exception {
	// pnp.dir names the folder holding the built PolicyAgent.jar and its config.properties.
	Path jar = Path.of(System.getProperty("pnp.dir"), "PolicyAgent.jar");
	Files.copy(jar, served.resolve("PolicyAgent.jar"));
	Files.copy(jar.resolveSibling("config.properties"), served.resolve("config.properties"));
	// The launched JVM is pointed at a copied JRE through -Djava.home, so the grants land in the
	// copy, and java.io.tmpdir is sent to the temporary root for the agent's backup.
	Path security = PolicyAgentIT.copyJre(tmp.newFolder("jre")).toPath().resolve("lib/security");
	params.setProperty("OTHER_JAVA_OPTIONS", "-Djava.home=" + security.getParent().getParent() + " -Djava.io.tmpdir=" + tmp.getRoot());
	// PROXY_SERVER_INFO holds name^value pairs joined by |, and each pair becomes a -Dname=value
	// option in the script.
	params.setProperty("PROXY_SERVER_INFO", "http.proxyHost^127.0.0.1|http.proxyPort^3128");

	runApplet(JOptionPane.YES_OPTION);

	assertTrue(errors.toString(), errors.isEmpty());
	// The exit code comes from the launched process; both reader threads must end after it exits,
	// and stop() must leave neither of them alive and the frame hidden.
	assertEquals(0, applet.proc.waitFor());
	applet.inputProcThread.join(10000);
	applet.errorProcThread.join(10000);
	applet.stop();
	assertFalse(applet.inputProcThread.isAlive() || applet.errorProcThread.isAlive());
	assertFalse(applet.preDialog.frame.isVisible());

	assertEquals(Files.readString(served.resolve("config.properties")), Files.readString(agentDir.toPath().resolve("config.properties")));
	assertEquals(Files.size(jar), new File(agentDir, "PolicyAgent.jar").length());
	String sScript = Files.readString(new File(agentDir, "PolicyAgent.sh").toPath());
	// The script must pass preuser.dir as agentDir and a 64 MB heap, and must end with the jar,
	// the code base URL and CONFIG.
	assertTrue(sScript, sScript.contains(" -Dpreuser.dir=" + agentDir + " ") && sScript.contains(" -mx64M ")
		&& sScript.endsWith(" -jar " + agentDir + "/PolicyAgent.jar " + urlCode + " CONFIG\n"));
	String sLog = Files.readString(new File(agentDir, "prePolicyDebug.log").toPath());
	assertTrue(sLog, sLog.contains("Launching PolicyAgent") && sLog.contains("Security file to modify: " + security));
	assertTrue(Files.readString(security.resolve("java.policy")).contains("grant codeBase \"http://127.0.0.1:8000/-\" {"));
	assertTrue(Files.readString(security.resolve("java.security")).contains("\npolicy.url.2=http://127.0.0.1:8000/i2Install/pnp.policy\n"));
  }

  @Test
  public void noLeavesNothing() throws Exception {
	Files.writeString(served.resolve("config.properties"), "UNIX_DIR=/tmp/i2Cache\n");
	// Answering No must leave no agent folder and no process, even with a config served.
	runApplet(JOptionPane.NO_OPTION);
	assertFalse(agentDir.exists());
	assertNull(applet.proc);
	applet.stop();
  }

  @Test
  public void pageParametersWinOverConfig() throws Exception {
	// Both the config and the page set the heap, the options and the proxy; the page values must
	// reach the script, e.g. -mx128M rather than -mx32M.
	String sConfig = "mx=32\nOTHER_JAVA_OPTIONS=-Dfrom.config=1\nhttp.proxyHost=config.proxy\nUNIX_DIR=/tmp/i2Cache\n";
	params.setProperty("MAX_JAVA_HEAP", "128");
	params.setProperty("OTHER_JAVA_OPTIONS", "-Dfrom.page=1");
	params.setProperty("PROXY_SERVER_INFO", "http.proxyHost^page.proxy");
	String sScript = launch(sConfig);
	// The assert pins the exact spacing, with double spaces between option groups; with UNIX_DIR
	// in the config the script ends in CONFIG, unlike configServesWhatThePageLeavesOut, whose
	// config has none.
	assertTrue(sScript, sScript.contains("  -Dfrom.page=1  -mx128M  -Dhttp.proxyHost=page.proxy  -jar ") && sScript.endsWith(" CONFIG\n"));

	// A second pair adds proxyPort after proxyHost, one space apart, in the order given.
	params.setProperty("PROXY_SERVER_INFO", "http.proxyHost^page.proxy|http.proxyPort^8080");
	sScript = launch(sConfig);
	assertTrue(sScript, sScript.contains(" -Dhttp.proxyHost=page.proxy -Dhttp.proxyPort=8080  -jar "));
  }

  @Test
  public void configServesWhatThePageLeavesOut() throws Exception {
	// A value with no ^ pair yields no page proxy, so all six proxy keys come from the config, in
	// http, ftp, socks order.
	params.setProperty("PROXY_SERVER_INFO", "no-pairs-here");
	String sScript = launch("mx=32\nOTHER_JAVA_OPTIONS=-Dfrom.config=1\nhttp.proxyHost=h\nhttp.proxyPort=80\n"
		+ "ftp.proxyHost=f\nftp.proxyPort=21\nsocksProxyHost=s\nsocksProxyPort=1080\n");
	assertTrue(sScript, sScript.contains("  -Dfrom.config=1  -mx32M  -Dhttp.proxyHost=h -Dhttp.proxyPort=80 -Dftp.proxyHost=f"
		+ " -Dftp.proxyPort=21 -DsocksProxyHost=s -DsocksProxyPort=1080 -jar ") && sScript.endsWith("PolicyAgent.jar " + urlCode + "\n"));
  }

  @Test
  public void missingConfigShowsTheDownloadError() throws Exception {
	// Nothing is served, so the one error dialog reports the failed download of
	// i2Install/config.properties into agentDir, and no script is written.
	runApplet(JOptionPane.YES_OPTION);
	assertEquals(1, errors.size());
	assertEquals("Unable to download: " + urlCode + "i2Install/config.properties --> " + agentDir + "/config.properties", errors.get(0));
	assertFalse(new File(agentDir, "PolicyAgent.sh").exists());
	assertFalse(applet.preDialog.frame.isVisible());
  }
}

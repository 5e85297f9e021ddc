/*
 * Applet that, once the user confirms, downloads a configuration file and a jar from the code base
 * into a per-user folder under the system temp directory, then starts that jar in a separate JVM.
 * init drives the whole sequence: it reads system properties, opens a debug log that also takes
 * over System.out and System.err, and downloads both files. It then loads settings through
 * AgentSupport and builds the launch command from applet parameters or config values. The command
 * is written to a .bat or .sh script and also started directly as an argument list, with two
 * InputErrorThread instances draining the child's output into the log; stop closes the log and the
 * child's streams.
 */
import com.i2.ds.core.sharedimages.XLImages;
import com.i2.ds.install.policyagent.AgentSupport;
import com.i2.ds.install.policyagent.PolicyAgentLocale;
import com.i2.plaf.frog.i2LookAndFeel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class PrePolicyAgent extends JApplet {

  private static final String separator        = System.getProperty("file.separator");
  private static final String pathseparator    = System.getProperty("path.separator");
  /**
   * Keys passed to PolicyAgentLocale.getLocaleString to fetch the localized text of dialogs and
   * messages.
   */
  private static final String sPermissionFailure = "PPA_PermissionFailure";
  private static final String sTitle           = "PPA_Title";
  private static final String sConfirmTitle    = "PPA_ConfirmTitle";
  private static final String sConfirmPolicyAgent = "PPA_ConfirmPolicyAgent";
  private static final String sCfgFileError       = "PPA_CfgFileError";
  private static final String sContactIS       = "PPA_ContactIS";
  private static final String sUnableToCreateDir = "PPA_UnableToCreateDir";
  private static final String sDebugLogFailure = "PPA_DebugLogFailure";
  private static final String sPolicyAgentScriptFailure = "PPA_PolicyAgentScriptFailure";
  private static final String sDownloadError   = "PPA_DownloadError";
  private static final String sStartDownload   = "PPA_StartDownload";
  private static final String sLaunching       = "PPA_Launching";

  private AgentSupport preAgentSupport         = null;
  private String  sUserName                   = "";
  private String  sUserDir                    = "";
  private String  sJavaHome                   = "";
  private String  sTmpDir                     = "";
  private String  sLocaleTitle                = "";
  /**
   * Suffix added to the user name to form the working folder name, e.g. user bob gives
   * bob_PrePolicyAgent.
   */
  private static String  s_PrePolicyAgent     = "_PrePolicyAgent";
  /**
   * Working folder; it gains a trailing separator after it is created, while sRevPrePolicyAgentDir
   * keeps the form without one for the -Dpreuser.dir option.
   */
  private String  sPrePolicyAgentDir          = "";
  private String  sRevPrePolicyAgentDir       = "";
  /**
   * Extra program argument, added to the launch command only when the config names a client cache
   * folder.
   */
  private String  sConfig                    = "CONFIG";

  private static final String sJavaHomeProp    = "java.home";
  private static final String sTmpProp         = "java.io.tmpdir";
  private static final String sUserDirProp     = "user.dir";
  private static final String sUserNameProp    = "user.name";

  private static final String sDClasspath      = " -Djava.class.path=";
  private static final String sDPreUserDir     = " -Dpreuser.dir=";
  private static final String sI2Install       = "i2Install";
  private static final String sPolicyAgent     = "PolicyAgent";
  private static final String sPolicyAgentJar  = "PolicyAgent.jar";

  /**
   * Set only when createDebugLog succeeds; printMsg writes nothing while it is false.
   */
  private boolean bDebug                      = false;
  private String sDebugFile                  = "prePolicyDebug.log";
  private File   debugFile                    = null;
  private FileOutputStream debugFileStream    = null;
  private PrintStream debugStream             = null;

  /**
   * Public so that InputErrorThread can echo child output; stays null until createDebugLog
   * succeeds.
   */
  public PrintWriter  debugLog                = null;

  private static final String sWindowsDirProp   = "WINDOWS_DIR";
  private static final String sUnixDirProp      = "UNIX_DIR";
  private static final String sHttpProxyHostProp = "http.proxyHost";
  private static final String sHttpProxyPortProp = "http.proxyPort";
  private static final String sFtpProxyHostProp  = "ftp.proxyHost";
  private static final String sFtpProxyPortProp  = "ftp.proxyPort";
  private static final String sSocksProxyHostProp = "socksProxyHost";
  private static final String sSocksProxyPortProp = "socksProxyPort";
  private static final String sMxProp             = "mx";
  private static final String sMaxJavaHeapProp    = "MAX_JAVA_HEAP";
  private static final String sOtherJavaOptionsProp = "OTHER_JAVA_OPTIONS";
  private static final String sProxyServerInfoProp = "PROXY_SERVER_INFO";
  /**
   * In the PROXY_SERVER_INFO parameter, '^' stands for '=' and '|' separates key=value pairs.
   */
  private static final char   cProxyServerInfoSep = '^';
  private static final char   cProxyServerInfoPairSep = '|';

  /**
   * The plain fields hold raw values; the sSpecified fields hold ready command-line fragments,
   * each padded with spaces, or empty when nothing is set.
   */
  private String  sClientCacheDir             = "";
  private String  sProxyServerInfo            = "";
  private String  sSpecifiedProxyServerInfo   = "";
  private String  sMaxJavaHeap                = "";
  private String  sOtherJavaOptions           = "";
  private String  sSpecifiedMaxJavaHeap       = "";
  private String  sSpecifiedOtherJavaOptions  = "";

  private static String sPolicyAgentBat      = "PolicyAgent.bat";
  private static String sPolicyAgentSh       = "PolicyAgent.sh";
  private String  sPolicyAgentScriptPath      = "";
  private String  sPolicyAgentJarPath         = "";

  private File paScriptFile                   = null;
  private FileWriter paScriptFileWriter       = null;

  StatusDialog preDialog = null;

  URL            urlCode = null;
  /**
   * Files fetched in this order into the working folder; config.properties must be present before
   * AgentSupport reads it.
   */
  String[]       sUrlCodes = {"config.properties",
			      sPolicyAgentJar};
  /**
   * Space-joined launch command; it is logged and written to the script, but the process itself is
   * started from the separate argument list.
   */
  String         sInvokeCmd = "";
  Process          proc = null;
  InputStream inputProcStream = null;
  InputStream errorProcStream = null;
  InputErrorThread inputProcThread = null;
  InputErrorThread errorProcThread = null;
  JFrame frame = null;
  XLImages xlImages = null;
  ImageIcon i2Icon = null;

  public void init() {
  	frame = new JFrame();
	xlImages = new XLImages();
	i2Icon = new ImageIcon(xlImages.getClass().getResource("explore.gif"));
	frame.setIconImage(i2Icon.getImage());
        sLocaleTitle = PolicyAgentLocale.getLocaleString(sTitle);
        // The current look and feel is kept so it can be restored if the custom one fails; if
        // restoring also fails, the JVM exits.
        LookAndFeel oldLnF = UIManager.getLookAndFeel();
        try {
             UIManager.setLookAndFeel(new i2LookAndFeel());
        } catch (Exception lafex) {
             try {
                 UIManager.setLookAndFeel(oldLnF);
             } catch (Exception ex2) {
                  ex2.printStackTrace();
                  System.exit(1);
             }
        }

        try {
		// Under a restrictive security manager these reads can throw AccessControlException; that
		// case shows a localized error and rethrows, which ends init.
		sJavaHome = System.getProperty(sJavaHomeProp);
		sTmpDir = System.getProperty(sTmpProp);
		sUserDir = System.getProperty(sUserDirProp);
		sUserName = System.getProperty(sUserNameProp);
        }
        catch (AccessControlException e) {
	  	displayErrorDlg(PolicyAgentLocale.getLocaleString(sPermissionFailure));
		throw e;
        }
        catch (Throwable e) {
		exceptionHandler(e);
        }

        String sMessage = PolicyAgentLocale.getLocaleString(sConfirmPolicyAgent);
        String sTitle = PolicyAgentLocale.getLocaleString(sConfirmTitle);

	// Nothing below runs unless the user answers Yes.
	int iRetval = JOptionPane.showConfirmDialog(frame, sMessage, sTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (iRetval == JOptionPane.YES_OPTION) {
	    try {
		preDialog = new StatusDialog(this, "Starting PrePolicyAgent");
		// The folder is the temp dir, then the user name, then the suffix, with a separator added
		// only when the temp dir lacks one; e.g. /tmp and bob give /tmp/bob_PrePolicyAgent.
		if (!sTmpDir.endsWith(separator)) sPrePolicyAgentDir = sTmpDir + separator + sUserName + s_PrePolicyAgent;
		else sPrePolicyAgentDir = sTmpDir + sUserName + s_PrePolicyAgent;
		sRevPrePolicyAgentDir = sPrePolicyAgentDir;
		File pafile = new File(sPrePolicyAgentDir);
		if (!pafile.exists() || !pafile.isDirectory()) {
			try {
				// A mkdirs failure shows an error and throws; the outer catch then prints the
				// trace and hides the status dialog.
				if (!pafile.mkdirs()) {
					sMessage = PolicyAgentLocale.getLocaleString(sUnableToCreateDir);
					displayErrorDlg(sMessage + sPrePolicyAgentDir);
					throw new Exception(sMessage + sPrePolicyAgentDir);
				}
			}
			catch (Exception e) {
				throw e;
			}
		}

		// From here on sPrePolicyAgentDir ends with a separator, so file names are appended to it
		// directly.
		if (!sPrePolicyAgentDir.endsWith(separator)) sPrePolicyAgentDir += separator;

		Properties props = null;
		// Every system property is dumped only when the log opened, since printMsg is silent
		// otherwise.
		if (createDebugLog() == true) {
			printMsg("System Properties:");
			printMsg("==================");
        		props = System.getProperties();
        		Enumeration list = props.propertyNames();
        		while (list.hasMoreElements()) {
			  String key = (String) list.nextElement();
			  String value = props.getProperty(key,"");
			  printMsg(key + "=" + value);
        		}
		}

                String sCodeBase = getCodeBase().toString();
		String sURL = "";
                if (!sCodeBase.endsWith("/")) sCodeBase += "/";
		sURL = sCodeBase + sI2Install + "/";

		String sMsg = PolicyAgentLocale.getLocaleString(sStartDownload);
		preDialog.setText(sMsg);

		printMsg("\nStarting downloading files");
		// downloadFile throws on failure, so one failed download skips the rest of init through
		// the outer catch.
		for (int i = 0; i < sUrlCodes.length; i++) {
			URL url = new URL(sURL + sUrlCodes[i]);
			File file = new File(sPrePolicyAgentDir + sUrlCodes[i]);
			preDialog.setText(url  + " --> " + file);
			printMsg("From "+url+" to "+file);
                	downloadFile(url, file);
		}

		printMsg("Creating AgentSupport instance");
		// If AgentSupport cannot be built, the error is shown and logged, and init carries on to
		// the parse steps.
		try {
			preAgentSupport = new AgentSupport(sPrePolicyAgentDir);
                } catch (Exception e) {
                        printMsg("A problem was encountered while attempting to access the config.properties file in " + sPrePolicyAgentDir);
                        displayErrorDlg(PolicyAgentLocale.getLocaleString(sCfgFileError) + PolicyAgentLocale.getLocaleString(sContactIS) + debugFile);
			exceptionHandler(e);
                }

		// Each parse step prefers the applet parameter and falls back to config.properties,
		// leaving its sSpecified fragment empty on failure.
		parseMaxJavaHeap();
		parseOtherJavaOptions();
		parseProxyServerInfo();

		printMsg("Generating java command");

		String javaCmd = "";
		String osstr = System.getProperty("os.name", "");


		// Each fragment is either empty or carries its own spaces, so plain concatenation keeps
		// the tokens apart.
		String sOtherCmd = sSpecifiedOtherJavaOptions + sSpecifiedMaxJavaHeap + sSpecifiedProxyServerInfo;

		// On Windows the script command quotes the java path and each path argument so that paths
		// with spaces stay whole; javaw starts without a console window.
		if (osstr.startsWith("Windows")) {
			sClientCacheDir = preAgentSupport.getSimpleProp(sWindowsDirProp, false);

			sPolicyAgentJarPath = sPrePolicyAgentDir + sPolicyAgentJar;

			sPolicyAgentScriptPath = sPrePolicyAgentDir + sPolicyAgentBat;

			javaCmd = "\"" + sJavaHome + separator + "bin" + separator + "javaw\"";

			sInvokeCmd = javaCmd + sDPreUserDir + "\"" + sRevPrePolicyAgentDir + "\"" + " " + sOtherCmd + " -jar " + "\"" + sPolicyAgentJarPath + "\"" + (" " + sCodeBase);
		}
		else {
			sClientCacheDir = preAgentSupport.getSimpleProp(sUnixDirProp, false);
			sPolicyAgentJarPath = sPrePolicyAgentDir + sPolicyAgentJar;

			sPolicyAgentScriptPath = sPrePolicyAgentDir + sPolicyAgentSh;

			javaCmd = sJavaHome + separator + "bin" + separator + "java";

			sInvokeCmd = javaCmd + sDPreUserDir + sRevPrePolicyAgentDir + " " + sOtherCmd + " -jar " + sPolicyAgentJarPath + " " + sCodeBase;

		}

		/* The same command as an argument list: each path, the heap and each proxy pair stay one argument */
		Vector vInvokeArgs = new Vector();
		// Quotes are stripped because exec passes each array element as one argument, with no
		// shell parsing.
		vInvokeArgs.add(javaCmd.replace("\"", ""));
		vInvokeArgs.add(sDPreUserDir.trim() + sRevPrePolicyAgentDir);
		// Other options are split on whitespace, one argument per token.
		vInvokeArgs.addAll(Collections.list(new StringTokenizer(sSpecifiedOtherJavaOptions)));
		if (!sSpecifiedMaxJavaHeap.equals("")) vInvokeArgs.add(sSpecifiedMaxJavaHeap.trim());
		// A space is put in front before splitting on " -D", so element 0 is always empty and
		// skipped; e.g. " -Da=1 -Db=2 " trims and splits to ["", "a=1", "b=2"], giving -Da=1 and
		// -Db=2, while an empty fragment gives one element and adds nothing.
		String[] sProxyPairs = (" " + sSpecifiedProxyServerInfo.trim()).split(" -D");
		for (int i = 1; i < sProxyPairs.length; i++) vInvokeArgs.add("-D" + sProxyPairs[i].trim());
		vInvokeArgs.add("-jar");
		vInvokeArgs.add(sPolicyAgentJarPath);
		vInvokeArgs.add(sCodeBase);

		printMsg(("sClientCacheDir from config.properties is: " + ((sClientCacheDir != null)?
			sClientCacheDir : "null")));

		// CONFIG is added to both command forms only when WINDOWS_DIR or UNIX_DIR is set, so the
		// two forms stay in step.
		if ((sClientCacheDir != null) && !sClientCacheDir.equals("")) { sInvokeCmd += (" " + sConfig); vInvokeArgs.add(sConfig); }

		printMsg("Preparing PolicyAgent script");
		// The script is written before launch; if writing fails it throws, and the process is
		// never started.
		preparePolicyAgentScript();

		sMsg = PolicyAgentLocale.getLocaleString(sLaunching);
		preDialog.setText(sMsg);
		printMsg("\nLaunching PolicyAgent");
		printMsg(sInvokeCmd);
		// The child's stdout and stderr each get their own draining thread that writes into the
		// debug log.
		proc = Runtime.getRuntime().exec((String[]) vInvokeArgs.toArray(new String[0]));
		inputProcStream = proc.getInputStream();
		errorProcStream = proc.getErrorStream();
		inputProcThread = new InputErrorThread(this, inputProcStream);
		errorProcThread = new InputErrorThread(this, errorProcStream);
		inputProcThread.start();
		errorProcThread.start();
		preDialog.hideDialog();
	    }
	    catch (Throwable e) {
        	exceptionHandler(e);
	    }
        }
  }

  /**
   * Opens the log in the working folder and points both System.out and System.err at it, so
   * printMsg output and stack traces land there. It must run after the folder gains its trailing
   * separator, because the file name is appended directly. Any failure shows a dialog and leaves
   * logging off.
   */
  private boolean createDebugLog() {

	try {
		debugFile = new File(sPrePolicyAgentDir+sDebugFile);
		debugFileStream = new FileOutputStream(debugFile);
		debugStream = new PrintStream(debugFileStream);
		System.setErr(debugStream);
		System.setOut(debugStream);
		// Autoflushing writer over the same stream, shared with InputErrorThread.
		debugLog = new PrintWriter(debugStream, true);
		bDebug = true;
		return true;
        }
        catch (Exception e) {
		String localeString = PolicyAgentLocale.getLocaleString(sDebugLogFailure);
		JOptionPane.showMessageDialog(frame, localeString, sLocaleTitle, JOptionPane.ERROR_MESSAGE);
		e.printStackTrace();
		bDebug = false;
		return false;
	}
  }

  private void writeString(FileWriter writer, String sString) throws Exception {
	writer.write(sString);
  }

  private void printMsg(String msg) {
        if (bDebug) System.out.println(msg);
  }

  /**
   * Builds " -mx<N>M " from MAX_JAVA_HEAP, or else from the config key mx, e.g. 512 gives "
   * -mx512M "; a null or empty value leaves the fragment empty.
   */
  private void parseMaxJavaHeap() {
	try {
			sMaxJavaHeap = getParameter(sMaxJavaHeapProp);
			if ((sMaxJavaHeap != null) && !sMaxJavaHeap.equals("")) {
			 	sSpecifiedMaxJavaHeap = " -" + sMxProp + sMaxJavaHeap + "M ";
			}
			else {
				sMaxJavaHeap = preAgentSupport.getSimpleProp(sMxProp, false);
				if ((sMaxJavaHeap != null) && !sMaxJavaHeap.equals(""))
				 sSpecifiedMaxJavaHeap = " -" + sMxProp + sMaxJavaHeap + "M ";
			}
	}
	catch (Exception e) {
		printMsg("\nA problem was encountered while attempting to access the config.properties file in "+sPrePolicyAgentDir+" for Max Java Heap.\n");
		sSpecifiedMaxJavaHeap = "";
	}

	printMsg("\n" + sMaxJavaHeapProp + " = " + sSpecifiedMaxJavaHeap + "\n");
  }

  /**
   * Passes OTHER_JAVA_OPTIONS through unchanged, padded with spaces, taken from the parameter or
   * else from the config key of the same name.
   */
  private void parseOtherJavaOptions() {
	try {
		sOtherJavaOptions = getParameter(sOtherJavaOptionsProp);
			if ((sOtherJavaOptions != null) && !sOtherJavaOptions.equals("")) {
				sSpecifiedOtherJavaOptions = " " + sOtherJavaOptions + " ";
			}
			else {
		 		sOtherJavaOptions = preAgentSupport.getSimpleProp(sOtherJavaOptionsProp, false);

				if ((sOtherJavaOptions != null) && !sOtherJavaOptions.equals(""))
					sSpecifiedOtherJavaOptions = " " + sOtherJavaOptions + " ";
			}
	}
	catch (Exception e) {
			printMsg("\nA problem was encountered while attempting to access the config.properties file in "+sPrePolicyAgentDir+" for Other Java Options.\n");
			sSpecifiedOtherJavaOptions = "";
	}

	printMsg("\n" + sOtherJavaOptionsProp + " = " + sSpecifiedOtherJavaOptions + "\n");
   }

  /**
   * The HTML parameter wins; config values are read only when it yields an empty fragment.
   */
  private void parseProxyServerInfo() {

	parseProxyServerInfoFromHtml();
	if ((sSpecifiedProxyServerInfo == null) || (sSpecifiedProxyServerInfo.equals(""))) parseProxyServerInfoFromConfig();
	else printMsg("\n" + sProxyServerInfoProp + " = " + sProxyServerInfo + "\n");
  }

  private void parseProxyServerInfoFromHtml() {
	try {
		sProxyServerInfo = getParameter(sProxyServerInfoProp);
		if ((sProxyServerInfo != null) && !sProxyServerInfo.equals("")) {
			// With two or more pairs, e.g. "http.proxyHost^h|http.proxyPort^80" becomes "
			// -Dhttp.proxyHost=h -Dhttp.proxyPort=80 ".
			if (sProxyServerInfo.indexOf(cProxyServerInfoPairSep) != -1) {
				/* It has two or more pairs of proxy host and port information */
				String realEq = sProxyServerInfo.replace(cProxyServerInfoSep, '=');
				String desc = "";
				int len = sProxyServerInfo.length();
				// Indexing realEq with the original length is sound, since replace swaps
				// characters one for one.
				for (int g=0; g<len; g++) {
					if (realEq.charAt(g) == cProxyServerInfoPairSep) {
						desc += " -D";	/* Converting "|" to " -D" */
					} else {
						String substr = realEq.substring(g, g+1);
						desc += substr;
					}
				} 
				sSpecifiedProxyServerInfo = " -D" + desc + " ";
			} else if (sProxyServerInfo.indexOf(cProxyServerInfoSep) != -1) {
				/* It has only one pair of proxy host and port information */
				String realEq = sProxyServerInfo.replace(cProxyServerInfoSep, '=');
				// With a single pair, e.g. "socksProxyHost^s" gives " -DsocksProxyHost=s ".
				sSpecifiedProxyServerInfo = " -D" + realEq + " ";
			} else {
				/* Ignore invalid proxy server information */
				sSpecifiedProxyServerInfo = "";
				// A value with neither separator is dropped, so parseProxyServerInfo falls back to
				// the config.
				printMsg("\n" + sProxyServerInfoProp + "=" + sProxyServerInfo + " is ignored.\n");
			}
		} else {
			/* No value specified from html */
			sSpecifiedProxyServerInfo = "";
			printMsg("\nNo value or \"\" is specified for " + sProxyServerInfoProp + ".\n");
		}
	}
	catch (Exception e) {
		sSpecifiedProxyServerInfo = "";
		printMsg("\nCannot parse " + sProxyServerInfoProp +"=" + sProxyServerInfo + "\n");
	}
  }

  /**
   * Collects each non-empty host and port key from the config in a fixed order, each as "
   * -Dkey=value". The pairs are independent, so a port can appear without its host.
   */
  private void parseProxyServerInfoFromConfig() {
	String desc = "";
	try {
		String sTPHost = preAgentSupport.getSimpleProp(sHttpProxyHostProp, false);
		if ((sTPHost != null) && !sTPHost.equals("")) {
			desc += " -D" + sHttpProxyHostProp + "=" + sTPHost;
		}
		String sTPPort = preAgentSupport.getSimpleProp(sHttpProxyPortProp, false);
		if ((sTPPort != null) && !sTPPort.equals("")) {
			desc += " -D" + sHttpProxyPortProp + "=" + sTPPort;
		}
		String sTFHost = preAgentSupport.getSimpleProp(sFtpProxyHostProp, false);
		if ((sTFHost != null) && !sTFHost.equals("")) {
			desc += " -D" + sFtpProxyHostProp + "=" + sTFHost;
		}
		String sTFPort = preAgentSupport.getSimpleProp(sFtpProxyPortProp, false);
		if ((sTFPort != null) && !sTFPort.equals("")) {
			desc += " -D" + sFtpProxyPortProp + "=" + sTFPort;
		}
		String sTSHost = preAgentSupport.getSimpleProp(sSocksProxyHostProp, false);
		if ((sTSHost != null) && !sTSHost.equals("")) {
			desc += " -D" + sSocksProxyHostProp + "=" + sTSHost;
		}
		String sTSPort = preAgentSupport.getSimpleProp(sSocksProxyPortProp, false);
		if ((sTSPort != null) && !sTSPort.equals("")) {
			desc += " -D" + sSocksProxyPortProp + "=" + sTSPort;
		}
		// Assigned only after all six reads succeed; any exception throws away the partial result.
		sSpecifiedProxyServerInfo = desc;
	}
	catch (Exception e) {
		printMsg("\nA problem was encountered while attempting to access the config.properties file in "+sPrePolicyAgentDir+" for Proxy Server Info.\n");
		sSpecifiedProxyServerInfo = "";
	}
  }

  /**
   * Writes a two-line script, an echo followed by the space-joined command, creating or
   * overwriting the file at sPolicyAgentScriptPath. A failure to open or to write shows a dialog
   * and rethrows.
   */
  private void preparePolicyAgentScript() throws Exception {

	try {
		paScriptFile = new File(sPolicyAgentScriptPath);
		paScriptFileWriter = new FileWriter(paScriptFile);
	}
	catch (Exception e) {
		displayErrorDlg(PolicyAgentLocale.getLocaleString(sPolicyAgentScriptFailure) + sPolicyAgentScriptPath);
                throw e;
	}

	try {
		writeString(paScriptFileWriter, "echo \"Launching the Solution ...\"\n\n");
		writeString(paScriptFileWriter, sInvokeCmd+"\n");
		paScriptFileWriter.flush();
		paScriptFileWriter.close();
	}
	catch (Exception e) {
		displayErrorDlg(PolicyAgentLocale.getLocaleString(sPolicyAgentScriptFailure) + sPolicyAgentScriptPath);
		throw e;
	}
  }

  /**
   * Copies the URL body to the file in 8000-byte chunks with caching turned off, so a fresh copy
   * is fetched each time. The nested finally blocks close the file and the connection stream even
   * when the copy fails, and an IOException shows the source and target, then rethrows.
   */
  private void downloadFile(URL url, File file) throws Exception {
	try {
		URLConnection u_Conn = url.openConnection();
        	u_Conn.setUseCaches(false);
		InputStream uIn = u_Conn.getInputStream();
		try {
     		 	FileOutputStream fos = new FileOutputStream(file);
			try {
				BufferedOutputStream of = new BufferedOutputStream(fos);
				BufferedInputStream inf = new BufferedInputStream(uIn);
				int i = 0;
				byte buffer[] = new byte[8000];
				while ((i = inf.read(buffer, 0, 7999)) != -1)
				of.write(buffer, 0, i);
				of.flush();
				of.close();
			}

			finally {
            	    		// Runs on both paths, so the file handle is released even when the
            	    		// copy throws.
            	    		fos.flush();
            	    		fos.close();
			}
		}
		finally {
        		uIn.close();
    		}
	}
	catch (IOException e) {
		displayErrorDlg(PolicyAgentLocale.getLocaleString(sDownloadError) + url.toString() + " --> " + file.toString());
		throw e;
	}
  }

  /**
   * Closes the log streams only if they were opened, then the child's output and error pipes and
   * its stdin; the child process itself is left running.
   */
  public void stop() {
	if (bDebug) {
	  try {
		debugFileStream.close();
		debugStream.close();
		debugLog.close();
	  }
	  catch (IOException e) {}
	}
	try {
		if (inputProcStream != null) inputProcStream.close();
		if (errorProcStream != null) errorProcStream.close();
		if (proc != null) proc.getOutputStream().close();
	}
	catch (IOException e) {}
  }

  private void displayErrorDlg(String el_message) {
  	JOptionPane.showMessageDialog(frame, el_message, sLocaleTitle, JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Both overloads print the stack trace, to the debug log once System.err has been redirected,
   * and hide the status dialog if one exists.
   */
  private void exceptionHandler(Exception e) {
  	e.printStackTrace();
  	if (preDialog != null) preDialog.hideDialog();
  }

  private void exceptionHandler(Throwable e) {
  	e.printStackTrace();
	if (preDialog != null) preDialog.hideDialog();
  }

}

// Does the browser Java Plug-in's part for PrePolicyAgent: gives it an AppletStub with the
// code base (args[0]) and the page's parameters (the other args, as NAME=VALUE), calls
// init() and start(), and stop() when Enter is pressed, as when the page is left.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Properties;

public class AppletHost implements AppletStub {

  private URL urlCode = null;
  private Properties params = new Properties();

  public AppletHost(String[] args) throws Exception {
	urlCode = new URL(args[0]);
	for (int i = 1; i < args.length; i++) {
		int pos = args[i].indexOf('=');
		params.setProperty(args[i].substring(0, pos), args[i].substring(pos + 1));
	}
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return urlCode; }
  public URL getCodeBase() { return urlCode; }
  public String getParameter(String name) { return params.getProperty(name); }
  public AppletContext getAppletContext() { return null; }
  public void appletResize(int width, int height) {}

  public static void main(String[] args) throws Exception {
	PrePolicyAgent applet = new PrePolicyAgent();
	applet.setStub(new AppletHost(args));
	System.out.println("Press Enter to leave the page.");
	applet.init();
	applet.start();
	System.in.read();
	try {
		applet.stop();
	}
	finally {
		System.exit(0);
	}
  }
}

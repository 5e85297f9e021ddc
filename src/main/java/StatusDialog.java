/*
 * Builds a small status window with a working icon on the left and a message in the centre, then
 * shows it at once during construction. The title is a localized string looked up by key. The
 * class extends JFrame but displays a separate inner frame, which hideDialog, showDialog and
 * setText act on.
 */
import com.i2.ds.core.sharedimages.XLImages;
import com.i2.ds.install.policyagent.PolicyAgentLocale;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

//|-------------------------------------------------------------------------------------
//|    Status Dialog
//|-------------------------------------------------------------------------------------

class StatusDialog extends JFrame
{
	JFrame frame;
	JLabel text; 
	String sSDTitle = "PPA_SDTitle";
	String sSpacer  = "    ";

	private int nSizeX = 580;
	private int nSizeY = 105;

	StatusDialog(Object o,String msg)
	{
	   Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		XLImages xlImages = new XLImages();
		ImageIcon image = new ImageIcon(xlImages.getClass().getResource("explore.gif"));
		//Construct a simple window which will show the status to the user
		frame = new JFrame();
		
	       frame.setIconImage(image.getImage());
		frame.setSize(this.nSizeX,this.nSizeY);
		
	       // Centres the window using integer division. On a 1920x1080 screen this gives (960-290,
	       // 540-52), which is (670, 488).
	       frame.setLocation(screenSize.width/2-nSizeX/2, screenSize.height/2-nSizeY/2);
		
		text = new JLabel(sSpacer+msg);
		// The relative path is resolved against the package of o's class, so the caller's class
		// decides where the icon is found.
		JLabel icon = new JLabel(new ImageIcon(o.getClass().getResource("com/i2/ds/install/policyagent/working.gif")));
		frame.getContentPane().add(icon,"West");
		frame.getContentPane().add(text,"Center");
		String sTitle = PolicyAgentLocale.getLocaleString(sSDTitle);
		frame.setTitle(sTitle);

		frame.setVisible(true);
	}

	public void hideDialog(){frame.setVisible(false);}
	public void showDialog(){frame.setVisible(true);}
	/**
	 * The spacer is added again here, so updated text keeps the same indent as the first message.
	 */
	public void setText(String s){text.setText(sSpacer+s);}
}

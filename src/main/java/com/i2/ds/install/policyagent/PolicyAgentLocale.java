/*
 * Loads the PolicyAgent resource bundle once, when the class is initialized, and returns localized
 * strings looked up by key.
 */
package com.i2.ds.install.policyagent;

import java.util.ResourceBundle;

public class PolicyAgentLocale 
{
    public  static ResourceBundle rb = null; 
    
    static
    {
		rb = ResourceBundle.getBundle("com.i2.ds.install.policyagent.PolicyAgent");
    }
    
    public static String getLocaleString(String sKey)
    {
		return rb.getString(sKey);
    }
}

package com.i2.ds.install.policyagent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class AgentSupport
{
    private static String policyStart1 = "grant codeBase ";
    private static String policyStart2 = "grant";
    private static String policyEnd = " {";
    private static String policyTerm = "};\n";
    private static String replaceLoc = "{cache_loc}";
	private static String javaSep = "${/}";

    private static String userHome = System.getProperty("user.home");
    private static String javaHome = System.getProperty("java.home");
    private static String sep = System.getProperty("file.separator");
    private static String sPreUserDirProp = "preuser.dir";
    private static String sPreUserDir = "";

    // error messages
    private final static String sPolicyError = "Error: unable to find the 'policy.url' entries in the java.security file";
    private final static String sTmpFileError = "Error: unable to create a back up file for java.security ";
    private final static String sPropError = "Unable to find the property in the config.properties file: ";
    private final static String sPOLICY_FILE_Error = "An illegal value was found in the config.properties file's POLICY_FILE value: ";

	
    private Hashtable policyFileObject = new Hashtable();


    private Properties configProps = new Properties();
    private int writePolicyIndex;

    /**
     * Reads the config.properties file and maps the data into the Properties object
     */
    public AgentSupport() throws Exception
    {
	    // see if we have a preuser.dir system properties set
		sPreUserDir = System.getProperty(sPreUserDirProp,"");

		// now format the preuser.dir correctly
		if(!sPreUserDir.equals(""))
		{
				// insure that there is a trailing char separator!
				if (!sPreUserDir.endsWith(sep))
						sPreUserDir = sPreUserDir +sep;
		}

		try
		{
            FileInputStream fis = null;
		    String sPath = "";
			
		    if(!sPreUserDir.equals(""))
				   sPath = sPreUserDir +"config.properties";
			else
				   sPath = "config.properties";
			
            System.out.println("Reading config.properties: " + sPath);
			
            fis = new FileInputStream(sPath);

            configProps.load(fis);
            fis.close();

        }
		catch(Exception ex)
		{
            System.out.println("Error detected while attempting to open the config.properties file...");
            throw ex;

        }

    }    // end of AgentSupport() for the preuser.dir replacement


	
    public AgentSupport(String sDir) throws Exception
    {
	
        try
		{
		    String sPath = sDir + "config.properties";
            FileInputStream fis = new FileInputStream(sPath);

            configProps.load(fis);
            fis.close();

        }catch(Exception ex)
		{
            System.out.println("Error detected while attempting to open the config.properties file...");
            throw ex;
        }

    }   // end of AgentSupport()

    /**
     *   Retrieve a simple property value.
     */
    public String getSimpleProp(String sProp,boolean bRequired) throws Exception
    {
	String sSysProp_Value = System.getProperty(sProp,null);
	System.out.println("From system property: " + sProp + "=" + sSysProp_Value);
	if(null != sSysProp_Value)
	    	return sSysProp_Value;
	
        String sValue = configProps.getProperty(sProp);

        if(null == sValue)
        {
            if(bRequired)
            {
                System.out.println(sPropError + sProp);
                throw new Exception(sPropError + sProp);
            }

            return null;
        }
	
	System.out.println("From config.property: " + sProp + "=" + sValue);

        return sValue;

    }  // end of getSimpleProp()

    /**
     *   Retrieve a multi-specific property value.
     */
    public Vector getListProp(String sProp,boolean bRequired) throws Exception
    {
        Vector vProp = new Vector();
        String sValue = "";
        String sIndexedProp = "";
        int nIndex = 1;

        while(true)
        {
            sIndexedProp = sProp + "." + nIndex;
            sValue = configProps.getProperty(sIndexedProp);

            if(null== sValue)
            {
                if(vProp.isEmpty())
                {
                    if(bRequired)
                    {
                        System.out.println(sPropError + sProp);
                        throw new Exception(sPropError + sProp);
                    }
                    
                    return null;
                }
                else
                    break;
            }

            vProp.add(sValue);

            nIndex++;
        }   //end of while()

        return vProp;

    }   // end of getListProp()

    /**
     *   See if the JVM_VERSION is compatible with the version of the java
     *   that is planned to be used in the directory.
     *   <p>
     *   Throw an exception if there are any problems executing the verification
     *   test.
     */
    public boolean testVersion() throws Exception
    {
	String v1=System.getProperty("java.version");
        String v2 = getSimpleProp("JVM_VERSION",true);

		if ((v1!=null && !v1.equals("")) && (v2!=null && !v2.equals("")))
		{
			System.out.println("java.version from System Properties is " + v1);
			System.out.println("JVM_VERSION from config.properties is " + v2);

		String v1rev = "";
		int v1len=0;
		char [] v1arr;
                int v1i=0;

		v1rev = v1;
		v1len=v1.length();
    
	
                /*  The following code is to handle the IBM JRE version string ("IBM version 1.4.2").
                **  IBM version string contains alphabets and therefore breaks the logic used to check the versions.
                */
                
                v1arr = new char[v1len+1];
                v1.getChars(0,v1len,v1arr,0);

                for (v1i=0; v1i<v1len; v1i++)
                {
                   if (v1arr[v1i] >= '0' && v1arr[v1i] <= '9')
                       break;
                }
                if(v1i > 0 && v1i < v1len)
                   v1rev = v1.substring(v1i);
                else if(v1i == 0) 
                    v1rev = v1;
                else 
                   throw (new Exception("No digits in the JRE version string"));

               // Making sure that there's no trailing string in the revised version number
               v1 = v1rev;
               v1len = v1.length();
               v1arr = new char[v1len+1];
               v1.getChars(0,v1len,v1arr,0);

               for (v1i=0; v1i<v1len; v1i++)
               {
                  if ((v1arr[v1i] < '0' || v1arr[v1i] > '9') && (v1arr[v1i] != '.') && (v1arr[v1i] != '_'))
                  break;
               }
               if (v1i > 0 && v1i < v1len)
                  v1rev = v1.substring(0, v1i);
               else if (v1i == v1len)
                  v1rev = v1;
               else
                    throw (new Exception("No digits in the JRE version string"));

                System.out.println("revised java.version is "+v1rev);

		CompVer v3=new CompVer(this,v2,v1rev);

		if (v3.compver()<=0) 
			return true;
		else
			return false;
		}
		else
		{
			return false;
		}	
    }   // end of testVersion()

    /**
     *   Read the entire policy file into memory so that it may be manipulated.
     */
    private void readPolicyFile(String sfileName) throws IOException
    {
	   Vector vObj_Gather_All = new Vector();
	    File inputFile = new File(sfileName);
        String sCodeBase = "";
        Vector vProp;
        Enumeration enumFields;

        if(!inputFile.exists())
            return;

	   BufferedReader inputFP = new BufferedReader(new FileReader(inputFile));
	   String line;

	   while(null != (line = inputFP.readLine()))
		  vObj_Gather_All.add(line);

	   enumFields = vObj_Gather_All.elements();

        while(enumFields.hasMoreElements())
        {
            String sData = (String)enumFields.nextElement();
            vProp = new Vector();

            // is this a valid entry that we are looking for
            int pos;
            if((pos = sData.indexOf(policyStart1)) == 0)
                sCodeBase = sData.substring(policyStart1.length(),sData.length()-policyEnd.length());
            else if((pos = sData.indexOf(policyStart2)) == 0)
                sCodeBase = "";
            else
                continue;  // we still have not found what we are looking for!

            // gather up all the permission property for codeBase
            while(enumFields.hasMoreElements())
            {
                sData = (String)enumFields.nextElement();

                if(sData.indexOf("};") != -1)
                    break;

                vProp.add(sData);
            }

            policyFileObject.put(sCodeBase,vProp);
        }

    }  // end of readPolicyFile()


    /**
     *   Display the contents of the policy file object.
     */
    private void displayPermissionObject(String sMsg)
    {
        System.out.println(sMsg);

        Enumeration enumFields = policyFileObject.keys();

        while(enumFields.hasMoreElements())
        {
            String sCodeBase = (String)enumFields.nextElement();
            System.out.println("\n\n[" + sCodeBase +"]");

            Vector vPermissions = (Vector)policyFileObject.get(sCodeBase);
            Enumeration enumFields2 = vPermissions.elements();

            while(enumFields2.hasMoreElements())
            {
                String sPermission = (String)enumFields2.nextElement();
                System.out.println("   " + sPermission);
            }
        }

        System.out.println("\n\n");
    }


	/**
	 *   Get a copy of the file that is the security file.  The file will
	 *   be returned in a vector.
	 *   <p>
	 */
	private Vector readSecurityFile(String sfileName) throws IOException
	{
	Vector vObj_Gather_All = new Vector();
	File inputFile = new File(sfileName);

	BufferedReader inputFP = new BufferedReader(new FileReader(inputFile));

	String line;

	while(null != (line = inputFP.readLine()))
		vObj_Gather_All.add(line);

	return vObj_Gather_All;

	}   // end of readSecurityFile()

	/**
	 *   Write a string to an output stream.
	 */
	private void writeLine(FileOutputStream ops,String sData)throws Exception
	{
		ops.write((sData+"\n").getBytes());
		ops.flush();
	}


    private void print(String s)
	{
		System.out.println(s);
    }

    /**
     *   Modify the policy file to include the appropriate information.  This
     *   routine handles the modifications by creating a hashtable keyed by
     *   codeBase, so that permission entries can be merged into existing
     *   entries.  The information is stored into the policy file when complete.
     */
    public void modifyPolicyFile(String sCWD) throws Exception
    {
		String sData;
		Vector vObj_CodeBase = new Vector();
		Vector vObj_Entries = new Vector();
		Enumeration enumFields;

		System.out.println("Entering the Policy File Modification Stage...");

		// read in the configuration information into the vectors
		vObj_CodeBase = getListProp("CODEBASE",true);
		vObj_Entries = getListProp("PERMISSION_ENTRY",true);
		String sPolicyFile = getSimpleProp("POLICY_FILE",true);

		// Adjust the installation location to account for java separator characters
		String sNewLoc = sCWD;
		String sLoc = "";
		int pos = -1;

		while((pos = sNewLoc.indexOf(sep)) != -1)
		{
			sLoc += sNewLoc.substring(0,pos) + javaSep;
			sNewLoc = sNewLoc.substring(pos+1);
		}

		sNewLoc = sLoc + sNewLoc;

		System.out.println("After processing, the installation location used for " + replaceLoc + " replacement is: " + sNewLoc);

		// now go through the list and replace any occurrence with the *new* location
		Vector vObj_Entries_Subst = new Vector();
		enumFields = vObj_Entries.elements();

		while(enumFields.hasMoreElements())
		{
			sData = (String)enumFields.nextElement();

			if((pos = sData.indexOf(replaceLoc)) != -1)
			{
				System.out.println("original permission: " + sData);
				sData = sData.substring(0,pos) + sNewLoc + sData.substring(pos+replaceLoc.length());
				System.out.println("modified permission: " + sData);
			}

			vObj_Entries_Subst.add(sData);
		}

		// read in the correct policy file
		String sPolicy_FileName;

		sPolicy_FileName = getPolicyFileName();

		System.out.println("The policy File being created/modified is in: " + sPolicyFile);
		System.out.println("     Specifically ---> " + sPolicy_FileName);


		readPolicyFile(sPolicy_FileName);
		displayPermissionObject("\n------------------\nPolicy File object BEFORE insertion:");

		// modify the internal codeBase entries
		enumFields = vObj_CodeBase.elements();

		while(enumFields.hasMoreElements())
		{
			String sCodeBase = (String)enumFields.nextElement();
			Vector vPermissions;

			// see if this codeBase is already in the hashtable
			if(policyFileObject.containsKey(sCodeBase))
			{
				System.out.println("Modifying existing codeBase: " + sCodeBase);
				vPermissions = (Vector)policyFileObject.get(sCodeBase);

				// modify the existing vector to incorporate the new permission
				Enumeration permFields = vObj_Entries_Subst.elements();

				while(permFields.hasMoreElements())
				{
					String sPerm = "  " + permFields.nextElement();

					// see if the permission is the same, if it isn't add the permission
					if(!vPermissions.contains(sPerm))
						vPermissions.add(sPerm);
				}
			}
			else
			{
				System.out.println("Creating new codeBase: " + sCodeBase);
				vPermissions = new Vector();

				// create new vector holding codeBase permission
				Enumeration enum_perms = vObj_Entries_Subst.elements();

				while(enum_perms.hasMoreElements())
					vPermissions.add("  " + enum_perms.nextElement());
			}

			// store the codeBase's permissions in the hashtable
			policyFileObject.put(sCodeBase,vPermissions);
		}   // end of while()

		// insure that the required permissions are granted to the installation and server codebases
		String sTmpE = null;
		Vector vP = null;
		sTmpE = sCWD.replace('\\','/');
		String sFileUrlCodeBase = "\"file:" + sTmpE + "/-\"";
		String sAllPermission = "  permission java.security.AllPermission;";
		String sCreateClassLoaderPermission = "  permission java.lang.RuntimePermission \"createClassLoader\";";
		String sGetClassLoaderPermission = "  permission java.lang.RuntimePermission \"getClassLoader\";";
		String sSetContextClassLoaderPermission = "  permission java.lang.RuntimePermission \"setContextClassLoader\";";
		
		// insure that the PnP Server's AppStarter.jar has java.security.AllPermission
		String sServer = "";
		String sCodeBase_ASjar = "";
		sServer = getSimpleProp("PNP_SERVER",true);
		sCodeBase_ASjar = "\"" + sServer + "AppStarter.jar" + "\"";

		if(policyFileObject.containsKey(sCodeBase_ASjar))
		{
			vP = (Vector)policyFileObject.get(sCodeBase_ASjar);
			if(!vP.contains(sAllPermission))
				vP.add(sAllPermission);
		}
		else
		{
			vP = new Vector();
			vP.add(sAllPermission);
		}

		policyFileObject.put(sCodeBase_ASjar,vP);

		// insure that the PnP Server tools directory grants classLoader permissions
		sServer = "";
		String sCodeBase_PlafJar = "";
		sServer = getSimpleProp("PNP_SERVER",true);
		sCodeBase_PlafJar = "\"" + sServer + "tools/i2FrogPlaf.jar" + "\"";
	
		if(policyFileObject.containsKey(sCodeBase_PlafJar))
		{
			vP = (Vector)policyFileObject.get(sCodeBase_PlafJar);
			if(!vP.contains(sCreateClassLoaderPermission))
				vP.add(sCreateClassLoaderPermission);
			if(!vP.contains(sGetClassLoaderPermission))
				vP.add(sGetClassLoaderPermission);
			if(!vP.contains(sSetContextClassLoaderPermission))
				vP.add(sSetContextClassLoaderPermission);
		}
		else
		{
			vP = new Vector();
			vP.add(sCreateClassLoaderPermission);
			vP.add(sGetClassLoaderPermission);
			vP.add(sSetContextClassLoaderPermission);
		}

		policyFileObject.put(sCodeBase_PlafJar,vP);

		
		if(policyFileObject.containsKey(sFileUrlCodeBase))
		{
			vP = (Vector)policyFileObject.get(sFileUrlCodeBase);
			if(!vP.contains(sAllPermission))
				vP.add(sAllPermission);
		}
		else
		{
			vP = new Vector();
			vP.add(sAllPermission);
		}

		policyFileObject.put(sFileUrlCodeBase,vP);

		displayPermissionObject("\n------------------\nPolicy File object AFTER insertion:");

		// rewrite the policy file with the correct entries included
		FileOutputStream outFile = new FileOutputStream(sPolicy_FileName);

		writeLine(outFile,"/* Policy file automatically modified by Example Vendor*/");
		writeLine(outFile,"/* DO NOT EDIT */\n");
		enumFields = policyFileObject.keys();

		while(enumFields.hasMoreElements())
		{

			String sCodeBase = (String)enumFields.nextElement();
			Vector v_Final = (Vector)policyFileObject.get(sCodeBase);

			if(sCodeBase.equals(""))
			{
				sData = policyStart2 + sCodeBase + policyEnd;
				writeLine(outFile,sData);
			}
			else
			{
				sData = policyStart1 + sCodeBase + policyEnd;
				writeLine(outFile,sData);
			}


			Enumeration permFields = v_Final.elements();
			String sPerm;

			while(permFields.hasMoreElements())
			{
				sPerm = (String)permFields.nextElement();
				writeLine(outFile,sPerm);
			}

			writeLine(outFile,policyTerm);
		}

		outFile.close();

    }   // end of modifyPolicyFile()


	private void insertServer(FileOutputStream outSecurity, String server) throws Exception
	{
			writeLine(outSecurity, "policy.url." + String.valueOf(writePolicyIndex) + "=" + server + "\n");
			writePolicyIndex++;
	}

	/**
	*
	*	if index is -1 then the entry server will be placed at the end of the list
	*/
	private void addPolicy(Vector vobj, String server, int index)
	{
		if(vobj.contains(server))
		{
			System.out.println("Policy array already contains " + server);
			return;
		}

		if (index==-1)
		{
			System.out.println("Appending policy server to the end of the list: " + server);
			vobj.add(server);
		}
		else
		{
			System.out.println("Appending policy server '" + server + "' at index: " + index);
			vobj.add(index,server);
		}
	}

    /**
     *   Back up the java.security file and insert the configured POLICY_URL
     *   entries into its policy.url list.
     */
    public void modifySecurityFile() throws Exception
    {
		String sLine;
		String sPolicy_UrlIndex;
		int found = 0;
		int index = 0;
		Vector policyUrls;

		System.out.println("About to configure the java.security file...");
		System.out.println("Entering the Security File Modification Stage...");

		policyUrls = getListProp("POLICY_URL", false);
		sPolicy_UrlIndex = getSimpleProp("POLICY_URL_INDEX",true);
		index = Integer.parseInt(sPolicy_UrlIndex);
		System.out.println("Policy Index: " + index);

		if(null == policyUrls)
		{
			System.out.println("No POLICY_URL entries were found so the policy file will not be modified");
			return;
		}

		// create a backup of the java.security file
		FileOutputStream outSecurity;
		File securityBackup;

		System.out.println("Creating a backup file for the original java.security file...");

		try
		{
				securityBackup = File.createTempFile("java.security",".backup");
		}
		catch (Exception ex)
		{
				String sError = sTmpFileError + "under the directory: " + System.getProperty("java.io.tmpdir",null);
				System.out.println(sError);
				throw new Exception(sError);
		}

		System.out.println("Backing up the original java.security file to " + securityBackup.toString());

		outSecurity = new FileOutputStream(securityBackup);

		String sSecurityFile = getSecurityFileName();

		System.out.println("Security file to modify: " + sSecurityFile);

		Vector vObj_SecurityFile = readSecurityFile(sSecurityFile);

		// copy to the backup file all the data before modification*
		Enumeration enumFields_Security = vObj_SecurityFile.elements();
		sLine = "";

		while(enumFields_Security.hasMoreElements())
		{
			sLine = (String)enumFields_Security.nextElement();
			writeLine(outSecurity,sLine);
		}

		outSecurity.close();

		//   start writing the original contents before the policy.url's
		outSecurity = new FileOutputStream(sSecurityFile);
		enumFields_Security = vObj_SecurityFile.elements();

		sLine = "";

		while(enumFields_Security.hasMoreElements())
		{
			sLine = (String)enumFields_Security.nextElement();

			if(sLine.indexOf("policy.url") == 0)
			{
				found = 1;
				break;
			}
			else
				writeLine(outSecurity,sLine);
		}

		if(found == 0)
		{
			System.out.println(sPolicyError);
			throw new Exception(sPolicyError);
		}

		//   collect the existing system policy.url entries
		Vector vPolicy_Entries = new Vector();
		int nFileEntryCount = 0;
		
		while(sLine.indexOf("policy.url") != -1)
		{
			sLine = sLine.substring(sLine.indexOf("=")+1);
			vPolicy_Entries.add(sLine);
			nFileEntryCount++;

			if(enumFields_Security.hasMoreElements())
				sLine = (String)enumFields_Security.nextElement();

			if(!enumFields_Security.hasMoreElements())
				break;
		}

		// insert any necessary POLICY_URL entries needed
		Enumeration enumFields_Props;
		String sServer;
		
		if(vPolicy_Entries.size() < index)
		{
			enumFields_Props = policyUrls.elements();
			
			while (enumFields_Props.hasMoreElements())	
			{
				sServer = (String)enumFields_Props.nextElement();
				addPolicy(vPolicy_Entries,sServer,-1);
			}
		}
		else
		{
			enumFields_Props = policyUrls.elements();
			
			while (enumFields_Props.hasMoreElements())	
			{
				sServer = (String)enumFields_Props.nextElement();
				addPolicy(vPolicy_Entries,sServer,index-1);
				index++;
			}
		}

		// now save all the information listed into the correct security file
		int nI = 1;
		String sProp;
		Enumeration enumFields = vPolicy_Entries.elements();
		
		while(enumFields.hasMoreElements())
		{
			sProp = "policy.url." + String.valueOf(nI) + "=" + enumFields.nextElement();
			writeLine(outSecurity,sProp);
			nI++;
		}
		
		writeLine(outSecurity,"");

	  	// now write out the rest of the security file
		// context of the file should be correct!
		while(enumFields_Security.hasMoreElements())
			writeLine(outSecurity,(String)enumFields_Security.nextElement());
	
		outSecurity.close();

    }   // end of modifySecurityFile()


    public String getPolicyFileName() throws Exception
    {
		String sPolicy_FileName;
		String sPolicyFile = getSimpleProp("POLICY_FILE",true);

		if(sPolicyFile.equals("java.home"))
		sPolicy_FileName = javaHome + sep + "lib" + sep + "security" + sep + "java.policy";
		else if(sPolicyFile.equals("user.home"))
		sPolicy_FileName = userHome + sep + ".java.policy";
		else
		{
		throw new Exception(sPOLICY_FILE_Error + sPolicyFile);
		}

		return sPolicy_FileName;

    }   // end of getPolicyFileName()

    public String getSecurityFileName()
    {
		return javaHome + sep + "lib" + sep + "security" + sep + "java.security";

    }   // end of getSecurityFileName

}   // end of class AgentSupport()

package com.i2.ds.install.policyagent;

public class PolicyAgent
{
    private final static String sConfig = "CONFIG";
    private final static String sVersionError = "Error: this JRE is older than the JVM_VERSION of the config.properties file";

    /**
     *   Launched by PrePolicyAgent as: PolicyAgent <codebase> [CONFIG]
     *   <p>
     *   Check the JRE version, then grant the permissions in the policy file
     *   and register the policy URLs in the java.security file.
     */
    public static void main(String[] args)
    {
		try
		{
			AgentSupport agentSupport = new AgentSupport();

			if(!agentSupport.testVersion())
			{
				System.out.println(sVersionError);
				System.exit(1);
			}

			// the installation location is the client cache folder when CONFIG is given
			String sLocation = System.getProperty("user.dir");

			if(args.length > 1 && args[1].equals(sConfig))
			{
				if(System.getProperty("os.name","").startsWith("Windows"))
					sLocation = agentSupport.getSimpleProp("WINDOWS_DIR",true);
				else
					sLocation = agentSupport.getSimpleProp("UNIX_DIR",true);
			}

			agentSupport.modifyPolicyFile(sLocation);
			agentSupport.modifySecurityFile();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}

    }   // end of main()

}   // end of class PolicyAgent()

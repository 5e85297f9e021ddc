package com.i2.ds.install.policyagent;

public class CompVer
{
    private String sLowest = "";
    private String sRunning = "";

    /**
     *   Compare the lowest JRE version allowed (JVM_VERSION) with the revised
     *   java.version of the running JRE, both made of digits, '.' and '_'.
     */
    public CompVer(AgentSupport agentSupport, String sLowestVersion, String sRunningVersion)
    {
		sLowest = sLowestVersion;
		sRunning = sRunningVersion;

    }   // end of CompVer()

    /**
     *   Returns a value <= 0 when the running version is the same or newer,
     *   and > 0 when it is older.  The parts are compared as numbers from the
     *   left, a missing part counting as 0.
     */
    public int compver()
    {
		String[] vLowest = sLowest.trim().split("[._]");
		String[] vRunning = sRunning.trim().split("[._]");
		int nParts = Math.max(vLowest.length, vRunning.length);

		for(int i = 0; i < nParts; i++)
		{
			long nLowest = (i < vLowest.length && !vLowest[i].equals("")) ? Long.parseLong(vLowest[i]) : 0;
			long nRunning = (i < vRunning.length && !vRunning[i].equals("")) ? Long.parseLong(vRunning[i]) : 0;

			if(nLowest != nRunning)
				return (nLowest > nRunning) ? 1 : -1;
		}

		return 0;

    }   // end of compver()

}   // end of class CompVer()

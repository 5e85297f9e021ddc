/*
 * Drains one output stream of a child process on its own thread, copying each chunk read to the
 * caller's debug log when that log exists, so the child never blocks on a full pipe.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

class InputErrorThread extends Thread {
  BufferedInputStream ieBufferStream = null;
  PrePolicyAgent jaCaller = null;

  public InputErrorThread(PrePolicyAgent caller, InputStream stream) {
	ieBufferStream = new BufferedInputStream(stream);
	jaCaller = caller;
  }

  public void run() {
  	int i = 0;
	byte[] buffer = new byte[4096];

	while (true) {
	  try {
			// A read of -1 means the child closed the stream and ends the thread; chunks are
			// decoded with the platform default charset.
			if ((i = ieBufferStream.read(buffer, 0, 4095)) == -1) break;
			else {
				if (jaCaller.debugLog != null) { jaCaller.debugLog.print(new String(buffer, 0, i)); jaCaller.debugLog.flush(); }
				try { Thread.sleep(5); } catch (InterruptedException e) {}
			}
	  }
	  catch (IOException e) {
		System.out.println("Error: " + e);
		break;
	  }
	}
  }

  public void close() {
  	try {
		ieBufferStream.close();
	}
	catch (IOException e) {
	  System.out.println("Error: " + e);
	}
  }
}

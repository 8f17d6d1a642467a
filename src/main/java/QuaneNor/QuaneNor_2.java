/*
 * Starts the listener. It reads the port from QuaneNor.properties and gives each accepted socket
 * its own DSTraceServiceThread thread. All of these threads share one DSTParser instance.
 */
package QuaneNor;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

public class QuaneNor_2 { 
	
	static boolean listening = true; 
	
	public static void main(String[] args) { 
		DSTParser dstlogparser = new DSTParser();
		// Called only to check the trace directory and exit early if it is invalid; the returned
		// path is discarded.
		DSTraceServiceThread.readPropertiesFile();
		Integer DSTraceLogListenerPort =  readPropertiesFilePort();
		try { 
			ServerSocket serverSocket = new ServerSocket(DSTraceLogListenerPort); 
			System.out.println("QuaneNor v1.2.3");
			System.out.println("Listening on port " + DSTraceLogListenerPort);			
			// The flag is rechecked only after accept returns, which is why shutdown relies on
			// System.exit.
			while (listening) { 				
				Socket socket = serverSocket.accept();
				Thread t = new Thread(new DSTraceServiceThread(socket, dstlogparser));
				t.start(); 	
			} 
		} 
		catch (Exception e){ 
			System.err.println("Exception occurred: " + e); 
			System.exit(-1); 
		}

	}
	
	 public static Integer readPropertiesFilePort() {
		 Properties properties = new Properties();
		 try { 
			 FileInputStream fis = new FileInputStream("QuaneNor.properties");
			 properties.load(fis);
			 fis.close();
			 // A missing or non-numeric port throws, is caught, and ends the process with status
			 // 1.
			 return Integer.parseInt(properties.getProperty("QuaneNor.port"));
		 } catch (Exception e) { 
			 System.out.print("Read property error = " + e + "\n"); 
			 System.exit(1);
			 return 0; 
			 } 
	 }
	
}

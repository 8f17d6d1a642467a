/*
 * Serves one client socket on its own thread using a line-based text protocol. run reads one
 * command per line and either lists trace files in the configured directory or passes the
 * command's arguments to the shared DSTParser, which writes its output to the same PrintWriter. A
 * Done marker line follows each command so the client can tell where the output ends. The trace
 * directory comes from readPropertiesFile, which adds a trailing separator and ends the process if
 * the setting or the directory is missing.
 */
package QuaneNor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

class DSTraceServiceThread implements Runnable {
	
	private Socket socket; 
	private DSTParser dstlogparser; 
    public DSTraceServiceThread(Socket socket, DSTParser dstlogparser)	{ 
    	this.socket = socket; 
    	this.dstlogparser = dstlogparser; 
    } 
    
    public void run() { 
    	String outputLine = "";

	System.out.println("Connected to client: " + socket); 
	try {
			String tracefilepath = readPropertiesFile();
			// Autoflush is on, so each println reaches the client straight away.
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true); 
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream())); 
			out.println("Connection successful!");
			String inputLine; 
			while ((inputLine = in.readLine()) != null) {	
				outputLine = "";
				if (inputLine.equals("ListFiles")) 
				{
					listFiles(tracefilepath, out);
					outputLine = "DSTraceLogListener.ListFiles.Done";
				} else if (inputLine.startsWith("ReadFiles")) {							
					// Nine characters strip the ReadFiles keyword. For example, "ReadFiles a b"
					// splits to ["a","b"]; extra tokens are ignored.
					inputLine = inputLine.substring(9).trim();
					String[] inputArray = inputLine.split(" ");
					// A bare "ReadFiles" leaves an empty string, which splits to one element, so
					// the marker is sent and the session ends.
					if(inputArray.length == 1)
					{
						out.println("DSTraceLogListener.ReadFiles.Done");
						break;
					} else {
						dstlogparser.queryTraceFiles(inputArray[0], inputArray[1], out);
						outputLine = "DSTraceLogListener.ReadFiles.Done";
					}
				} else if (inputLine.startsWith("NormalizeFile")) {							
					// Thirteen characters is the length of NormalizeFile, so any text after the
					// keyword is passed on whole.
					inputLine = inputLine.substring(13).trim();
					dstlogparser.NormalizeFiles(inputLine, out);
					outputLine = "DSTraceLogListener.NormalizeFiles.Done";
				} else if (inputLine.startsWith("CopyLocal")) {							
					inputLine = inputLine.substring(9).trim();
					// A bare CopyLocal, like a bare ReadFiles, sends its marker and closes the
					// connection.
					if(inputLine.length()==0)
					{
						out.println("DSTraceLogListener.CopyLocal.Done");
						break;
					} else {						
						dstlogparser.CopyLocal(inputLine, out);
						outputLine = "DSTraceLogListener.CopyLocal.Done";
					}
				} else if (inputLine.toUpperCase().equals("BYE")) {
					out.println("Bye.");
					break;
				} else if (!inputLine.equals("sHutDoWN")) {
					outputLine = "Invalid input";
				} else {
					QuaneNor_2.listening = false;
					System.exit(0);
				}				
				// Sent after every command that does not break out of the loop; for ListFiles it
				// follows the file lines.
				out.println(outputLine);
			}
			System.out.println("Closing connection : "+socket);
		}
		catch (IOException e) { 
			System.err.println("Socket error: " + socket  +", Error: "+e); 
		}
		finally { try { socket.close(); } catch (IOException e) {} }
	        
    } 
        
     public static String readPropertiesFile()
    {
    	Properties properties = new Properties();
        try { 
              FileInputStream fis = new FileInputStream("QuaneNor.properties");
              properties.load(fis);
              fis.close();

              String tracefilepath = properties.getProperty("QuaneNor.DSTraceFileLocation");
			  // Adds the platform separator only when the path ends in neither kind of slash. For
			  // example, "/var/trace" becomes "/var/trace/" on Linux. An empty path throws here
			  // and ends up in the catch, which exits.
			  if (!tracefilepath.substring(tracefilepath.length() - 1).equals("\\") ){
                 if (!tracefilepath.substring(tracefilepath.length() - 1).equals("/") ){
                     String os = System.getProperty("os.name"); 
                     if(os.toLowerCase().contains("window")){
                         tracefilepath = tracefilepath + "\\"; 
                      }else {
                         tracefilepath = tracefilepath + "/"; 
                      }
                 }
              }
			  File file = new File(tracefilepath);
			  if (!file.exists()) {
				  System.out.println("Selected directory " + tracefilepath + " does not exist");
				  System.exit(1);
				  }
              return tracefilepath;
              } 
        catch (Exception e) { 
             System.out.print("Read property error = " + e + "\n"); 
             System.exit(1);
             return null; 
             } 
    	
    }
    
	/**
	 * Writes one tab-separated line per matching file: its modification time, name and size in
	 * bytes. The returned string is always empty.
	 */
	public static String listFiles(String tracefilepath, PrintWriter out){
		String delimiter = "\t";
		File dir = new File(tracefilepath);
		 FilenameFilter filter = new FilenameFilter() { 
				@Override
				public boolean accept(File dir, String name) {
				// matches must cover the whole name, so "trace01.htm" is listed but "trace01.html"
				// is not.
				return name.matches("trace.*[.]htm");
				}
			 };
		 File[] files = dir.listFiles(filter);
		 	for (int i=0;i<files.length;i++)
			{					
				Date lastModified = new Date(files[i].lastModified());
				SimpleDateFormat myDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				out.println(myDateFormat.format(lastModified) + delimiter +  files[i].getName() + delimiter + files[i].length());
			}	
		return "";
	}
	
}

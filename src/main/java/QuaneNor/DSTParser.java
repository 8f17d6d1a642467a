/*
 * Reads a trace log file from a configured directory, reduces it to rows of time, connection key,
 * user or search request and bind outcome, and prints those rows, joined by a delimiter, to a
 * PrintWriter. queryTraceFiles builds one regex from option letters and hands it to processFile,
 * which filters the lines and pairs each outcome row with an earlier bind or search row from the
 * same connection. NormalizeFiles and normalizeFile print one row per non-blank line with the raw
 * text attached, and CopyLocal copies a file as it is. All state is static and shared:
 * readPropertiesFile sets tracefilepath and logdateformat, and getDateFormat derives
 * MATCHPATTERN_DATE from logdateformat. That is why every entry point calls those two before it
 * opens a file.
 */
package QuaneNor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so the fields below are shared by every call and every thread that uses
 * this class in the JVM.
 */
public class DSTParser {
	/**
	 * Directory prefix ending in a separator. It is joined to file names by plain concatenation.
	 */
	static String tracefilepath;
	/**
	 * Lowercased date pattern, such as "mm/dd/yy", taken from the properties file or from the
	 * default locale.
	 */
	static String logdateformat;
	static String dateformat;
	/**
	 * Column separator for every row that is printed.
	 */
	static String delimiter="\t";
	/**
	 * Name of the step in progress. The catch blocks print it so a failure can be traced to its
	 * step.
	 */
	static String debug;
	/**
	 * When true, processFile also gathers search requests and the result entries that belong to
	 * them.
	 */
	static boolean bSearch=false;
	/**
	 * Matches hh:mm:ss. The first two characters are read as the hour when a midnight rollover is
	 * detected.
	 */
	final static String MATCHPATTERN_TIME = "[0-2][0-9]:[0-5][0-9]:[0-5][0-9]";
	/**
	 * Set by getDateFormat to one of the three patterns below. It stays null until a date format
	 * with a known order has been seen.
	 */
	static String MATCHPATTERN_DATE;
	/**
	 * Each date pattern accepts /, - or . as the separator and a two-digit or 20xx year, so this
	 * one matches both "03/15/2021" and "03-15-21".
	 */
	final static String MATCHPATTERN_DATE_MDY = "[0-1][0-9][/\\-\\.][0-3][0-9][/\\-\\.](20)?[0-9]{2}";
	final static String MATCHPATTERN_DATE_DMY = "[0-3][0-9][/\\-\\.][0-1][0-9][/\\-\\.](20)?[0-9]{2}";
	final static String MATCHPATTERN_DATE_YMD = "(20)?[0-9]{2}[/\\-\\.][0-1][0-9][/\\-\\.][0-3][0-9]";
	/**
	 * Requires a two-character result code with an error text. The negative lookahead leaves out
	 * lockout errors, which MATCHPATTERN_INTRUDER selects instead.
	 */
	final static String MATCHPATTERN_FAILED = "Sending operation result .{2}:\"\":\"NDS error: (?!login lockout).*\"";
	/**
	 * Used to pull the error text out. The caller drops the ten characters "NDS error:" and the
	 * closing quote.
	 */
	final static String MATCHPATTERN_FAILEDAUTH_RESULT = "NDS error: .*\"";
	final static String MATCHPATTERN_INTRUDER = ", err = login lockout .*(-197)";
	final static String MATCHPATTERN_SUCCESS = "Sending operation result 0:\"\":\"\" to connection";
	final static String MATCHPATTERN_ALLAUTHS = "Sending operation result .{1,2}:\"\":\".*\" to connection";
	/**
	 * Matches "(address:port)(0xhex:0xhex)". The whole match is kept as the key that ties the
	 * lines of one connection together.
	 */
	final static String MATCHPATTERN_IP = "[(][1-2]?[0-9]?[0-9]{1}[.][1-2]?[0-9]?[0-9]{1}[.][1-2]?[0-9]?[0-9]{1}[.][1-2]?[0-9]?[0-9]{1}:[0-9]+[)][(][0-9]{1}x[0-9a-f]+:[0-9]{1}x[0-9a-f]+[)]";
	/**
	 * Matches "connection 0x" plus 8 hex digits. substring(11) keeps the "0x..." part.
	 */
	final static String MATCHPATTERN_CONN = "connection 0x[a-f0-9]{8}";
	/**
	 * The greedy .* runs to the last " version:" on the line. The single trailing character is
	 * read as the protocol version.
	 */
	final static String MATCHPATTERN_UID = "Bind name:.* version:.";
	/**
	 * Same as MATCHPATTERN_FAILED without the lockout exclusion, so status checks must test for a
	 * lockout first.
	 */
	final static String MATCHPATTERN_FAILEDAUTH="Sending operation result .{2}:\"\":\"NDS error: .*\"";
	final static String MATCHPATTERN_LOCKOUT = "login lockout";
	/**
	 * Keeps bind lines in the filter, so that an outcome row can later find the user who bound.
	 */
	final static String MATCHPATTERN_BIND = " Bind name:";
	final static String MATCHPATTERN_HTML="<[^>]*>";
	/**
	 * "^   " matches lines that start with three spaces, which are the continuation lines that
	 * follow "Search request:".
	 */
	final static String MATCHPATTERN_SEARCHREQUEST="Search request:|Sending search result entry|^   ";
	/**
	 * Each letter in strLFS, in any case, adds an alternative to one regex: L for lockouts, F for
	 * failures, S for successes and R for searches. For example, "fs" gives
	 * FAILED|SUCCESS|BIND|DATE. The date pattern comes last with no "|" after it, because every
	 * earlier alternative already ends in one. Date lines are therefore always kept. An empty
	 * strLFS keeps only date lines, and those print nothing. The fixed return string is a
	 * completion marker.
	 */
	public static String queryTraceFiles (String strLFS,String strFile,PrintWriter out){
		String searchPattern="";
 	    readPropertiesFile();
 	    getDateFormat(logdateformat); 
	
 	    if (strLFS.toUpperCase().contains("L")){  searchPattern += MATCHPATTERN_INTRUDER +"|";}
	    if (strLFS.toUpperCase().contains("F")){  searchPattern += MATCHPATTERN_FAILED +"|";}
 	    if (strLFS.toUpperCase().contains("S")){  searchPattern += MATCHPATTERN_SUCCESS +"|";}
 	    if (strLFS.toUpperCase().contains("S") || strLFS.toUpperCase().contains("F") ||strLFS.toUpperCase().contains("L")){  searchPattern += MATCHPATTERN_BIND +"|";}
    	// R also adds MATCHPATTERN_SUCCESS, because a search's result scan stops at the success
    	// line for its connection.
    	if (strLFS.toUpperCase().contains("R")){
    		searchPattern = searchPattern + MATCHPATTERN_SUCCESS +"|"+MATCHPATTERN_SEARCHREQUEST +"|";
    		// bSearch is static and never set back to false, so it stays on for every
    		// later call in this JVM.
    		bSearch=true;
    	}
    	   
 	    searchPattern = searchPattern + MATCHPATTERN_DATE;
 	    // Header line naming the file and date format, written before any result rows.
 	    out.println("DSTraceLogListener.Processingfile:" + strFile + delimiter +logdateformat);
 	    processFile(strFile, searchPattern,out);
	    return "DSTraceLogListener.ReadFiles.Done";
	}
	
	/**
	 * Copies the trace file line by line, unchanged, followed by a completion marker. On any
	 * exception the error goes to System.out and no marker is written. readPropertiesFile runs
	 * first because resolveTraceFile needs tracefilepath.
	 */
	public static void CopyLocal(String currentTraceFile, PrintWriter out){
		try{
			readPropertiesFile();
			getDateFormat(logdateformat); 
			String fileLine="";
			FileInputStream fis = new FileInputStream(resolveTraceFile(currentTraceFile));
			BufferedReader myInput = new BufferedReader(new InputStreamReader(fis));
			while ((fileLine = myInput.readLine()) != null){out.println(fileLine);	}
			myInput.close();
			out.println("DSTraceLogListener.CopyLocal.Done");
			
		} catch (Exception e){System.out.print("CopyLocal Error=" + e);}  
	}
	
	/**
	 * Works in two passes. The first keeps the lines, with HTML stripped, that contain a match for
	 * filePattern. The second parses each kept line into an 8-column row. A final loop pairs every
	 * outcome row with the nearest earlier row that has the same connection key and a user or
	 * request, and prints one line for the pair. Any exception ends processing with a message and
	 * the debug step on System.out.
	 */
	public static void processFile(String currentTraceFile,String filePattern,PrintWriter out){
		Integer datecounter=0;
		Integer hourcounter=0;
		// List of dates seen, addressed by datecounter. "0" marks a slot not yet filled. After the
		// first date line "03/15/21", the list is ["03/15/21","0"].
		ArrayList tracedates = new ArrayList();
		tracedates.add(0,"0");
		try{
				debug="Opening trace file:" + tracefilepath + currentTraceFile;
				FileInputStream fis = new FileInputStream(resolveTraceFile(currentTraceFile));
				debug="Opening input stream";
				BufferedReader myInput = new BufferedReader(new InputStreamReader(fis));
				String fileLine="";
				List <String> foundentrylist = new ArrayList<String>();
				while ((fileLine = myInput.readLine()) != null){
					fileLine = stripHTML(fileLine);
					Pattern pattern = Pattern.compile(filePattern);
					Matcher matcher = pattern.matcher(fileLine);
					// find() matches anywhere in the line, so an alternative such as "login
					// lockout" selects any line that contains it.
					if (matcher.find()){ try{ foundentrylist.add(fileLine); } catch (Exception e){}			}
				}
				myInput.close();
				// Rows share their index with foundentrylist. Date lines leave their row empty, so
				// the printing loop skips them because column 6 is null.
				String[][] searchResults = new String[foundentrylist.size()][8];//[0] Trace file [1] datecounter [2] time [3] ip/port/conn [4] conn [5] username [6] status [7] ldapversion
				for (int i = 0; i<foundentrylist.size();i++){
					Pattern patterndate = Pattern.compile(MATCHPATTERN_DATE);
					Matcher matcherdate = patterndate.matcher(foundentrylist.get(i));
					debug="CheckDate";
					if (matcherdate.find()){
						debug="Check length of current entry. Date=" + matcherdate.group();
						if (tracedates.get(datecounter).equals("0")){
							tracedates.set(datecounter, matcherdate.group());
							tracedates.add(datecounter + 1, "0");
						}else if (!tracedates.get(datecounter).equals(matcherdate.group())){
							debug ="Set next tracedates entry";
							tracedates.add(datecounter + 1,matcherdate.group());
							tracedates.add(datecounter + 2, "0");
						}
					}else{
						debug="Set Trace file";
						searchResults[i][0]=currentTraceFile;
						debug="Set Time Pattern";
						Pattern patterntime = Pattern.compile(MATCHPATTERN_TIME);
						debug="Set matchertime to entry";
						Matcher matchertime = patterntime.matcher(foundentrylist.get(i));
						debug="do find operation";
						if (matchertime.find()) {
							// A smaller hour than the last one means midnight has passed. For
							// example, 23:59:58 followed by 00:00:01 gives 0 < 23, so later rows
							// point at the next tracedates slot.
							if (Integer.parseInt(matchertime.group().substring(0,2)) < hourcounter){
								debug="Increment Date Counter";
								datecounter++;
							}
							debug="Set hourcounter";
							hourcounter=Integer.parseInt(matchertime.group().substring(0,2));
							debug="Set date in array";
							// Holds the tracedates index as text. It is turned into a date only
							// when printed.
							searchResults[i][1] = datecounter.toString();
							debug=("set table entry= " + matchertime.group());
							searchResults[i][2] = matchertime.group();
						}
						debug="Set IP Address";
						Pattern patternip = Pattern.compile(MATCHPATTERN_IP);
						Matcher matcherip = patternip.matcher(foundentrylist.get(i));
						if (matcherip.find()){
							searchResults[i][3]=matcherip.group();
						}
						debug="Set UID";
						Pattern patternUID = Pattern.compile(MATCHPATTERN_UID);
						Matcher matcherUID = patternUID.matcher(foundentrylist.get(i));
						if (matcherUID.find()){
							// For "Bind name:cn=admin, version:3", this cuts the 10-character
							// prefix and the 11-character ", version:3" and leaves "cn=admin". The
							// last character gives "LDAPv3".
							searchResults[i][5] = matcherUID.group().substring(10,matcherUID.group().length()-11);
							debug="Set LDAP Version";
							searchResults[i][7] = "LDAPv" + matcherUID.group().substring(matcherUID.group().length()-1);
							searchResults[i][6] = "Bind";
						}
						if (bSearch){
							debug="Search Request";
						    Pattern patternSR = Pattern.compile("Search request:");
						    Matcher matcherSR =  patternSR.matcher(foundentrylist.get(i));
							if (matcherSR.find()){
								String searchrequest="Search Request: `";
								int j;
								// Joins the following three-space-indented lines with backticks,
								// giving "Search Request: `   base...`   scope...`". It stops at
								// the first other line, and j is left there. If the list ends
								// first, column 5 is not set.
								for (j=i+1;j<foundentrylist.size();j++){
									if (!foundentrylist.get(j).startsWith("   ")){
										searchResults[i][5]=searchrequest;
										break;
									}else{
										searchrequest += foundentrylist.get(j) + "`";
									}
								}
								searchResults[i][6] = "Search";
								String fullSearchResults = "";
								Pattern patternSearchResults = Pattern.compile("Sending search result entry \".*\"|"+MATCHPATTERN_SUCCESS); 
								// Scans forward from j for result entries with the same connection
								// key, and stops at that connection's success line.
								for (int k=j;k<foundentrylist.size();k++){
									Matcher matcherSearchResults = patternSearchResults.matcher(foundentrylist.get(k));
									if (matcherSearchResults.find()){
										if (foundentrylist.get(k).contains("Sending search result entry \"")){
											Pattern patternsearchip = Pattern.compile(MATCHPATTERN_IP);
											Matcher matchersearchip = patternsearchip.matcher(foundentrylist.get(k));
											// substring(29) drops `Sending search result entry "`
											// and the -1 drops the closing quote, which leaves the
											// entry name.
											if (matchersearchip.find() && matchersearchip.group().equals(searchResults[i][3])){ 	fullSearchResults += matcherSearchResults.group().substring(29, matcherSearchResults.group().length() -1)+ "`";}
										}else{
											Pattern patternsearchsuccess = Pattern.compile(MATCHPATTERN_SUCCESS);
											Matcher matchersearchsuccess = patternsearchsuccess.matcher(foundentrylist.get(k));
											if (matchersearchsuccess.find()){
												Pattern patternsearchip = Pattern.compile(MATCHPATTERN_IP);
												Matcher matchersearchip = patternsearchip.matcher(foundentrylist.get(k));
												if (matchersearchip.find() && matchersearchip.group().equals(searchResults[i][3])){
													if (fullSearchResults.length()>0){
														// The trailing backtick is removed. For a search
														// row, column 7 then holds the joined result entries
														// instead of a protocol version.
														searchResults[i][7] = fullSearchResults.substring(0,fullSearchResults.length()-1);
													}else{
														searchResults[i][7] = fullSearchResults;
													}
													break;
												}
											}
										}
									}
								}
							}		
						}
						debug="Set Lockout";
						// A lockout is tested first because MATCHPATTERN_FAILEDAUTH matches
						// lockout lines too. A line that also matched the bind or search checks
						// has its status overwritten here.
						Pattern patternlockout = Pattern.compile(MATCHPATTERN_LOCKOUT);
						Matcher matcherlockout = patternlockout.matcher(foundentrylist.get(i));
						if (matcherlockout.find()){
						      searchResults[i][6] = "Locked";
						}else{
							debug="Set Failed Auth";
							Pattern patternfailed = Pattern.compile(MATCHPATTERN_FAILEDAUTH);
							Matcher matcherfailed = patternfailed.matcher(foundentrylist.get(i));
							if (matcherfailed.find()){
								Pattern patternfailedresult = Pattern.compile(MATCHPATTERN_FAILEDAUTH_RESULT);
								Matcher matcherfailedresult = patternfailedresult.matcher(foundentrylist.get(i));
								if (matcherfailedresult.find()){
									// Because ten characters are removed, the text keeps the space
									// after the colon, giving "Failed:  text".
									searchResults[i][6] = "Failed: " + matcherfailedresult.group().substring(10, matcherfailedresult.group().length()-1); 
								}
							}else{
								Pattern patternsuccess = Pattern.compile(MATCHPATTERN_SUCCESS);
								Matcher matchersuccess = patternsuccess.matcher(foundentrylist.get(i));
								if (matchersuccess.find()){
									searchResults[i][6] = "Success";
								}
							}
						}
					}
				}
				//cleanup the tracedates array.
				debug="Cleaning up tracedates array";
				// When the first two slots hold the same date, the first becomes the day before.
				// For example, ["03/15/21","03/15/21"] becomes ["03/14/21","03/15/21"], so rows
				// from before the midnight rollover print with the earlier day. The lowercase m is
				// turned back to M for the month.
				if (tracedates.size()>1){
					if (tracedates.get(0).equals("0")){
						if (!tracedates.get(1).equals("0")){
							SimpleDateFormat sdf = new SimpleDateFormat(logdateformat.replace("m", "M"));		
							Date date = sdf.parse(tracedates.get(1).toString());
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							cal.add(Calendar.DATE, -1); 
							tracedates.set(0, sdf.format(cal.getTime())); 
						}
					}else if (tracedates.get(0).equals(tracedates.get(1))){
						SimpleDateFormat sdf = new SimpleDateFormat(logdateformat.replace("m", "M"));		
						Date date = sdf.parse(tracedates.get(1).toString());
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						cal.add(Calendar.DATE, -1); 
						tracedates.set(0, sdf.format(cal.getTime())); 
					}
				}
				
				debug="About to print results. searchResults.length=" + searchResults.length;	
				// Only rows with a Failed, Locked or Success status start a search backwards. The
				// first earlier row with the same key and a non-null column 5 supplies the start
				// time, user or request, and version or results. Then the loop breaks, so each
				// outcome prints at most once.
				for (int iResult=0; iResult <searchResults.length;iResult++){
					Pattern patternresult = Pattern.compile("Failed:.*|Locked|Success");
					debug="if (searchResults[iResult][6] != null)";	
					if (searchResults[iResult][6] != null){
						Matcher matcherresult = patternresult.matcher(searchResults[iResult][6]);
						if (matcherresult.find()){
							int iSearchBack;
							debug="for (int iSearchBack=iResult-1;iSearchBack>0;iSearchBack--)";	
							for (iSearchBack=iResult-1;iSearchBack>=0;iSearchBack--){
								debug="if (searchResults[iResult][3].equals(searchResults[iSearchBack][3]))";	
								if (searchResults[iResult][3].equals(searchResults[iSearchBack][3])){
									debug="Printing Results";	
									if (searchResults[iSearchBack][5] != null){
										debug="iSearchBack[5] not null";
										// When the paired row is a search, the printed status
										// reads "Search" instead of the bind outcome.
										if(searchResults[iSearchBack][6].equals("Search")){	searchResults[iResult][6]="Search"; }
										debug="Set Search field";		
										// The printed columns are file, start date and time, end
										// date and time, connection key, user or request, version
										// or results, and status, ending in CRLF.
										out.print(searchResults[iResult][0]+delimiter+tracedates.get(Integer.parseInt(searchResults[iSearchBack][1])) + " " + searchResults[iSearchBack][2]+delimiter + tracedates.get(Integer.parseInt(searchResults[iResult][1])) + " " + searchResults[iResult][2]+delimiter+ searchResults[iResult][3]+delimiter+searchResults[iSearchBack][5]+delimiter+searchResults[iSearchBack][7]+delimiter + searchResults[iResult][6]+"\r\n");
										debug="Already Printed";	
										break;
									}
								}
							}
						}
					}
				}
		} catch (Exception e){System.out.print("ProcessFiles Error=" + e +", debuginfo=" + debug + "\n");}  
	}
	
	/**
	 * Entry point for normalizeFile. The empty pattern it passes is not read there.
	 */
	public static String NormalizeFiles (String strFile,PrintWriter out){
		
		System.out.println("About to read properties file");
 	    readPropertiesFile();
 	    getDateFormat(logdateformat); 
 	    System.out.println("DSTraceLogListener.Processingfile:" + strFile);
 	    normalizeFile(strFile, "", out);
	    return "DSTraceLogListener.ReadFiles.Done";
	}
	
	/**
	 * Like processFile but reads every non-blank line unfiltered and keeps the raw text in column
	 * 8; each row that holds a raw line is printed to out, its nine columns joined by delimiter.
	 */
	public static void normalizeFile(String currentTraceFile,String filePattern,PrintWriter out){
		//Set up variables
		Integer datecounter=0;
		Integer hourcounter=0;
		ArrayList tracedates = new ArrayList();
		tracedates.add(0,"0");
		try{
				FileInputStream fis = new FileInputStream(resolveTraceFile(currentTraceFile));
				BufferedReader myInput = new BufferedReader(new InputStreamReader(fis));
				String fileLine="";
				List <String> foundentrylist = new ArrayList<String>();
				// The inner try makes a failure on one line skip only that line, so reading
				// continues.
				while ((fileLine = myInput.readLine()) != null){
					try{
						Pattern patterndate = Pattern.compile(MATCHPATTERN_DATE);
						Matcher matcherdate = patterndate.matcher(fileLine);
						debug="CheckDate";
						if (matcherdate.find()){
							System.out.println("date:" + fileLine);
							debug="Check length of current entry. Date=" + matcherdate.group();
							if (tracedates.get(datecounter).equals("0")){
								tracedates.set(datecounter, matcherdate.group());
								tracedates.add(datecounter + 1, "0");
							}else if (!tracedates.get(datecounter).equals(matcherdate.group())){
								debug ="Set next tracedates entry";
								tracedates.add(datecounter + 1,matcherdate.group());
								tracedates.add(datecounter + 2, "0");
							}
						}
						

						// Blank lines are dropped, so rows line up with non-blank lines only.
						if (!fileLine.equals("")){foundentrylist.add(fileLine);}
					}catch (Exception e){
						System.out.println("error getting substring: " + e);
					}
				}//end while
				myInput.close();
				
				//create the 2 dimensional array and parse out the trace dates
				String[][] searchResults = new String[foundentrylist.size()][9];//[0] Trace file [1] datecounter [2] time [3] ip/port/conn [4] conn [5] username [6] status [7] ldapversion [8] raw entry
				for (int i = 0; i<foundentrylist.size();i++){
					//***************
					//trace date
					//***************
					Pattern patterndate = Pattern.compile(MATCHPATTERN_DATE);
					Matcher matcherdate = patterndate.matcher(foundentrylist.get(i));
					debug="CheckDate";
					if (matcherdate.find()){
						debug="Check length of current entry. Date=" + matcherdate.group();
						if (tracedates.get(datecounter).equals("0")){
							tracedates.set(datecounter, matcherdate.group());
							tracedates.add(datecounter + 1, "0");
						}else if (!tracedates.get(datecounter).equals(matcherdate.group())){
							debug ="Set next tracedates entry";
							tracedates.add(datecounter + 1,matcherdate.group());
							tracedates.add(datecounter + 2, "0");
						}
					}else{
						//***************
						//trace time
						//***************
						debug="Set Trace file";
						searchResults[i][0]=currentTraceFile;
						debug="Set Time Pattern";
						Pattern patterntime = Pattern.compile(MATCHPATTERN_TIME);
						debug="Set matchertime to entry";
						Matcher matchertime = patterntime.matcher(foundentrylist.get(i));
						debug="do find operation";
						if (matchertime.find()) {
							if (Integer.parseInt(matchertime.group().substring(0,2)) < hourcounter){
								debug="Increment Date Counter";
								datecounter++;
							}
							debug="Set hourcounter";
							hourcounter=Integer.parseInt(matchertime.group().substring(0,2));
							debug="Set date in array";
							searchResults[i][1] = datecounter.toString();
							debug=("set table entry= " + matchertime.group());
							searchResults[i][2] = matchertime.group();
						}
						// Set IP Address
						debug="Set IP Address";
						Pattern patternip = Pattern.compile(MATCHPATTERN_IP);
						Matcher matcherip = patternip.matcher(foundentrylist.get(i));
						if (matcherip.find()){
							searchResults[i][3]=matcherip.group();
						}						
						//***************
						//connection
						//***************
						Pattern patternconn = Pattern.compile(MATCHPATTERN_CONN);
						Matcher matcherconn = patternconn.matcher(foundentrylist.get(i));
						if (matcherconn.find()){
							// Keeps the "0x" plus 8 hex digits after "connection ".
							searchResults[i][4]=matcherconn.group().substring(11);
						}
						debug="Set UID";
						Pattern patternUID = Pattern.compile(MATCHPATTERN_UID);
						Matcher matcherUID = patternUID.matcher(foundentrylist.get(i));
						if (matcherUID.find()){
							searchResults[i][5] = matcherUID.group().substring(10,matcherUID.group().length()-11);
							debug="Set LDAP Version";
							searchResults[i][7] = "LDAPv" + matcherUID.group().substring(matcherUID.group().length()-1);
						}
						debug="Search Request";
					    // This check runs on every row, not only when bSearch is set. Its pattern
					    // also matches result-entry lines and indented lines.
					    Pattern patternSR = Pattern.compile(MATCHPATTERN_SEARCHREQUEST);
					    Matcher matcherSR =  patternSR.matcher(foundentrylist.get(i));
						if (matcherSR.find()){
							String searchrequest="Search Request:\n";
							for (int j=i+1;j<foundentrylist.size();j++){
								if (!foundentrylist.get(j).startsWith("   ")){
									searchResults[i][5]=searchrequest;
									// Setting i to j makes the status checks and raw text below
									// apply to row j, whose time, address and connection columns
									// stay unset. The loop's increment then moves past j, so the
									// indented lines never get a row.
									i=j;
									break;
								}else{searchrequest += foundentrylist.get(j) + "\n";}
							}
						}	
						debug="Set Lockout";
						Pattern patternlockout = Pattern.compile(MATCHPATTERN_LOCKOUT);
						Matcher matcherlockout = patternlockout.matcher(foundentrylist.get(i));
						if (matcherlockout.find()){
						      searchResults[i][6] = "Locked";
						}else{
							debug="Set Failed Auth";
							Pattern patternfailed = Pattern.compile(MATCHPATTERN_FAILEDAUTH);
							Matcher matcherfailed = patternfailed.matcher(foundentrylist.get(i));
							if (matcherfailed.find()){
								// Unlike processFile, the error text is not kept here.
								searchResults[i][6] = "Failed";
							}else{
								Pattern patternsuccess = Pattern.compile(MATCHPATTERN_SUCCESS);
								Matcher matchersuccess = patternsuccess.matcher(foundentrylist.get(i));
								if (matchersuccess.find()){
									searchResults[i][6] = "Success";
								}
							}
						}
						searchResults[i][8] = foundentrylist.get(i);
					}//end else
				}//end for loop
				for (int iResult=0; iResult <searchResults.length;iResult++){
					// Only rows holding a raw line are printed. String.join writes an unset column
					// as "null", and column 1 is the tracedates index, not a date.
					if (searchResults[iResult][8] != null){ out.print(String.join(delimiter, searchResults[iResult]) + "\r\n"); }
				}
				//cleanup the tracedates array.
				debug="Cleaning up tracedates array";
				if (tracedates.size()>1){
					if (tracedates.get(0).equals("0")){
						if (!tracedates.get(1).equals("0")){
							SimpleDateFormat sdf = new SimpleDateFormat(logdateformat.replace("m", "M"));		
							Date date = sdf.parse(tracedates.get(1).toString());
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							cal.add(Calendar.DATE, -1); 
							tracedates.set(0, sdf.format(cal.getTime())); 
						}
					}else if (tracedates.get(0).equals(tracedates.get(1))){
						SimpleDateFormat sdf = new SimpleDateFormat(logdateformat.replace("m", "M"));		
						Date date = sdf.parse(tracedates.get(1).toString());
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						cal.add(Calendar.DATE, -1); 
						tracedates.set(0, sdf.format(cal.getTime())); 
					}
				}
				
				debug="";	
		} catch (Exception e){System.out.print("ProcessFiles Error=" + e +" datecounter=" + datecounter +" debuginfo=" + debug + "\n");}  
		
	}
	
	/**
	 * Both paths are made canonical, so ".." parts and links are resolved. A name that resolves
	 * outside the trace directory, such as "../x", raises an IOException. Path.startsWith compares
	 * whole path elements, not characters.
	 */
	private static File resolveTraceFile(String traceFileName) throws IOException {
		File baseDir = new File(tracefilepath == null ? "" : tracefilepath).getCanonicalFile();
		File traceFile = new File(tracefilepath + traceFileName).getCanonicalFile();
		if (!traceFile.toPath().startsWith(baseDir.toPath())){
			throw new IOException("Trace file is outside the trace file location: " + traceFileName);
		}
		return traceFile;
	}
	
	//Tag stripper
	public static String stripHTML (String htmlstring){
		Pattern patternhtml = Pattern.compile(MATCHPATTERN_HTML);
		Matcher matcherhtml = patternhtml.matcher(htmlstring);
		String HTMLtemp = matcherhtml.replaceAll("");
		//clean up char codes
		patternhtml = Pattern.compile("&nbsp;");
		matcherhtml = patternhtml.matcher(HTMLtemp);		
		HTMLtemp=matcherhtml.replaceAll(" ");
		patternhtml = Pattern.compile("&#034;");
		matcherhtml = patternhtml.matcher(HTMLtemp);		
		return matcherhtml.replaceAll("\"");
	}
	
	public static String getLocaleDateFormat(){
		// Lowercasing the default locale's short pattern lets getDateFormat look for m, d and y.
		// For example, "M/d/yy" becomes "m/d/yy".
		SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
		String pattern = df.toPattern();
		return pattern.toLowerCase();
	}
	
	/**
	 * Splits on "/", then ".", then "-", and picks the date pattern from the letter order of the
	 * first three fields. For example, "dd.mm.yyyy" selects the day-month-year pattern. A format
	 * with fewer than three fields, or a null format, throws inside the try. The exception is
	 * printed, and MATCHPATTERN_DATE keeps its earlier value.
	 */
	public static void getDateFormat(String serverdateformat){
		try{
			String[] datefields = serverdateformat.split("/");
			if (datefields.length ==1){
				datefields = serverdateformat.split("\\.");
				if (datefields.length ==1){
					datefields = serverdateformat.split("\\-");
				}
			}
			if ((datefields[0].contains("m")) && (datefields[1].contains("d")) && (datefields[2].contains("y"))){ MATCHPATTERN_DATE = MATCHPATTERN_DATE_MDY; }
			if ((datefields[0].contains("d")) && (datefields[1].contains("m")) && (datefields[2].contains("y"))){ MATCHPATTERN_DATE = MATCHPATTERN_DATE_DMY; }
			if ((datefields[0].contains("y")) && (datefields[1].contains("m")) && (datefields[2].contains("d"))){ MATCHPATTERN_DATE = MATCHPATTERN_DATE_YMD; }
		}catch (Exception e){		System.out.println("Exception: " + e);	}
	}
	
	/**
	 * Reads QuaneNor.properties from the working directory and sets tracefilepath and
	 * logdateformat for every other method here.
	 */
	public static void readPropertiesFile(){
 	    Properties properties = new Properties();
 	    try{
 	    	// The path is relative, so it is resolved against the process's working directory.
 	    	FileInputStream fis = new FileInputStream("QuaneNor.properties");
 			properties.load(fis);
 			fis.close();
 			tracefilepath=properties.getProperty("QuaneNor.DSTraceFileLocation");
 			//Make sure the path ends with a separator; add one if not.
 			if (!tracefilepath.substring(tracefilepath.length()-1).equals("\\") && !tracefilepath.substring(tracefilepath.length()-1).equals("/")){
 				// The added separator follows the host OS, chosen by whether os.name contains
 				// "window".
 				String os = System.getProperty("os.name");
 				if (os.toLowerCase().contains("window")){
 					tracefilepath += "\\";
 				}else{
 					tracefilepath += "/";
 				}
 			}
 			// Lowercased so getDateFormat can test for the letters m, d and y; the date parsing turns
 			// m back into M, the month, as m is the minute to SimpleDateFormat.
 			logdateformat=properties.getProperty("QuaneNor.DSTraceDateFormat").toLowerCase();
 	    }catch (IOException e){ System.out.print("Read property error = " + e + "\n");
 	    }catch (NullPointerException ne){
 	    	// A missing property makes getProperty return null, and the NullPointerException lands
 	    	// here. logdateformat falls back to the locale format only when it has never been set,
 	    	// and otherwise keeps its earlier value.
 	    	if (logdateformat ==null){logdateformat=getLocaleDateFormat();}
		}
	}
}

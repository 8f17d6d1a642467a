/*
 * Runs QuaneNor_2 in a separate JVM, configured by a properties file written into a temporary
 * working folder, and talks to it over TCP sockets. Class setup copies two trace resources and one
 * non-trace file into a "traces" folder, picks a free port, starts the server and polls its output
 * file until it reports that it is listening. Each test opens a fresh connection, checks the
 * greeting line, sends one command line and reads reply lines up to a marker that depends on the
 * command. Two tests start their own server processes in new folders to check exit codes.
 */
package QuaneNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts QuaneNor_2 as its own process in a temporary working folder and types commands to it.
 */
public class QuaneNor_2Test {

	/**
	 * As a class rule, the folder exists before startServer runs and is deleted after stopServer,
	 * so the shared server's files last for every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * These three fields are set once in startServer and then read by every test.
	 */
	static File traces;
	static Process server;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		traces = tmp.newFolder("traces");
		// Both resources must be on the test class path.
		Files.copy(QuaneNor_2Test.class.getResourceAsStream("/trace1.htm"), new File(traces, "trace1.htm").toPath());
		Files.copy(QuaneNor_2Test.class.getResourceAsStream("/trace2.htm"), new File(traces, "trace2.htm").toPath());
		// ListFiles is expected to leave out this file.
		Files.write(new File(traces, "notes.log").toPath(), "not a trace".getBytes());
		port = freePort();
		// The server's working folder is the temporary root, and the properties file names the
		// trace folder relative to it.
		server = start(traces.getParentFile(), "traces", port);
		waitListening(traces.getParentFile(), server);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * Binding to port 0 lets the operating system choose a free port, which is released so the
	 * server can bind it.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	/** Writes QuaneNor.properties into work and starts the server there, its output in out.txt. */
	static Process start(File work, String traceFolder, int port) throws Exception {
		Files.write(new File(work, "QuaneNor.properties").toPath(), Arrays.asList("QuaneNor.port=" + port,
				"QuaneNor.DSTraceFileLocation=" + traceFolder, "QuaneNor.DSTraceDateFormat=MM/dd/yyyy"));
		// The child process uses the running JVM's java binary and class path, and its stderr is
		// merged into out.txt for waitListening to read.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "QuaneNor.QuaneNor_2").directory(work)
				.redirectErrorStream(true).redirectOutput(new File(work, "out.txt")).start();
	}

	static void waitListening(File work, Process p) throws Exception {
		// This allows at most 200 polls, 100 ms apart (about 20 seconds), and stops early if the
		// process exits.
		for (int i = 0; i < 200 && p.isAlive(); i++) {
			if (new String(Files.readAllBytes(new File(work, "out.txt").toPath())).contains("Listening on port")) return;
			Thread.sleep(100);
		}
		throw new AssertionError("server did not start");
	}

	static BufferedReader connect(Socket s) throws Exception {
		// The 20 second read timeout makes a silent server fail the test instead of hanging it.
		s.setSoTimeout(20000);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		assertEquals("Connection successful!", in.readLine());
		return in;
	}

	/** Types command on a new connection and returns the lines that come before marker. */
	static List<String> ask(String command, String marker) throws Exception {
		Socket s = new Socket("localhost", port);
		BufferedReader in = connect(s);
		// Autoflush sends the command as soon as println returns.
		new PrintWriter(s.getOutputStream(), true).println(command);
		List<String> lines = new ArrayList<String>();
		String line;
		// The marker itself is not collected. A null line means the server closed the connection
		// before sending the marker.
		while (!marker.equals(line = in.readLine())) {
			if (line == null) throw new AssertionError("no " + marker + " after " + lines);
			lines.add(line);
		}
		s.close();
		return lines;
	}

	@Test
	public void secondClientIsServedWhileFirstIsConnected() throws Exception {
		// The second greeting arrives while the first connection is still open, so clients are not
		// served one at a time.
		Socket first = new Socket("localhost", port);
		connect(first);
		Socket second = new Socket("localhost", port);
		connect(second);
		second.close();
		first.close();
	}

	@Test
	public void missingTraceFolderEndsWithExitCodeOne() throws Exception {
		// The configured trace folder does not exist, so the server must exit on its own within 20
		// seconds with code 1.
		Process p = start(tmp.newFolder(), "no-such-folder", freePort());
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
	}

	@Test
	public void shutdownEndsTheServerWithExitCodeZero() throws Exception {
		File work = tmp.newFolder();
		new File(work, "traces").mkdir();
		int shutdownPort = freePort();
		Process p = start(work, "traces", shutdownPort);
		waitListening(work, p);
		Socket s = new Socket("localhost", shutdownPort);
		connect(s);
		// The mixed case expects the command to be matched without regard to case.
		new PrintWriter(s.getOutputStream(), true).println("sHutDoWN");
		boolean ended = p.waitFor(20, TimeUnit.SECONDS);
		// destroy is called before the assertions so that the process does not outlive a failed
		// test.
		p.destroy();
		assertTrue(ended);
		assertEquals(0, p.exitValue());
		s.close();
	}

	@Test
	public void listFilesListsTraceFilesOnly() throws Exception {
		List<String> rows = ask("ListFiles", "DSTraceLogListener.ListFiles.Done");
		assertEquals(2, rows.size());
		// Each row holds a date and time, the file name and a size that must equal the file's
		// length on disk. Exactly two rows means notes.log was skipped.
		for (String row : rows)
			assertTrue(row, row.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\ttrace[12].htm\t\\d+")
					&& row.endsWith("\t" + new File(traces, row.split("\t")[1]).length()));
	}

	@Test
	public void readFilesGivesLoginResults() throws Exception {
		// The first line names the file and its date pattern. The last row's start and end times
		// fall on different days.
		assertEquals(Arrays.asList("DSTraceLogListener.Processingfile:trace1.htm\tmm/dd/yyyy",
				"trace1.htm\t12/16/2026 10:00:01\t12/16/2026 10:00:01\t(127.0.0.1:41001)(0x0011:0x60)\tcn=alice,o=test\tLDAPv3\tSuccess",
				"trace1.htm\t12/16/2026 10:00:02\t12/16/2026 10:00:02\t(127.0.0.1:41002)(0x0012:0x60)\tcn=bob,o=test\tLDAPv2\tFailed:  failed authentication (-669)",
				"trace1.htm\t12/16/2026 10:00:03\t12/16/2026 10:00:03\t(127.0.0.1:41003)(0x0013:0x60)\tcn=carol,o=test\tLDAPv3\tLocked",
				"trace1.htm\t12/16/2026 23:59:58\t12/17/2026 00:00:01\t(127.0.0.1:41005)(0x0015:0x60)\tcn=dave,o=test\tLDAPv3\tSuccess"),
				ask("ReadFiles LFS trace1.htm", "DSTraceLogListener.ReadFiles.Done"));
		// trace2.htm starts the day before its first date line, a month's first day.
		assertEquals(Arrays.asList("DSTraceLogListener.Processingfile:trace2.htm\tmm/dd/yyyy",
				"trace2.htm\t11/30/2026 23:59:58\t12/01/2026 00:00:01\t(127.0.0.1:41006)(0x0016:0x60)\tcn=erin,o=test\tLDAPv3\tSuccess"),
				ask("ReadFiles S trace2.htm", "DSTraceLogListener.ReadFiles.Done"));
	}

	@Test
	public void readFilesWithoutFileNameClosesConnection() throws Exception {
		Socket s = new Socket("localhost", port);
		BufferedReader in = connect(s);
		new PrintWriter(s.getOutputStream(), true).println("ReadFiles S");
		// With no file name, only the done marker is sent before the server closes the connection,
		// so the next read returns null.
		assertEquals("DSTraceLogListener.ReadFiles.Done", in.readLine());
		assertNull(in.readLine());
		s.close();
	}

	@Test
	public void readFilesGivesSearchRequests() throws Exception {
		// The lines of the multi-line request are joined into one field, separated by backquotes.
		assertEquals(Arrays.asList("DSTraceLogListener.Processingfile:trace1.htm\tmm/dd/yyyy",
				"trace1.htm\t12/16/2026 10:00:04\t12/16/2026 10:00:04\t(127.0.0.1:41004)(0x0014:0x63)\tSearch Request: `   base: \"o=test\"`   filter: \"(objectClass=person)\"`\tcn=alice,o=test`cn=bob,o=test\tSearch"),
				ask("ReadFiles R trace1.htm", "DSTraceLogListener.ReadFiles.Done"));
	}

	@Test
	public void normalizeFileGivesOneRowPerLine() throws Exception {
		List<String> rows = ask("NormalizeFile trace1.htm", "DSTraceLogListener.NormalizeFiles.Done");
		List<String> raw = new ArrayList<String>();
		for (String row : rows) {
			// Every row has nine tab-separated fields, and the last one is the raw trace line.
			assertEquals(row, 9, row.split("\t").length);
			// The rows of the search request block (connection 0x0014) are left aside here.
			if (!row.contains("0x0014")) raw.add(row.substring(row.lastIndexOf('\t') + 1));
		}
		List<String> lines = new ArrayList<String>();
		// The expected lines are trace1's lines in order, leaving out empty lines, date lines, the
		// search block and indented continuation lines.
		for (String line : Files.readAllLines(new File(traces, "trace1.htm").toPath()))
			if (!line.isEmpty() && !line.contains("/2026") && !line.contains("0x0014") && !line.startsWith("   ")) lines.add(line);
		assertEquals(lines, raw);
		// Fields that have no value appear as the literal text "null".
		assertTrue(rows.get(1), rows.get(1).startsWith(
				"trace1.htm\t0\t10:00:01\t(127.0.0.1:41001)(0x0011:0x60)\tnull\tcn=alice,o=test\tnull\tLDAPv3\t"));
	}

	@Test
	public void copyLocalSendsTheFileFromTheTraceFolderOnly() throws Exception {
		assertEquals(Files.readAllLines(new File(traces, "trace1.htm").toPath()),
				ask("CopyLocal trace1.htm", "DSTraceLogListener.CopyLocal.Done"));
		// A path that leads out of the trace folder gets only the done marker, with no content.
		assertEquals(0, ask("CopyLocal ../QuaneNor.properties", "DSTraceLogListener.CopyLocal.Done").size());
	}

	@Test
	public void byeAndUnknownCommand() throws Exception {
		// BYE is answered with "Bye.", and an unknown command with "Invalid input". Neither reply
		// has lines before it.
		assertEquals(0, ask("BYE", "Bye.").size());
		assertEquals(0, ask("Hello", "Invalid input").size());
	}
}

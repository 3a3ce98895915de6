/*
 * Runs shell commands by starting an interpreter process (su for root, sh otherwise) and writing
 * the commands to its standard input. Two ReadThreads drain stdout and stderr at the same time.
 * The caller gets a Result with both outputs and the interpreter's exit code. ProbePath builds the
 * mkdir commands needed to create a missing directory path, and getQuotedString makes one shell
 * argument out of any string.
 */
package ws.jalvoto.cifsmanager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShellExecuter {
	
	public static Result ExecuteAsRoot(String command) throws IOException, InterruptedException
	{
		return ExecuteByInterpreter("su", Arrays.asList(new String[]{command}));
	}
	
	public static Result ExecuteAsRoot(List<String> commands) throws IOException, InterruptedException
	{
		return ExecuteByInterpreter("su", commands);
	}
	
	public static Result Execute(String command) throws IOException, InterruptedException
	{
		return ExecuteByInterpreter("sh", Arrays.asList(new String[]{command}));
	}
	
	public static Result Execute(List<String> commands) throws IOException, InterruptedException
	{
		return ExecuteByInterpreter("sh", commands);
	}
	
	/**
	 * Blocks until the interpreter exits; the readers start before any input is written so a full
	 * output pipe cannot stall the child.
	 */
	public static Result ExecuteByInterpreter(String interpreter, List<String> commands) throws IOException, InterruptedException
	{		
		// write given commands to proc-stdin
		
		Process process = Runtime.getRuntime().exec(interpreter);  
		DataOutputStream os = new DataOutputStream(process.getOutputStream());
		DataInputStream isOut = new DataInputStream(process.getInputStream());
		DataInputStream isErr = new DataInputStream(process.getErrorStream());
		
		ReadThread outputReader = new ReadThread(isOut);
		ReadThread errorReader = new ReadThread(isErr);
		
		outputReader.start();
		errorReader.start();
		
		try {
			for (String single : commands) {  
				os.writeBytes(single + "\n");  
				os.flush();
			}  
			// we must exit su
			os.writeBytes("exit\n");  
			os.flush();
			os.close();
		} catch (IOException e) {
			// the child is gone or refused us: destroy also closes its streams
			process.destroy();
			// Destroying the process also ends its streams, so the reader threads stop.
			throw e;
		}

		// close incoming streams when the readers are done
		outputReader.join();
		errorReader.join();
		isOut.close();
		isErr.close();
		
		// return output, error output and exit code of the interpreter
		return new Result(
				outputReader.getOutput(), 
				errorReader.getOutput(), 
				process.waitFor());
	}
	
	
	
	/**
	 * Returns 0 when the path already exists or nothing was created, -1 if running the commands
	 * threw, and otherwise the exit code of sh, which runs without root.
	 */
	public static int ProbePath(String path)
	{
		File f = new File(path);
		if (!f.exists())
		{
			String dirs[] = path.split("/");
			String ppath = "";
			boolean exCheck = true;
			ArrayList<String> commands = new ArrayList<String>();
			// skip first entry (empty string, because of leading /)
			for (int i=1; i < dirs.length; i++)
			{
				// For example, with "/a/b/c" and only "/a" existing, "/a" is skipped and mkdir
				// runs for "/a/b" and then "/a/b/c". After the first missing part, deeper parts
				// are not checked because they cannot exist.
				ppath += "/" + dirs[i];
				if (exCheck) {
					File f1 = new File(ppath);
					if (f1.exists()) continue; }
				exCheck = false;
				commands.add("mkdir "+getQuotedString(ppath));
			}
			if (commands.size() > 0)
				try {
					ShellExecuter.Result result = ShellExecuter.Execute(commands);						
					return result.getExitValue();
				} 
				catch (Exception e) { e.printStackTrace(); return -1; }
			else
				return 0;
		}
		else
			return 0;
	}
	
	public static String getQuotedString(String stringToQuote)
	{
		// Wraps the string in single quotes and ends, escapes and reopens the quotes around each
		// embedded quote, so a'b becomes 'a'"'"'b'.
		return "'" + stringToQuote.replaceAll("'", "'\"'\"'") + "'";
	}
	


	/**
	 * Retrieves the output of commands. It is important to read all output
	 * streams of a process to avoid hanging processes.
	 */
	static class ReadThread extends Thread 
	{					
		DataInputStream stream;
		StringBuilder output;
		final static int BUF_SIZE = 1024;

		public ReadThread(DataInputStream stream) 
		{
			this.stream = stream;
			this.output = new StringBuilder();
		}

		@Override
		public void run() 
		{
			byte[] buffer = new byte[BUF_SIZE];
			int len;			
			try {
				do
				{
					// Reads until read returns -1 at end of stream; an IOException is logged and
					// ends reading with the output gathered so far.
					len = stream.read(buffer, 0, BUF_SIZE);
					if (len == -1) break;
					output.append(new String(buffer, 0, len));
				}
				while (true);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}			
		}

		/**
		 * Safe to call only after join, because the builder is filled by this thread without
		 * synchronization.
		 */
		public String getOutput() {
			return output.toString();
		}
	}

	public static class Result implements Serializable
	{
		private String output = null;
		private String error = null;
		private int exitValue = 0;
		private static final long serialVersionUID = 1L;
		
		public String getOutput() {
			return output;
		}

		public String getError() {
			return error;
		}

		public int getExitValue() {
			return exitValue;
		}

		/**
		 * The no-argument constructor leaves output and error null and the exit value 0.
		 */
		public Result(){}
		
		public Result (String output, String error, int exitValue)
		{	
			this.output = output;
			this.error = error;
			this.exitValue = exitValue;
		}
	}
}

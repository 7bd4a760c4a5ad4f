/*
 * Runs an external process and collects its whole standard output, standard error and exit status.
 * Each static factory starts the process through Runtime.exec, with an optional environment,
 * working directory or sh -c wrapper, and passes it to the constructor. The constructor blocks
 * until the process has exited and both streams are drained, and the getters then return the
 * results.
 */
package com.evderia.plugins.user;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;

public final class ExecHelper
{
	private String output;
	private String error;
	private int status;	

	public static ExecHelper exec(String[] command)
		throws java.io.IOException
	{ return new ExecHelper(Runtime.getRuntime().exec(command), null); }

	public static ExecHelper exec(String[] command, String[] envp)
		throws java.io.IOException
	{ return new ExecHelper(Runtime.getRuntime().exec(command, envp), null); }

	public static ExecHelper exec(String[] command, String[] envp, File dir)
		throws java.io.IOException
	{ return new ExecHelper(Runtime.getRuntime().exec(command, envp, dir), null); }

	public static ExecHelper exec(String[] command, String charsetName)
		throws java.io.IOException
	{
		return new ExecHelper(Runtime.getRuntime().exec(command), charsetName);
	}

	public static ExecHelper exec(String[] command, String[] envp, String charsetName)
		throws java.io.IOException
	{
		return new ExecHelper(Runtime.getRuntime().exec(command, envp), charsetName);
	}

	public static ExecHelper exec(String[] command, String[] envp, File dir, String charsetName)
		throws java.io.IOException
	{
		return new ExecHelper(Runtime.getRuntime().exec(command, envp, dir), charsetName);
	}

	public static ExecHelper execUsingShell(String command)
		throws java.io.IOException
	{ return execUsingShell(command, null);	}

	/**
	 * A null command throws before any process starts; the whole string is parsed by sh, so
	 * quoting, pipes and redirection follow shell rules.
	 */
	public static ExecHelper execUsingShell(String command, String charsetName)
		throws java.io.IOException
	{
		if ( command == null ) throw new NullPointerException();
		String[] cmd = {"sh", "-c", command};
		return new ExecHelper(Runtime.getRuntime().exec(cmd), charsetName);
	}

	/**
	 * Both pipes are read in one loop so that neither fills up and stalls the child while the
	 * other is read. A null charsetName uses the platform default; an unsupported name throws an
	 * IOException before any reading.
	 */
	ExecHelper(Process process, String charsetName)
		throws java.io.IOException
	{
		StringBuffer outBuf = new StringBuffer();
		StringBuffer errBuf = new StringBuffer();
		Reader outReader;
		Reader errReader;
		if ( charsetName == null ) {
			outReader = new InputStreamReader(process.getInputStream());
			errReader = new InputStreamReader(process.getErrorStream());
		} else {
			outReader = new InputStreamReader(process.getInputStream(), charsetName);
			errReader = new InputStreamReader(process.getErrorStream(), charsetName);
		}

		char[] buf = new char[1024];
		boolean doneOut = false;
		boolean doneErr = false;
		boolean done = false;
		// Each pass reads at most 1024 chars from each ready stream. Only a pass that read nothing
		// checks for exit, so output still buffered when the process ends is collected first.
		while ( !done ) {
			boolean gotChars = false;

			if ( !doneOut && outReader.ready() ) {
				gotChars = true;
				int count = outReader.read(buf, 0, buf.length);
				if ( count < 0 ) {
					doneOut = true;
				} else if ( count > 0 ) {
					outBuf.append(buf, 0, count);
				}
			}

			if ( !doneErr && errReader.ready() ) {
				int count = errReader.read(buf, 0, buf.length);
				if ( count < 0 ) {
					gotChars = true;
					doneErr = true;
				} else if ( count > 0 ) {
					errBuf.append(buf, 0, count);
					gotChars = true;
				}
			}

			if ( !gotChars ) {
				try { 
					status = process.exitValue();
					// Exit alone does not end the loop; it stops only once neither reader reports
					// pending chars.
					done = !outReader.ready() && !errReader.ready();
				} catch ( IllegalThreadStateException itse ) {
					// exitValue throws while the process is still running, so the loop waits 100
					// ms before polling again. An interrupt kills the process and is reported as
					// an IOException.
					try { Thread.sleep(100); }
					catch ( InterruptedException ie ) {
						process.destroy();
						throw new java.io.IOException("Interrupted - processes killed");
					}
				}
			}
		}

		outReader.close();
		errReader.close();
		process.getOutputStream().close();
		output = outBuf.toString();
		error = errBuf.toString();
	}

	public String getOutput() { return output; }
	public String getError() { return error; }
	public int getStatus() { return status; }
}

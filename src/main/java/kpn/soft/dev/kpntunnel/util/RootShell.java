/*
 * Feeds commands to a su process on standard input and collects its error lines and exit code.
 * execAll only starts the shell; waitFor, called directly or through runAll, runCommand and
 * isSuccess, drains the error stream, stores the exit code and forgets the process. Errors and
 * exit code belong to the last run and are reset by each execAll.
 */
package kpn.soft.dev.kpntunnel.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// runs commands as root through su
public class RootShell
{
	private Process process = null;
	/**
	 * -1 until a run is waited for; an su that can't start leaves it at -1.
	 */
	private int exitCode = -1;
	private final List<String> errors = new ArrayList<String>();
	
	// is root granted; su's error lines go to the log when asked
	public boolean checkRoot(boolean printErrors)
	{
		// id only succeeds when su grants root, so its exit code answers the check.
		runCommand("id");
		if(printErrors && exitCode != 0)
			printErrors();
		return exitCode == 0;
	}
	
	// starts the commands in one su shell, which stops at the first that fails
	public void execAll(List<String> commands)
	{
		errors.clear();
		exitCode = -1;
		try
		{
			process = new ProcessBuilder("su").start();
			Writer input = new OutputStreamWriter(process.getOutputStream());
			// set -e makes the shell exit at the first failing command with that command's nonzero
			// status.
			input.write("set -e\n");
			for(String command : commands)
				input.write(command + "\n");
			// Closing standard input ends the script so the shell can exit.
			input.close();
		}
		catch(IOException ex)
		{
			// A null process makes waitFor return at once and keeps the exit code at -1.
			process = null;
			errors.add(ex.getMessage());
		}
	}
	
	public void runAll(List<String> commands)
	{
		execAll(commands);
		waitFor();
	}
	
	public void runCommand(String command)
	{
		runAll(Collections.singletonList(command));
	}
	
	public void waitFor()
	{
		if(process == null)
			return;
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			// Error lines are read to the end before waiting, so exitCode is set only after su has
			// closed its error stream.
			for(String line = reader.readLine(); line != null; line = reader.readLine())
				errors.add(line);
			exitCode = process.waitFor();
		}
		catch(Exception ex)
		{
			errors.add(ex.getMessage());
		}
		// Cleared so a later waitFor or isSuccess returns at once without waiting again.
		process = null;
	}
	
	public boolean isSuccess()
	{
		// Waits first, so calling it right after execAll blocks until the shell ends.
		waitFor();
		return exitCode == 0;
	}
	
	public void printErrors()
	{
		for(String error : errors)
			Log.write("Root Shell", error);
	}
}

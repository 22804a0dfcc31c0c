/*
 * Runs an external command-line tool as a child process and returns its standard output. The
 * executable is resolved as a configured directory plus the tool name. init creates one shared
 * instance and getDefault returns it. convertToWMF and getInfo pass quoted arguments to
 * handleCommand, which starts the tool as one command string on Windows or through a -c shell call
 * elsewhere. As in IMMagic, a pending path overrides the saved one until saveSettings commits it,
 * and the save callback runs after each command.
 */
package com.galdafen.requality.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class Inkscape {

	private static Inkscape cli;

	public static void init(String path, Runnable savePred) {
		cli = new Inkscape(path, savePred);
	}

	public static Inkscape getDefault() {
		return cli;
	}

	private String librepath;
	private String oscmd;
	/**
	 * Pending path; when non-null it overrides librepath for commands, while getPath keeps
	 * reporting librepath.
	 */
	private String librenew = null;

	private Runnable saveP;

	public Inkscape(String path, Runnable savePred) {
		librepath = path;

		oscmd = "bash";

		if (System.getProperty("os.name").contains("Windows"))
			oscmd = "cmd";

		saveP = savePred;
	}

	public String getInfo(String path) {
		return handleCommand("identify", "\"" + path + "\"");
	}

	public void convertToWMF(String path, String where) {
		handleCommand("inkscape", "--export-wmf=\"" + where + "\"", "\"" + path + "\"");
	}

	public String handleCommand(String mcom, String... commands) {

		Runtime runtime = Runtime.getRuntime();

		String lpath = librenew;
		if (librenew == null) {
			lpath = librepath;
		}
		// Without a configured path the tool is looked for under ./im; the directory is always
		// joined with "/" and the tool name.
		if (lpath == null || lpath.isEmpty())
			lpath = "./im";
		lpath = lpath + "/" + mcom;

		Process process = null;

		// Space-joined arguments for the Windows command string. The shown callers pass at least
		// one argument, which the trailing-space trim needs.
		StringBuilder sb = new StringBuilder();
		for (String s : commands) {
			sb.append(s);
			sb.append(" ");
		}
		sb.setLength(sb.length() - 1);

		try {

			if (oscmd.equals("cmd")) {// running under MS Windows

				String[] pars = new String[commands.length + 1];
				for (int i = 0; i < commands.length; i++)
					pars[i + 1] = commands[i];

				// Windows receives a single command line: the quoted executable followed by the
				// arguments as the callers quoted them.
				process = runtime.exec("\"" + lpath + "\" " + sb.toString());
			} else {

				String[] pars = new String[commands.length + 2];
				for (int i = 0; i < commands.length; i++)
					pars[i + 2] = commands[i];

				pars[0] = "\"" + lpath + "\"";
				// The arguments are quoted for the shell and passed on to the tool as given.
				process = runtime.exec(new String[] { oscmd, "-c", "\"" + lpath + "\" " + shellArgs(commands) });
			}

			// Error output is read and discarded on a separate thread so the tool cannot stall on
			// a full error pipe; none of it reaches the result.
			final InputStream errStream = process.getErrorStream();
			new Thread(new Runnable() {
				public void run() {
					byte[] buf = new byte[4096];
					try {
						while (errStream.read(buf) != -1)
							;
					} catch (IOException e) {
					}
				}
			}).start();
			InputStream stream = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));

			StringBuffer output = new StringBuffer();

			// MAIN PROCESS, Reads the output returned from execution. Whatever is
			// outputted can be read like this
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line);
			}

			reader.close();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Runs once the tool has exited, whether or not it printed anything.
			saveP.run();

			return output.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Strips the outer double quotes, then single-quotes each argument for the shell; for example,
	 * --export-wmf="out.wmf" becomes '--export-wmf=out.wmf'.
	 */
	private static String shellArgs(String[] args) {
		StringBuilder res = new StringBuilder();
		for (String a : args) {
			if (res.length() > 0)
				res.append(' ');
			int first = a.indexOf('"');
			int last = a.lastIndexOf('"');
			if (first >= 0 && last > first)
				a = a.substring(0, first) + a.substring(first + 1, last) + a.substring(last + 1);
			res.append('\'').append(a.replace("'", "'\\''")).append('\'');
		}
		return res.toString();
	}

	/**
	 * Commits a pending path so getPath reports it, then runs the save callback.
	 */
	public void saveSettings() {
		if (librenew != null)
			librepath = librenew;
		saveP.run();
	}

	public String getPath() {
		return librepath;
	}

	/**
	 * Only the pending path changes; getPath keeps returning the saved one until saveSettings.
	 */
	public void setTempPath(String librepath) {
		this.librenew = librepath;
	}

	public void setPath(String val) {
		this.librenew = val;
		this.librepath = val;
	}

}

/*
 * Runs an external image command-line tool as a child process to identify, convert and crop image
 * files, and returns the tool's text output. init creates one shared instance, and getDefault
 * returns it. Each public operation wraps file paths in double quotes and passes them to
 * handleCommand. handleCommand picks the executable from the configured directory and launches it
 * as an argument array on Windows or through a bash login shell elsewhere. It then collects
 * standard and error output. Commands use a pending path at once, getPath reports the saved path,
 * and saveSettings merges the two.
 */
package com.galdafen.requality.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class IMMagic {

	/**
	 * Shared instance; it stays null until init runs, so getDefault returns null before that.
	 */
	private static IMMagic cli;

	public static void init(String path, Runnable savePred) {
		cli = new IMMagic(path, savePred);
	}

	public static IMMagic getDefault() {
		return cli;
	}

	private String librepath;
	private String oscmd;
	/**
	 * Pending path set by setTempPath or setPath. When non-null it overrides librepath in
	 * handleCommand, while getPath keeps reporting librepath until saveSettings copies this value
	 * over.
	 */
	private String librenew = null;

	/**
	 * Callback run after each command that could be started, and again on saveSettings.
	 */
	private Runnable saveP;

	public IMMagic(String path, Runnable savePred) {
		librepath = path;

		oscmd = "bash";

		// Any os.name containing Windows makes handleCommand pass a direct argument array; every
		// other system goes through bash.
		if (System.getProperty("os.name").contains("Windows"))
			oscmd = "cmd";

		saveP = savePred;
	}

	public String getInfo(String path) {
		return handleCommand("identify", "\"" + path + "\"");
	}

	public void convertToWMF(String path, String where) {
		File wh= new File(where);
		// Missing parent folders of the target are created before the tool writes to it.
		if (!wh.getParentFile().exists()) {
			wh.getParentFile().mkdirs();
		}
		handleCommand("convert", "\"" + path + "\"","\"" + where + "\"");
	}

	public void convertToSVG(String path, String where) {
		File wh= new File(where);
		if (!wh.getParentFile().exists()) {
			wh.getParentFile().mkdirs();
		}
		handleCommand("convert", "\"" + path + "\"","\"" + where + "\"");
	}

	public void convertToPNG(String path, String where) {
		File wh= new File(where);
		if (!wh.getParentFile().exists()) {
			wh.getParentFile().mkdirs();
		}
		handleCommand("convert", "\"" + path + "\"","\"" + where + "\"");
	}

	/**
	 * Resolves the executable and runs mcom with the given arguments. Callers pass file paths
	 * already wrapped in double quotes. Returns standard output followed by error output, with
	 * line breaks dropped, or null when the process cannot be started or read.
	 */
	public String handleCommand(String mcom, String... commands) {

		Runtime runtime = Runtime.getRuntime();

		String lpath = librenew;
		if (librenew == null) {
			lpath = librepath;
		}
		// "./im" counts as no path here, the same as null or empty, so the tool is then run by
		// name alone.
		if (lpath == null || lpath.isEmpty()|| lpath.equals("./im"))
			lpath = "";
		// If the directory holds a magick or magick.exe launcher, the launcher is run with mcom as
		// its first argument, e.g. dir/magick convert a b. Otherwise the directory is joined with
		// the tool name, and mcom is cleared so it is not passed twice.
		if (new File(lpath + File.separator + "magick").exists() || new File(lpath + File.separator + "magick.exe").exists())
			lpath = lpath + File.separator + "magick";
		else if (!lpath.isEmpty()) {
			lpath = lpath + File.separator + mcom;
			mcom = null;
		}

		Process process = null;

		StringBuilder sb = new StringBuilder();
		for (String s : commands) {
			sb.append(s);
			sb.append(" ");
		}
		sb.setLength(sb.length() - 1);

		// without a configured path the tool name itself is the executable
		if (lpath.isEmpty()) {
			lpath = mcom;
			mcom = null;
		}

		try {

			// Slots ahead of the arguments: one for the executable, plus one for mcom when it
			// remains as a subcommand. For example, launcher, convert and two files give an array
			// of 4.
			int add = ((mcom == null) ? 0 : 1) + 1;
			if (oscmd.equals("cmd")) {// running under MS Windows

				String[] pars = new String[commands.length + add];
				for (int i = 0; i < commands.length; i++)
					pars[i + add] = commands[i];

				pars[0] = "\"" + lpath + "\"";
				if (mcom != null)
					pars[1] = mcom;

				process = runtime.exec(pars);
			} else {

				// Elsewhere the whole command is a single bash -lc string, so the login shell's
				// PATH applies and each argument is re-quoted by shellArgs.
				String[] pars = new String[3];
				pars[0] = oscmd;
				pars[1] = "-lc";
				pars[2] = lpath + ((mcom != null) ? " " + mcom : "") + " " + shellArgs(commands);
				process = runtime.exec(pars);
			}

			InputStream stream = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));

			StringBuffer output = new StringBuffer();
			final StringBuffer errOutput = new StringBuffer();
			final BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), Charset.forName("UTF-8")));
			// Error output is drained alongside standard output so that neither pipe can fill up.
			Thread errThread = new Thread(new Runnable() {
				public void run() {
					try {
						String l;
						while ((l = errReader.readLine()) != null)
							errOutput.append(l);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			errThread.start();

			// MAIN PROCESS, Reads the output returned from execution. Whatever is
			// outputted can be read like this
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line);
			}

			try {
				// Output is read before waiting, so the tool cannot block on a full pipe.
				process.waitFor();
				errThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Error text goes after the stdout text, and only once the reader thread has been
			// joined, so both parts are complete.
			output.append(errOutput);

			errReader.close();
			reader.close();
			saveP.run();
			System.out.println(output.toString());
			return output.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Removes the first and last double quote of each argument, then wraps it in single quotes,
	 * with any inner single quote written as '\''. For example, a quoted my file's.png becomes 'my
	 * file'\''s.png'.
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
	 * Only the pending path changes, so commands use it while getPath still returns the saved one.
	 */
	public void setTempPath(String librepath) {
		this.librenew = librepath;
	}

	public void setPath(String val) {
		this.librenew = val;
		this.librepath = val;
	}

	/**
	 * Geometry is width x height + offsetX + offsetY; for example, 100, 50, 10, 20 give
	 * 100x50+10+20.
	 */
	public void crop(String inputPath, String outputPath, int width, int height, int offsetX, int offsetY) {
		handleCommand("convert", "\"" + inputPath + "\"", "-crop", width + "x" + height + "+" + offsetX + "+" + offsetY,"\"" + outputPath + "\"");
	}
}

/*
 * Reads node JSON files from the workspace and gets their UUID through NodeMapper. readFile
 * returns null unless the file exists and has the extension "json". getFileUUID then returns null,
 * but returns a new random UUID when the JSON cannot be parsed, so callers still process such a
 * file.
 */
package com.galdafen.requality.eclipse.storageformatversion;

import com.galdafen.requality.core.NodeMapper;

import java.util.Scanner;
import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.json.JSONException;

public class ResHelper {

	public static UUID getFileUUID(IFile file)
	{
		try {
			String content = readFile(file);
			if (content == null)
				return null;
			return NodeMapper.getUUId(content);
		} catch (JSONException e) {
			e.printStackTrace();
			return UUID.randomUUID(); 
		}
	}
	
	public static String readFile(IFile file)
	{
		try {
			String fileExt = file.getFileExtension();
			if (fileExt == null || !fileExt.equals("json") || !file.exists())
				return null;

			StringBuilder jsonsb = new StringBuilder();
			// getContents(true) reads even if the file is out of sync, decoding with the file's
			// own charset.
			Scanner scanner = new Scanner(file.getContents(true), file.getCharset());
			while(scanner.hasNextLine()) {
				// Each line is trimmed and ends with a newline, so indentation is lost but line
				// content is not.
				jsonsb.append(scanner.nextLine().trim());
				jsonsb.append("\n");
			}
			scanner.close();
			return jsonsb.toString();
		} catch (CoreException e) {
			// A read failure is printed and the method returns null, just as for a non-JSON file.
			e.printStackTrace();
		}
		return null;
	}

}

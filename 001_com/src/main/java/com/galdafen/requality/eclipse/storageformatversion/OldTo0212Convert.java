/*
 * Converts every node JSON file in an Eclipse project to a newer storage layout, then records the
 * new format version for the node group. processContainer walks the tree depth first: it deletes
 * each folder named "Instances" and each file named "Instances.json", and passes every other file
 * ending in "json" to handleFile. handleFile reads the node's attributes and sends them through
 * the subclass hook reworkAttrs. It then writes the result back as indented JSON. convert returns
 * null on success, or the stack trace of any exception as a string.
 */
package com.galdafen.requality.eclipse.storageformatversion;

import com.galdafen.requality.core.NodeMapper;
import com.galdafen.requality.core.attribute.AttributeDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.json.JSONException;

public abstract class OldTo0212Convert {
	
	/**
	 * Version entries belonging to this group are recognised by the prefix NODE_GROUP + "|".
	 */
	static String NODE_GROUP = "com.galdafen.nodegroup.requality";
	
	/**
	 * Hook for subclasses: gets the attributes parsed from one node file with that node's UUID.
	 * Only the values of the returned map are written back, so any key removed here disappears
	 * from the file.
	 */
	abstract Map<String,AttributeDefinition> reworkAttrs(UUID uid, Map<String,AttributeDefinition> attrs);
	
	public String convert(final IProject proj)
	{
		try {
			// Starting with an empty path makes child paths come out as "/root/Requirements.json"
			// for a file Requirements.json inside a folder root.
			processContainer(proj, "");
			List<String> vers = StoredFormatVersioning.getFormatsVersions(proj);
			if (vers != null) {
				//delete old versions of this group
				for (String s : new HashSet<String>(vers))
				{
					// A copy is iterated so that removing from vers inside the loop does not break
					// the iteration.
					if (s.startsWith(NODE_GROUP + "|"))
						vers.remove(s);
				}
			}
			else
				vers = new ArrayList<String>();
			//setup current version
			vers.add(StoredFormatVersioning.getFullVersionByGroupId(NODE_GROUP));
			// Any earlier entry of this group has been dropped and the current one appended, so
			// the group appears once in the stored list.
			StoredFormatVersioning.setFormatsVersions(proj, vers);
			// refresh project resources
			proj.refreshLocal(IResource.DEPTH_INFINITE, null);
			// Null is the success signal that callers check for.
			return null;
		} catch (Exception e) {
			// The trace is printed into memory so it can be handed back as the error text instead
			// of being thrown.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos);
			e.printStackTrace(pw);
			pw.close();
			try{baos.close();}catch(IOException e1){}
			return baos.toString();
		}
	}
	
	void processContainer(IContainer container, String path) throws CoreException
	{
		// Members are fetched once before the loop, so deletions made during the loop do not
		// change what is iterated.
		IResource[] members = container.members();
		for (IResource member : members)
		{
			if (member instanceof IContainer)
			{
				if (member.getName().equals("Instances"))
				{
					// The whole folder is removed with force=true, without descending into it.
					member.delete(true, null);
				}
				else
				{
					processContainer((IContainer) member, path + "/" + member.getName());
				}
			}
			else if (member instanceof IFile)
			{
				IFile file = (IFile)member;
				if (file.getName().equals("Instances.json"))
				{
					file.delete(true, null);
				}
				else if (file.getName().endsWith("json"))
				{
					// The path passed on is slash-joined from the starting container, e.g.
					// "/root/Req/x.json".
					handleFile(path + "/" + file.getName(), file);
				}
			}
		}
	}
	
	protected void handleFile(String path, IFile file) throws CoreException {
		// A null UUID means the file is not readable as a .json file, and it is skipped untouched.
		UUID uid = ResHelper.getFileUUID(file);
		if (uid != null)
		{
			try {
				Map<String, AttributeDefinition> map = LegalicyNodeMapper.getAttributes(uid, ResHelper.readFile(file));
				map = reworkAttrs(uid, map);
				// toString(4) pretty-prints with an indent of four spaces.
				String json = NodeMapper.toJSON(uid, map.values(), true).toString(4);
				if (file.exists())
				{
					ByteArrayInputStream in = null;
					try
					{
						in = new ByteArrayInputStream(json.getBytes("UTF-8"));
						// Syncs the workspace view with disk before overwriting; force=true in
						// setContents still writes if they differ.
						file.refreshLocal(IResource.DEPTH_ZERO, null);
						file.setContents(in, true, true, null);
					}
					finally
					{
						if (in!= null)
							try {in.close();} catch (IOException e) {e.printStackTrace();}
					}
				}
				else 
				{
					ByteArrayInputStream in = null;
					try {
						in = new ByteArrayInputStream(json.getBytes("UTF-8"));
						// If create fails, for example because the file now exists, the contents
						// are written with setContents from a fresh stream.
						file.create(in, true, null);
					}
					catch(CoreException e1)
					{
						try {
							in = new ByteArrayInputStream(json.getBytes("UTF-8"));
							file.setContents(in, true, true, null);
						}
						catch(CoreException e2)
						{
							e2.printStackTrace();
						}
					}
					finally
					{
						// Closes whichever stream was assigned last.
						if (in != null)
							try {in.close();} catch (IOException e) {e.printStackTrace();}
					}
				}
			} catch (JSONException e) {
				// A JSON or encoding failure leaves this file unchanged, and convert still reports
				// success.
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}			
	}

}

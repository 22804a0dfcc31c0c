/*
 * SOAP web service contract in RPC style that exposes project names, the ids within a project, and
 * a boolean check of an id in a project.
 */
package com.galdafen.requality.core.api;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService
@SOAPBinding(style=SOAPBinding.Style.RPC)
public interface RPCInterface {
	@WebMethod
	public String[] getProjectNames();
	@WebMethod
	public String[] getIds(String projectName);
	@WebMethod
	public boolean isCorrect(String projectName, String id);
}

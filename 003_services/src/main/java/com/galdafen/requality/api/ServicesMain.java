package com.galdafen.requality.api;

import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.api.ReqService;

import java.net.URI;

import javax.ws.rs.ext.RuntimeDelegate;
import javax.xml.ws.Endpoint;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Starts the web services outside the plug-in: opens the folder of projects with the ResManager,
 * serves the REST resources of api.services (Jersey) and publishes the SOAP ReqService (JAX-WS),
 * both on the loopback address. Settings (system properties): requality.projects (folder of
 * projects, default ./workspace), requality.templates (report templates folder, default
 * ./templates), requality.port (REST port, default 8080), requality.soap.port (SOAP port, default
 * 8081).
 */
public class ServicesMain {

	public static void main(String[] args) {
		String projects = System.getProperty("requality.projects", "./workspace");
		String templates = System.getProperty("requality.templates", "./templates");
		// Integer.getInteger falls back to the default when the property is missing or not a
		// number.
		int port = Integer.getInteger("requality.port", 8080);
		int soapPort = Integer.getInteger("requality.soap.port", 8081);

		// The classpath also holds the JAX-RS client of Apache CXF (brought by Tika); its runtime
		// delegate would be found first, so Jersey's is set.
		RuntimeDelegate.setInstance(new org.glassfish.jersey.server.internal.RuntimeDelegateImpl());

		// Opened before either server starts, so both serve the loaded projects from the first
		// request.
		ResManager resManager = ResManager.getManager(new String[] { projects, templates });

		// Every resource class of the services package is registered; Jackson writes the JSON
		// bodies and MultiPartFeature accepts multipart uploads.
		ResourceConfig config = new ResourceConfig().packages("com.galdafen.requality.api.services")
				.register(JacksonFeature.class).register(MultiPartFeature.class);
		URI rest = URI.create("http://127.0.0.1:" + port + "/");
		JdkHttpServerFactory.createHttpServer(rest, config);

		String soap = "http://127.0.0.1:" + soapPort + "/ReqService";
		Endpoint.publish(soap, new ReqService(resManager));

		System.out.println("Requality services: projects " + projects + ", REST " + rest + ", SOAP " + soap + "?wsdl");
	}
}

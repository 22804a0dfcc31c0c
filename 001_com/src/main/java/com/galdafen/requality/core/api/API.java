/*
 * Registry of IAPISource contributors, with DefaultAPISource registered first when the class
 * loads. Each query asks every source in registration order and merges the answers, skipping
 * sources that return null.
 */
package com.galdafen.requality.core.api;

import com.galdafen.requality.core.descriptors.CoverageStorageSourceDescriptor;
import com.galdafen.requality.report.Template;
import com.galdafen.requality.tests.ICoverageStorageSource;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class API {
	private static List<IAPISource> apis = new LinkedList<IAPISource>(); 
	static { 
		register(new DefaultAPISource());
	}
	public static void register(IAPISource source) {
		apis.add(source);
	}
	
	private static MassOppDescriptor[] descrs;
	
	/**
	 * The combined array is built once, on the first call, and returned on every later call, so
	 * sources registered after that call add no mass operations.
	 */
	public static MassOppDescriptor[] getMassOppDescriptors() {
		if(API.descrs != null) return API.descrs;
		List<MassOppDescriptor> descrs = new LinkedList<MassOppDescriptor>();
		for(IAPISource as : apis) {
			Collection<MassOppDescriptor> d = as.loadMassOpsDescriptors();
			if(d != null) {
				descrs.addAll(d);
			}
		}
		API.descrs = descrs.toArray(new MassOppDescriptor[0]);
		return API.descrs;
	}
	
	/**
	 * A new map is merged on every call; when two sources use the same key, the entry of the
	 * later-registered source wins.
	 */
	public static Map<String, CoverageStorageSourceDescriptor> getCoverageSources() {
		Map<String, CoverageStorageSourceDescriptor> ret = new HashMap<String, CoverageStorageSourceDescriptor>();
		for(IAPISource api : apis) {
			Map<String, CoverageStorageSourceDescriptor> t = api.getCoverageSources();
			if(t != null) {
				ret.putAll(t);
			}
		}
		return ret;
	}
	
	/**
	 * Returns null when no source offers the given type.
	 */
	public static ICoverageStorageSource getCoverageSource(String type) {
		CoverageStorageSourceDescriptor desc = getCoverageSources().get(type);
		if(desc != null) {
			return desc.getStorageInput();
		}
		return null;
	}
	
	public static Map<String, Template> getReportTemplates() {
		Map<String, Template> ret = new HashMap<String, Template>();
		for(IAPISource api : apis) {
			Map<String, Template> t = api.getReportTemplates();
			if(t != null) {
				ret.putAll(t);
			}
		}
		return ret;
	}

}

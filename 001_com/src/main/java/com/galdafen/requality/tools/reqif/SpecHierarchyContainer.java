/*
 * Holds an ordered list of hierarchy entries, used both for a specification's top level and for
 * each entry's nested children. load turns the matching child elements into entries, and save
 * writes them back inside one CHILDREN element, keeping document order.
 */
package com.galdafen.requality.tools.reqif;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SpecHierarchyContainer implements Iterable<SpecHierarchy>{
	static String TAG ="CHILDREN";
	
	private List<SpecHierarchy> children;
		
	public SpecHierarchyContainer() {
		children = new LinkedList<SpecHierarchy>();
	}

	public void add(SpecHierarchy one) {
		this.children.add(one);
	}

	/* (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<SpecHierarchy> iterator() {
		return children.iterator();
	}

	public static SpecHierarchyContainer load(Specification s, Node chil, ReqIFModel mode) {
		SpecHierarchyContainer shc = new SpecHierarchyContainer();
		NodeList nl = chil.getChildNodes();
		for  (int i=0;i<nl.getLength();i++) {
			Node chi = nl.item(i);
			// The prefix test skips whitespace text nodes, whose name is "#text", along with any
			// other element.
			if (chi.getNodeName().startsWith("SPEC-HIERARCHY")) {
				SpecHierarchy sh= SpecHierarchy.load(s,chi,mode);
				if (sh!=null) shc.add(sh);
			}
		}
		return shc;
	}

	public void save(Node par,Document doc,ReqIFModel model) {
		// With no entries, no empty CHILDREN element is written.
		if (children.size()==0) return;
			
		Node chi = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),TAG);
		par.appendChild(chi);
		par.appendChild(doc.createTextNode("\n"));
		for (SpecHierarchy sh:children) {
			sh.save(chi,doc,model);
		}
	}

	public boolean isEmpty() {
		return this.children ==null || this.children.isEmpty();
	}
}

/*
 * Detaches Location nodes from the Requirements that reference them. When a Location is left with
 * no references, it also removes that Location's region from the owning Document's DOM and deletes
 * the Location. Single-location and map-based entry points follow the same order: if not batched,
 * confirm and start a transaction; then unlink from requirements, remove fragments for emptied
 * locations, and commit. A shared instance is kept in a static field, either set by init or
 * created lazily by getOne.
 */
package com.galdafen.requality.core.operations;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommonRemoveLocation {
	/**
	 * Shared instance returned by getOne; init may install a subclass instance that overrides
	 * openConfirm and openError.
	 */
	private static CommonRemoveLocation clr;
	
	public static void init(CommonRemoveLocation nclr) {
		clr = nclr;
	}

	public static CommonRemoveLocation getOne() {
		if (clr == null) {
			init(new CommonRemoveLocation());
		}
		return clr;
	}
	
	/**
	 * Performs a detach of PCN Location from Requirement and commits the Requirement attributes.
	 * 
	 * @param loc Location instance
	 * @param rec Requirement instance
	 * @param locid String value of PCN ID of Location (allows to work in places where we have string presentation of location)
	 */
	private void doRemoveLocation(Location loc, Requirement rec, String locid) {
		rec.removeLocation(locid, loc);
		rec.commitAttributes();
	}
	
	private void doRemoveLocation(String locid, Requirement rec) {
		rec.removeLocationByPath(locid);
		rec.commitAttributes();
	}

	/**
	 * Detaches every listed Location from its Requirement and commits attributes once per
	 * Requirement, not once per Location. An empty set leaves save false so nothing is committed,
	 * and a disposed Requirement is not committed.
	 */
	protected void doRemoveLocations(Map<Requirement, Set<Location>> map2rem) {
		for (Requirement req: map2rem.keySet()) {
			boolean save = false;
			for (Location loc: map2rem.get(req)) {
				req.removeLocation(loc.getUUId().toString(), loc);
				save = true;
			}
			if (save && !req.isDisposed())
				req.commitAttributes();				
		}
	}

	public void removeLocation(Location loc, List<Requirement> selreqs, boolean batch) {
		removeLocation(loc, selreqs, batch, null, null);
	}
	
	public void removeFragments(Map<Location, List<Requirement>> map2rem, boolean batch) {
		Map<Document, List<String>> torem = new HashMap<>();
		
		for (Location loc: map2rem.keySet()) {
			List<Requirement> onlyreqs = map2rem.get(loc);
			// A region is removed only if no filter was given, the Location has no requirements,
			// or its requirement array equals the filter list element by element in the same
			// order; e.g. requirements [A,B] with filter [B,A] keep the region.
			if ((onlyreqs == null) || (loc.getRequirements().length == 0) || (Arrays.equals(loc.getRequirements(), onlyreqs.toArray()))) {
				Document doc = (Document)loc.getWorkParent();
				// A Location without a work parent is skipped.
				if (doc != null) {
					if (!torem.containsKey(doc)) {
						torem.put(doc, new LinkedList<>());
					}					
					torem.get(doc).add(loc.getUUId().toString());
				}
			}
		}
		
		// Regions are grouped per Document so each DOM is edited, saved and re-indexed once,
		// however many of its locations are removed.
		for (Document doc: torem.keySet()) {
			//make sure DOM is loaded
			try { doc.getDOM(); } catch (Exception e) { e.printStackTrace(); }
			
			// The string returned by removeLocationRegions goes to saveDOM with the XML document;
			// the UUID index is then reloaded so it matches the edited DOM.
			String js = doc.removeLocationRegions(new HashSet<String>(torem.get(doc)));
			doc.saveDOM(js, doc.getXmlDoc());
			doc.reloadLocationUUIdToIndex();
		}
	}
	
	public void removeFragment(Location loc, List<Requirement> onlyreqs, boolean batch, String locid, TreeDB db) {
		if ((onlyreqs == null) || (loc.getRequirements().length == 0) || (Arrays.equals(loc.getRequirements(), onlyreqs.toArray()))) {
			Document doc = null;
			// With loc null, locid is read as a qualified path: the part before the last slash
			// names the Document and the last segment names the region, e.g. a/b/c gives Document
			// a/b and region c.
			if (loc != null)
				doc = (Document)loc.getWorkParent();
			else 
				doc = (Document)db.getNode(locid.substring(0, locid.lastIndexOf("/")), Path.QID);
			
			if (doc != null) {
				//make sure DOM is loaded
				try { doc.getDOM(); } catch (Exception e) { e.printStackTrace(); }
				
				String js = "";
				if (loc == null) {
					js = doc.removeLocationRegion(locid.substring(locid.lastIndexOf("/")+1));
				} else { 
					String[] rem = {loc.getUUId().toString()};					
					js = doc.removeLocationRegions(new HashSet<String>(Arrays.asList(rem)));
				}
				doc.saveDOM(js, doc.getXmlDoc());
				doc.reloadLocationUUIdToIndex();
			}
		}
	}


	/**
	 * Confirmation hook; this base version approves every request without asking.
	 */
	public boolean openConfirm(String title, String message) {
		return true;
	}

	/**
	 * Error hook; this base version shows nothing.
	 */
	public void openError(String title, String message) {
	}	
	
	public void removeLocation(Location loc, List<Requirement> selreqs, boolean batch, String locid, TreeDB db) {
		// Removes one location either by object or, when loc is null, by its qualified id locid,
		// with db supplying the tree.
		if ((loc == null) && (locid == null)) {
			return;
		}

		// A Location supplies its own TreeDB, replacing the db argument.
		if (loc != null) {
			db = loc.getTreeDB();			
		}
		
		// In batch mode the caller handles confirmation and the transaction, so neither is started
		// and nothing is committed here.
		if (!batch) {
			if (!openConfirm("Delete Location", "Delete selected Location?"))
				return;
			if (!db.startTransaction("Delete Location", true)) {
				openError("Delete Location Error", "Some actions are already performing");
				return;
			}
		}
		
		removeRequirementLocation(loc, selreqs, batch, locid);
		// This check runs after unlinking, so an emptied Location, or one whose references were
		// all removed because selreqs was null, loses its fragment.
		if ((selreqs == null) || (loc != null && (loc.getRequirements(true, false).length == 0))) {
			removeFragment(loc, selreqs, batch, locid, db);
			if (loc != null)
				loc.delete(); //Fragment is empty now. should be deleted
		}
		
		if (!batch) {
			if (db!=null) {
				db.commit();
			}
		}
	}
	
	public void removeRequirementLocation(Location loc, List<Requirement> selreqs, boolean batch, String locid) {
		// With selreqs given, only those Requirements are detached; with selreqs null, every
		// Requirement of loc is; with both null, nothing happens.
		if (selreqs != null) {
			for (Requirement rec: selreqs) {
				doRemoveLocation(loc, rec, locid);
			}
		} else if (loc != null) {
			//when we want to remove all references
			Requirement[] recs = loc.getRequirements();
			for (Requirement rec: recs) {
				doRemoveLocation(loc, rec, locid);
			}
		}
	}
	
	public void removeRequirementLocations(Map<Location, List<Requirement>> map2rem, boolean batch) {
		Map<Requirement, Set<Location>> revm = new HashMap<>();
		// Inverts location-to-requirements into requirement-to-locations so each Requirement is
		// committed once; e.g. {L1:[R1,R2], L2:[R1]} becomes {R1:{L1,L2}, R2:{L1}}. A null list
		// stands for all requirements of that Location.
		for (Map.Entry<Location, List<Requirement>> l:map2rem.entrySet()) {
			List<Requirement> req = l.getValue();
			if (req == null) {
				req = Arrays.asList(l.getKey().getRequirements());
			}
			for (Requirement r:req) { //manual transposition
				if (!revm.containsKey(r)) {
					revm.put(r, new HashSet<Location>());
				}
				revm.get(r).add(l.getKey()); 
			}				
		}
		doRemoveLocations(revm);
	}

	public void removeFragments(List<Location> loc2rem, Requirement fnode, boolean batch) {
		Map<Location, List<Requirement>> tor = new HashMap<>();
		// Each Location gets a one-element filter holding fnode, so its region goes only if fnode
		// is its sole requirement or it has none.
		for (Location l: loc2rem) {
			tor.put(l, new LinkedList<Requirement>());
			tor.get(l).add(fnode);
		}
		removeFragments(tor, batch);
	}
	
	public void removeLocations(Map<Location, List<Requirement>> map2rem, boolean batch) {
		TreeDB db = null;
		// db ends up as the TreeDB of the last non-null key in iteration order.
		for (Location loc: map2rem.keySet()) {
			if (loc == null) {
				continue;
			}
			db = loc.getTreeDB();
		}
		
		if (db == null && !batch) {
			throw new RuntimeException("Tries to delete empty locs");
		}
		
		if (!batch) {
			if (!openConfirm("Delete Locations", "Delete selected Locations?"))
				return;
			if (db != null && !db.startTransaction("Delete Locations", true)) {
				openError("Delete Locations Error", "Some actions are already performing");
				return;
			}
		}
		
		removeRequirementLocations(map2rem, batch);
		
		Map<Location, List<Requirement>> tor = new HashMap<>();
		for (Map.Entry<Location, List<Requirement>> l:map2rem.entrySet()) {
			// A Location is queued when its list was null or no requirements remain after
			// unlinking; the null value makes removeFragments drop its region without filtering.
			if ((l != null) && (l.getKey() != null) && ((l.getValue() == null) ||	(l.getKey() != null && (l.getKey().getRequirements(true, false).length == 0)))) {
				tor.put(l.getKey(), null);
			}
		}
		if (!tor.isEmpty()) {
			removeFragments(tor, batch);
			// Locations are deleted only after their regions were removed from the DOM.
			for (Location loc: tor.keySet()) {
				if (loc != null)
					loc.delete(); // Fragment is empty now. should be deleted
			}
		}
		
		if (!batch) {
			if (db!=null) {
				db.commit();
			}
		}
		
	}
	
}

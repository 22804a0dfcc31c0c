/*
 * Keeps a per-storage cache in a SQLite file, one table per section, with rows keyed by uid, key
 * and key2 and holding a value. The table name is the instance prefix plus the section name. Each
 * public getter and setter first makes sure its table exists through initSection, then gets the
 * JDBC connection, then runs under this instance's read or write lock. Connections are shared
 * through a static map keyed by file path. startCacheTransaction and commitCache switch a mode
 * that decides whether each batch write commits at once or waits. List-style values are stored as
 * map entries whose key2 is LIST_PREFIX followed by the value's hash code.
 */
package com.galdafen.requality.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * sqlite-based cache storage
 *
 */

public class CacheStorage implements IUUIDsCached {
	/**
	 * The storage the cache belongs to. In the code shown it is read only by saveUUIDs and
	 * areUUIDsChanged, and both may replace it with one of its base storages.
	 */
	ITreeStorage storage;
	/**
	 * The constructor gives connectionPath and path the same string. connectionPath is used as the
	 * key in smap and after "jdbc:sqlite:"; path is the file that is created when missing and
	 * deleted by remove.
	 */
	String connectionPath;
	String path;
	/**
	 * The connection this instance uses once it is set. getConnection returns it without checking
	 * whether it is closed; only remove closes it.
	 */
	Connection c = null;
	/**
	 * Name of the running cache transaction. inTransaction is true only while this is non-null;
	 * commitCache and remove reset it to null.
	 */
	String trans = null;
	/**
	 * Prepended to every section name to build the table name, e.g. prefix "req_" and section
	 * "attrs" give the table 'req_attrs'.
	 */
	private String prefix = ""; 
	
	/**
	 * key2 prefix for list entries: a list value s is stored with key2 = "L" + s.hashCode(), e.g.
	 * "ab" hashes to 97*31+98 = 3105 and is stored under "L3105".
	 */
	private static final String LIST_PREFIX = "L";
	
    /**
     * The lock belongs to this instance, while the connection in smap is shared by every instance
     * opened on the same path. Being reentrant, it lets a method that holds the write lock call
     * other locking methods of this class.
     */
    ReadWriteLock rwl = new ReentrantReadWriteLock();

    Lock rl = rwl.readLock();
    Lock wl = rwl.writeLock();

    /**
     * Thin wrappers so each method pairs lock and unlock the same way; callers always unlock in a
     * finally block.
     */
    private void readLock(){
    	rl.lock();
    }
  
    private void readUnlock(){
    	rl.unlock();
    }

    private void writeLock(){
    	wl.lock();
    }
  

    private void writeUnlock(){
    	wl.unlock();
    }

    /**
     * one connection for one file
    */
    private static Map<String, Connection> smap = new HashMap<String, Connection>();

	/**
	 * Lookup order: the cached field c, then an open connection registered in smap for the same
	 * path, then a new connection. A closed shared connection is replaced, and the new one
	 * overwrites its smap entry. Returns null when opening fails, and callers then fail on their
	 * first statement inside their own try blocks.
	 */
	public Connection getConnection() {
		if(c != null) return c;
		if(smap.containsKey(connectionPath)){
			c = smap.get(connectionPath);
			try {
				// If isClosed throws, the code falls through and opens a fresh connection.
				if(!c.isClosed()) return c;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		try {
			// Loads the SQLite JDBC driver class so DriverManager can find it. A missing driver is
			// only printed, and the later getConnection call then fails.
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
	    try {
	    	
	    	File f = new File( path );
	    	// Creates an empty file before connecting; SQLite accepts an empty file as a new
	    	// database.
	    	if(!f.exists()){
    			try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	
			// The new connection is registered in the static map, so any later instance on the
			// same path gets this same connection from getConnection.
			c = DriverManager.getConnection("jdbc:sqlite:"+connectionPath);
			smap.put(connectionPath, c);
			return c;
		} catch (SQLException e) {
			e.printStackTrace();
		}
	    
		return null;
	}

    /**
     * 
     * @param storage - storage to be cached
     * @param prefix - prefix of the section table names
     */
	public CacheStorage(ITreeStorage storage, String prefix) {
		// Delegates with the cache directory returned by CoreUtils.getCacheDir for the root
		// storage's location, and with the storage's name as the database file name.
		this(storage, CoreUtils.getCacheDir(storage.getRootStorage().getLocation()), storage.getName(), prefix);
	}
		
	/**
	 * Only computes the file path, cacheDir/name.db. No connection is opened and no table is
	 * created until the first read or write.
	 */
	public CacheStorage(ITreeStorage storage, Path cacheDir, String name, String prefix) {
		this.storage = storage;
		this.prefix = prefix;
		
		try {
			Path path = cacheDir;
			File dirFile = path.toFile();
			// An exception here is printed and leaves connectionPath and path null.
			this.connectionPath = this.path = dirFile.toPath().resolve(name+".db").toString();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Stores one value under (uid, key). Any existing rows for that uid and key are deleted first,
	 * whatever their key2, so one row remains per uid and key.
	 */
	public void setCacheValue(String uid, String section, String key, Object value) {
		initSection(prefix+section);
		// removeByKey adds prefix itself, so it is given the bare section name.
		removeByKey(uid, section, key );
		Connection c = getConnection();
		writeLock();
		try{
	        // The table name is built into the SQL text inside single quotes; only uid, key, key2
	        // and value are bound as parameters.
	        String exp = "INSERT INTO '"+prefix+section+"'(uid,key,key2,value) VALUES (?,?,?,?)";
	        PreparedStatement ps = null;
	        try {
				ps = c.prepareStatement(exp);
	        	ps.setString(1, uid.toString());
				ps.setString(2, key.toString());
				// key2 is the value's hash code as text, e.g. Integer 5 gives "5". Because
				// removeByKey cleared the key beforehand, this key2 only keeps the row distinct
				// within the UNIQUE(uid, key, key2) constraint.
				ps.setObject(3, value.hashCode()+"");
				ps.setObject(4, value);
				ps.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
    			RLogger.logInfo(connectionPath+" error "+CoreUtils.getTrace(e) );
				
			} finally {
				try {
					if(ps != null) ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
		    writeUnlock();
		}
	}

	/**
	 * Stores one value under (uid, key, key2) after deleting the matching row. With the table's ON
	 * CONFLICT REPLACE rule, an insert on an existing triple would replace it anyway.
	 */
	public void setCacheValue(String uid, String section, String key, String key2, Object value) {
		initSection(prefix+section);
		removeByKey(uid, prefix+section, key, key2 );
		
		Connection c = getConnection();
		
		writeLock();
		try{
	        String exp = "INSERT INTO '"+prefix+section+"'(uid,key,key2,value) VALUES (?,?,?,?)";
	        PreparedStatement ps = null;
			try {
				ps = c.prepareStatement(exp);
	        	ps.setString(1, uid.toString());
				ps.setString(2, key.toString());
				ps.setObject(3, key2.toString());
				ps.setObject(4, value);
				ps.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
    			RLogger.logInfo(connectionPath+" error "+CoreUtils.getTrace(e) );
				
			} finally {
				try {
					if(ps != null) ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
		    writeUnlock();
		}
		
	}

	
	/**
	 * Deletes the single row matching uid, key and key2. Errors are printed and logged, not
	 * thrown.
	 */
	public void removeByKey(String uuId, String section, String key, String key2) {
		initSection(prefix+section);
		Connection c = getConnection();
		writeLock();
		try{
	        String exp = "DELETE FROM '"+prefix+section+"' WHERE uid = ? AND key = ? AND key2 = ?";
	        PreparedStatement ps = null;
	        try {
				ps = c.prepareStatement(exp);
	        	ps.setString(1, uuId.toString());
				ps.setString(2, key);
				ps.setString(3, key2);
				ps.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
    			RLogger.logInfo(connectionPath+" error "+CoreUtils.getTrace(e) );
				
			} finally {
				try {
					if(ps != null) ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
		    writeUnlock();
		}
	}
	

	/**
	 * Deletes every row for the uid and key, across all key2 values. Errors are only printed.
	 */
	public void removeByKey(String uuId, String section,  String key) {
		initSection(prefix+section);
		Connection c = getConnection();
		writeLock();
		try{
	        String exp = "DELETE FROM '"+prefix+section+"' WHERE uid = ? AND key = ?";
	        PreparedStatement ps = null;
	        try {
				ps = c.prepareStatement(exp);
	        	ps.setString(1, uuId.toString());
				ps.setString(2, key);
				ps.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if(ps != null) ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
		    writeUnlock();
		}
	}
	
	/**
	 * A null key collection makes removeByKeys drop the key condition, so every row of the uid in
	 * the section is deleted.
	 */
	public void removeByID(String uuId, String section) {
		removeByKeys(uuId, section, null);
	}

	/**
	 * The section is given bare; the method adds prefix itself. The table name is double-quoted
	 * here instead of single-quoted.
	 */
	public void removeByKeys(String uuId, String section,  Collection<String> keys) {
		initSection(prefix+section);
		Connection c = getConnection();
		writeLock();
		try{
			StringBuilder sb = new StringBuilder("DELETE FROM \"" );
			
			sb.append(prefix+section);
			sb.append("\" WHERE uid = ?");
			// Example: keys {a, b, c} give "uid = ? AND key in (?,?,?)"; one key gives "uid = ?
			// AND key = ?"; null keys give "uid = ?" only.
			if(keys != null){
				sb.append(" AND key" );
				if(keys.size() > 1){
		 	    	sb.append(" in (" );
		 	    	for(int i = 0; i< keys.size(); i++){
		 	    		if(i > 0){
			 	    		sb.append("," );
		 	    		}
		        		sb.append("?");
		 	    	}
		        	sb.append(")");
				} else sb.append(" = ?");
			}
	        
	        PreparedStatement ps = null;
	        try {
				ps = c.prepareStatement(sb.toString());
				// Parameter 1 is the uid, so the keys are bound from index 2 on, in the
				// collection's iteration order.
				int i = 2;
	        	ps.setString(1, uuId.toString());
				if(keys != null)
				for(String s: keys){
					ps.setString(i++, s);
				}
				ps.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if(ps != null) ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
		    writeUnlock();
		}
	}
	
	
	/**
	 * Builds a single DELETE whose placeholder count is the total number of inner entries across
	 * all uids in tos, and binds each as "uid key" text.
	 */
	private void removeByKeys(String section, Map<String, Map<String, Map<String, Object>>> tos) {
		initSection(prefix+section);
		Connection c = getConnection();
		writeLock();
		try{
			StringBuilder sb = new StringBuilder("DELETE FROM " );
			sb.append(prefix+section);
			sb.append(" WHERE EXISTS ( SELECT (uid || ' ' || key) AS expr FROM ");
			sb.append(prefix+section);
			sb.append("  WHERE expr in (");
			int l = 0;
			for(String uid: tos.keySet()) 
				l +=tos.get(uid).size();

		    	for(int i = 0;i<l; i++){
		    		if(i > 0){
			    		sb.append("," );
		        	}
		    		sb.append("?");
		    	}

			sb.append("))");

	        PreparedStatement ps = null;
	        try {
	    		boolean localAutoCommitOff = false;
	    		// Autocommit is switched off here unless a cache transaction with a non-zero mode
	    		// is running, in which case that transaction owns autocommit.
	    		if(!( inTransaction() && ac!=0)){
		    		c.setAutoCommit(false);
		        	localAutoCommitOff = true;
	    		}

	        	ps = c.prepareStatement(sb.toString());
	        	int i = 1;
	        	for(String s: tos.keySet()){
	        		for(String s2: tos.get(s).keySet()){
	        			ps.setString(i, s+" "+s2);
	        			ps.addBatch();
	        			i++;
	        		}
	        	}
	        	ps.executeBatch();

	    		// Commits when this method switched autocommit off, or when the mode is
	    		// COMMIT_SINGLE (1). Under COMMIT_ALL (2) the work stays open until commitCache.
	    		if(localAutoCommitOff || ac==1){
	    			c.commit();
	    		}
	    		if(localAutoCommitOff)    		c.setAutoCommit(true);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if(ps != null) ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
		    writeUnlock();
		}
	}
	
	/**
	 * Table names already checked or created by this instance, so the metadata lookup runs at most
	 * once per table. initSection and initAltSection share this set, so whichever of them runs
	 * first for a name decides that table's columns.
	 */
	private Set<String> inited = new HashSet<String>();
	
	/**
	 * Modes passed to startCacheTransaction and kept in ac: 0 leaves commits to each write, 1
	 * commits after each batch write, 2 waits for commitCache.
	 */
	public static int DEFAULT = 0;
	public static int COMMIT_SINGLE = 1;
	public static int COMMIT_ALL = 2;
	
	/**
	 * Current commit mode. It is non-zero only between startCacheTransaction with a positive mode
	 * and commitCache or remove.
	 */
	private int ac =DEFAULT;
	
	/**
	 * Same as initSection, but the created table has no key2 column. setAltSet uses this layout.
	 */
	private void initAltSection(String section) {
		if(inited.contains(section)) return;
		readLock();
		try{
	        Connection c = getConnection();
	        
	        ResultSet tables = null;
	        PreparedStatement s = null;
	        try {
	            DatabaseMetaData dbm = c.getMetaData();

	            // check whether the section table is there
	            boolean exists = false;
				try {
		            tables = dbm.getTables(null, null, section, null);
		            if (tables.next()) {
		              exists = true;
		            }
				} catch (Exception e) {
					e.printStackTrace();
				}

	            if(!exists){
		    		// A ReentrantReadWriteLock cannot upgrade a read lock, so the read lock is
		    		// dropped before the write lock is taken, and taken back afterwards so the
		    		// outer finally can release it.
		    		readUnlock();
	            	writeLock();
	            	try {

	                    StringBuilder sql = new StringBuilder("CREATE TABLE '");
	                    sql.append(section);
	                	sql.append("' ");
	                	
	                	sql.append("(uid VARCHAR(36) not NULL, ");
	                	sql.append(" key VARCHAR(255), ");
	                	sql.append(" value BLOB, ");
	                	// With ON CONFLICT REPLACE, inserting an existing (uid, key) pair replaces
	                	// the old row instead of failing.
	                	sql.append("UNIQUE(uid, key) ON CONFLICT REPLACE)");
	            		s = c.prepareStatement(sql.toString());
	            		s.execute();
	            	} finally {
	            		writeUnlock();
	            		readLock();
	            	}
	            }
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        	
			} finally {
	            if (s != null)
					try {
						s.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
	            if (tables != null)
					try {
						tables.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
	        }
	        // The name is recorded even when the lookup or the CREATE failed, so a failed table is
	        // not retried by this instance.
	        inited.add(section);
		} finally {
		    readUnlock();
		}
	}

	/**
	 * Makes sure the table named section exists. The caller passes prefix+section already joined.
	 * The read lock guards the metadata lookup; the write lock guards the CREATE.
	 */
	private void initSection(String section) {
		if(inited.contains(section)) return;
		readLock();
		try{
	        Connection c = getConnection();
	        
	        ResultSet tables = null;
	        PreparedStatement s = null;
	        try {
	            DatabaseMetaData dbm = c.getMetaData();

	            // check whether the section table is there
	            boolean exists = false;
				try {
		            tables = dbm.getTables(null, null, section, null);
		            if (tables.next()) {
		              exists = true;
		            }
				} catch (Exception e) {
					e.printStackTrace();
				}

	            if(!exists){
		    		// A ReentrantReadWriteLock cannot upgrade a read lock, so the read lock is
		    		// dropped before the write lock is taken, and taken back afterwards so the
		    		// outer finally can release it.
		    		readUnlock();
	            	writeLock();
	            	try {

	                    StringBuilder sql = new StringBuilder("CREATE TABLE '");
	                    sql.append(section);
	                	sql.append("' ");
	                	
	                	sql.append("(uid VARCHAR(36) not NULL, ");
	                	sql.append(" key VARCHAR(255), ");
	                	// key2 defaults to an empty string, so inserts that leave key2 out still
	                	// fit the UNIQUE(uid, key, key2) rule. A duplicate triple replaces the
	                	// older row.
	                	sql.append(" key2 VARCHAR(255) DEFAULT '', ");
	                	sql.append(" value BLOB, ");
	                	sql.append("UNIQUE(uid, key, key2) ON CONFLICT REPLACE)");
	            		s = c.prepareStatement(sql.toString());
	            		s.execute();
	            	} finally {
	            		writeUnlock();
	            		readLock();
	            	}
	            }
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        	
			} finally {
	            if (s != null)
					try {
						s.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
	            if (tables != null)
					try {
						tables.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
	        }
	        // The name is recorded even when creation failed, so a failed table is not retried by
	        // this instance.
	        inited.add(section);
		} finally {
		    readUnlock();
		}
	}

	
	/**
	 * Returns a map from the third selected column (key) to a map from the first (key2) to a list
	 * of the second column's values. One key uses "= ?", several use an IN list, and null drops
	 * the key filter.
	 */
	public Map<String, Map<String, List<Object>>> getCacheMapsByValue(String uuId, String section, Collection<String> keys) {
		Map<String, Map<String, List<Object>>> ret = new HashMap<>();
		initSection(prefix+section);
		Connection c = getConnection();
		readLock();
		try{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT key2, uid, key FROM '");
			sb.append(prefix);
			sb.append(section);
	    	sb.append("' WHERE value = ?" );

	    	if(keys != null){
		    	sb.append(" AND key ");
	    		if(keys.size() == 1){
	    			sb.append(" = ?");
	    		}
	    		else {
		    		sb.append("in (" );
		        	
			    	for(int i = 0;i< keys.size(); i++){
			    		if(i > 0){
				    		sb.append("," );
			        	}
			        	sb.append("?");
			    	}
			    	sb.append(")");
	    		}
	    	}

	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        try {
				ps = c.prepareStatement(sb.toString());
	        	ps.setObject(1, uuId.toString());
	        	int j = 2;
	        	if(keys != null)
	        	for(String s: keys ){
	        		ps.setString(j++, s);
	        	}
	            rs = ps.executeQuery();
	            // Several rows can share the same key and key2 here, so values are collected into
	            // lists instead of overwritten.
	            while(rs.next()){
	            	String key = rs.getString(3);
	            	if(!ret.containsKey(key)) ret.put(key, new HashMap<String,List<Object>>());
	            	String key2 = rs.getString(1);
	            	Object val = rs.getObject(2);
	            	if(!ret.get(key).containsKey(key2)) ret.get(key).put(key2, new LinkedList<Object>());
	            	ret.get(key).get(key2).add(val);
	            }
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
        		if (rs != null) try {rs.close();} catch (SQLException e){e.printStackTrace();}
    			try {
					if(ps != null) ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
		    readUnlock();
		}
		return ret;
	}

	
	
	/**
	 * Static form of a single-key read: returns key2 to value for one uid and key. A null cs gives
	 * an empty map and touches no database.
	 */
	public static Map<String, Object> getMap(CacheStorage cs,String uuId, String section,   String key) {
		Map<String, Object> ret = new HashMap<>();
		if(cs != null) {
			cs.initSection( cs.prefix+section );
	        PreparedStatement ps = null;
	        cs.readLock();
	        try{
				Connection c = cs.getConnection();
		        
				String exp = "SELECT key2, value FROM '"+cs.prefix+section+"' WHERE uid = ? AND key = ?";
		        ResultSet rs = null;
				try {
					ps = c.prepareStatement(exp);
		        	// Parameters are bound by index, so setting index 2 before index 1 makes no
		        	// difference.
		        	ps.setString(2, key.toString());
					ps.setObject(1, uuId.toString());
		            
					rs = ps.executeQuery();
		            while(rs.next()){
		            	String key2 = rs.getString(1);
		            	Object val = rs.getObject(2);
		            	ret.put(key2, val);
		            }
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if(ps != null) ps.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
	        		if (rs != null) try {rs.close();} catch (SQLException e) {e.printStackTrace();}
				}
	        } finally {
	            cs.readUnlock();
	        }
		}
        return ret;
	}
	/**
	 * A null key collection selects every key stored for the uid.
	 */
	public Map<String, Map<String, Object>> getCacheMaps(String uuId, String section ) {
		return getCacheMaps( uuId, section, null);
	}
	
	/**
	 * Result maps key to (key2 to value). Keys with no rows are absent from the map rather than
	 * mapped to an empty inner map.
	 */
	public Map<String, Map<String, Object>> getCacheMaps(String uuId,  String section, Collection<String> keys) {
		return getMaps(this, uuId, section, keys);
	}
	
	
	/**
	 * Expects the bare section name. cs.prefix is added once when the table is
	 * named. A null uuId or a null cs gives an empty map. The table name is unquoted here.
	 */
	public static Map<String, Map<String, Object>> getMaps(CacheStorage cs,String uuId,  String section, Collection<String> keys) {
		if(uuId == null)
			return new HashMap<String, Map<String,Object>>();
		Map<String, Map<String, Object>> ret = new HashMap<>();
		if(cs != null) {
		    cs.initSection( cs.prefix + section );
			Connection c = cs.getConnection();
	        cs.readLock();
	        try{
				StringBuilder sb = new StringBuilder();
				sb.append("SELECT key, key2, value FROM ");
				sb.append(cs.prefix+section);
		    	sb.append(" WHERE uid = ?" );

		    	// Without keys the query returns every row of the uid. Each key adds one
		    	// placeholder, bound from index 2 on.
		    	if(keys != null){
			    	sb.append(" AND key in (" );
		        	
			    	for(int i = 0;i< keys.size(); i++){
			    		if(i > 0){
				    		sb.append("," );
			        	}
			        	sb.append("?");
			    	}
			    	sb.append(")");
		    	}
		        ResultSet rs = null;
		        PreparedStatement ps = null;
		        try {
					ps = c.prepareStatement(sb.toString());
		        	ps.setObject(1, uuId.toString());
		        	int i = 2;
		        	if(keys != null)
		        	for(String s: keys ){
		        		ps.setString(i++, s);
		        	}
		            rs = ps.executeQuery();
		            
		            // Rows are grouped by key. Within a key a repeated key2 would overwrite, but
		            // the UNIQUE(uid, key, key2) rule keeps each key2 to one row.
		            while(rs.next()){
		            	String key = rs.getString(1);
		            	String key2 = rs.getString(2);
		            	Object val = rs.getObject(3);
		            	if(!ret.containsKey(key))
		            		ret.put(key, new HashMap<String,Object>());
		            	ret.get(key).put(key2, val);
		            }
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if(ps != null) ps.close();
					} catch (Exception e) {
						e.printStackTrace();
		    			RLogger.logInfo(cs.connectionPath+" error "+CoreUtils.getTrace(e) );
						
					}
	        		if (rs != null) try {rs.close();} catch (SQLException e){e.printStackTrace();}
				}
	        } finally {
	            cs.readUnlock();
	        }
		}
        return ret;
	}
	
	/**
	 * Walks getBaseStorage until it reaches a storage that implements IUUIDsCached, then saves its
	 * UUIDs only if they changed. Returns true only when a save was triggered.
	 */
	@Override
	public boolean saveUUIDs() {
    	// The walk assigns to the storage field itself, so later calls start from the storage that
    	// was found, or from null if none was found.
    	while(storage != null && !(storage instanceof IUUIDsCached)){
    		storage = storage.getBaseStorage();
    	}
    	if(storage != null && ((IUUIDsCached) storage).areUUIDsChanged()){
    		((IUUIDsCached) storage).saveUUIDs();
    		return true;
    	}
    	return false;
	}

	/**
	 * Same walk as saveUUIDs, which also replaces the storage field. Returns false when no storage
	 * in the chain implements IUUIDsCached.
	 */
	@Override
	public boolean areUUIDsChanged() {
    	while(storage != null && !(storage instanceof IUUIDsCached)){
    		storage = storage.getBaseStorage();
    	}
    	if(storage != null){
    		return ((IUUIDsCached) storage).areUUIDsChanged();
    	}
		return false;
	}
	
	/**
	 * Replaces the listed keys of a uid: deletes all rows for every key in vars, then inserts each
	 * key/key2/value entry in one batch. A key mapped to null ends up with no rows at all.
	 */
	public void setCacheMaps(String uuid, String section, Map<String, Map<String, Object>> vars) {
		initSection(prefix + section);
		Connection c = getConnection();
		writeLock();
	    try{
	    	Map<String, Map<String, Object>> old = null;
			// Runs under this method's write lock. The reentrant lock lets the nested writeLock
			// succeed. removeByKeys adds prefix to the section it is given.
			removeByKeys(uuid, section, vars.keySet());
	    
        String exp = "INSERT INTO '"+prefix+section+"'(uid,key,key2,value) VALUES (?,?,?,?)";
        PreparedStatement ps = null;
        boolean dis = false;
        try {
			ps = c.prepareStatement(exp);

    		// Outside a moded transaction the inserts run under a local autocommit-off block, so
    		// they commit together or roll back together on error.
    		if(!( inTransaction() && ac!=0)){
    			c.setAutoCommit(false);
    			dis = true;
    		}
			
			boolean changes = false;
        for(String key: vars.keySet()){
        	Map<String, Object> m = vars.get(key);
        	// A null inner map is skipped after its rows were already deleted;
        	// removeCacheListValues relies on this to clear a key.
        	if(m == null) continue;
        	for(String key2: m.keySet()){
        		ps.setString(1, uuid.toString());
        		ps.setString(2, key);
        		ps.setString(3, key2);
        		ps.setObject(4, vars.get(key).get(key2));
        		ps.addBatch();
        		changes=true;
        	}
        }
        	// An empty batch is not executed; with nothing added, executing it would add nothing
        	// anyway.
        	if(changes)
        	ps.executeBatch();

		// Commits when the method opened its own block, or when the mode is COMMIT_SINGLE. Under
		// COMMIT_ALL the rows stay uncommitted until commitCache.
		if(dis || ac==1)
			c.commit();
		if(dis) 
	    c.setAutoCommit(true);
        
		} catch (Exception e) {
			e.printStackTrace();
			// Rolls back only the local block. Inside a moded transaction the error is printed and
			// the transaction is left as it is.
			if(dis) {
				try {
					c.rollback();
					c.setAutoCommit(true);
				} catch (SQLException e2) {
					e2.printStackTrace();
				}
			}
		} finally {
			try {
				if(ps != null) ps.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} finally {
	    writeUnlock();
	}
	}

	/**
	 * Deletes the uid's rows from every table in the file. Each table name read from the metadata
	 * is used as it is.
	 */
	public void clearCachedCache(String uuId){
		Connection c = getConnection();
		List<PreparedStatement> pss = new LinkedList<>();
		writeLock();
		try{
	        ResultSet rs = null;
	        PreparedStatement p = null;
	        try {
		        DatabaseMetaData md = c.getMetaData();
		        // The pattern "%" with type TABLE lists every user table in the file, whatever its
		        // prefix.
		        rs = md.getTables(null, null, "%", new String[] { "TABLE" });
				boolean ac = false;
	    		// The local variable ac shadows the field: it marks that this method switched
	    		// autocommit off, while this.ac is the transaction mode.
	    		if(!(inTransaction() && this.ac!=0)){
		    		c.setAutoCommit(false);
	    			ac = true;
	    		}
		        while (rs.next()) {
		        	p = c.prepareStatement("DELETE FROM '"+rs.getString(3)+"' WHERE uid = ?");
		        	pss.add(p);
		        	p.setString(1, uuId.toString());
		        	p.execute();
		        } 
	    		if(ac||this.ac==1)
	    			c.commit();
	    		if(ac) c.setAutoCommit(true);
	        } catch (SQLException ex) {
	            ex.printStackTrace();
	        	
			} finally {
	            if (p != null)
					try {
						p.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
	            if (rs != null)
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
	            // Every prepared statement was kept in pss, so each one is closed here. p is the
	            // last of them and gets closed twice.
	            for(PreparedStatement pa: pss){
					try {
						pa.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
            	}
	        }
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Starts a named transaction in mode ac. Returns null on success, or a message when a
	 * transaction name is already set or a non-zero mode is active. A positive mode turns
	 * autocommit off until commitCache.
	 */
	public String startCacheTransaction(String name, int ac){
		if(this.trans != null) return "Transaction "+name+" is already started";
    	Connection c = getConnection();
		// The connection is opened before this check, so a rejected call can still create the
		// database file.
		if(this.ac != 0) return "Commit already started";
		writeLock();
		try{
			this.trans = name;
			this.ac = ac;
			// Mode 0 only records the name. Writes then still commit by themselves, because every
			// write checks for a non-zero mode before leaving commits to the transaction.
			if(ac > 0){
				   
				try {
					c.setAutoCommit(false);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} finally {
			wl.unlock();
		}
		return null;
	}

	/**
	 * Commits in COMMIT_SINGLE and COMMIT_ALL modes and turns autocommit back on. In every mode it
	 * ends the transaction and resets ac.
	 */
	public void commitCache(){
		Connection c = getConnection();
		writeLock();
		try{
			// Example: after startCacheTransaction("t", COMMIT_ALL) and two setCacheMaps calls,
			// neither write has committed. This commit makes both durable at once.
			if(ac > 0){

				try {
					c.commit();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					c.setAutoCommit(true);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			trans = null;
			ac = DEFAULT;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Closes this instance's connection, resets the transaction state, deletes the database file
	 * and drops the smap entry, so a later getConnection on this path opens a new file. The inited
	 * set is not cleared.
	 */
	public void remove(){
		try {
			if(c != null) {
				c.close();
			}
			ac = DEFAULT;
			trans = null;
			new File(path).delete();
			smap.remove(connectionPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties every table in the file for every uid, keeping the tables. It uses the same
	 * local-versus-transaction commit rule as clearCachedCache.
	 */
	public void clearCached(){
		Connection c = getConnection();
		writeLock();
		try{
	        ResultSet rs = null;
	        try {
		        DatabaseMetaData md = c.getMetaData();
		        rs = md.getTables(null, null, "%", new String[] { "TABLE" });
				boolean ac = false;
	    		if(!(inTransaction() && this.ac!=0)){
		    		c.setAutoCommit(false);
	    			ac = true;
	    		}
		        while (rs.next()) {
		        	PreparedStatement p = c.prepareStatement("DELETE FROM '"+rs.getString(3)+"'");
		        	p.execute();
		        } 
	    		if(ac || this.ac==1)
	    			c.commit();
	    		if(ac) c.setAutoCommit(true);

	        } catch (SQLException ex) {
	            ex.printStackTrace();
	        	
			} finally {
	            if (rs != null)
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
	        }
		} finally {
			writeUnlock();
		}
	}
	
	
	/**
	 * Reads the key's current entries, adds att under its hashed key2 and writes all the key's
	 * entries back through setCacheMaps. Adding the same string twice leaves one entry.
	 */
	public void addCacheListValue(String uuId, String section, String key, String  att) {
		List<String> l = new LinkedList<String>();
		l.add(key);
		Map<String, Map<String, Object>> old = getCacheMaps(uuId, section, l);
		if(!old.containsKey(key)) old.put(key, new HashMap<String,Object>());
		// Example: att "ab" is stored with key2 "L3105".
		String key2 = LIST_PREFIX+att.hashCode();
		old.get(key).put(key2, att);
			setCacheMaps(uuId, section, old);
	}

	/**
	 * getCacheMap returns null when the key has no rows, so a new map is started. Existing entries
	 * are kept and each string is added under its hashed key2.
	 */
	public void addCacheListValues(String uuId, String section, String key, List<String> list) {
		Map<String, Object> old = getCacheMap(uuId, section, key);
		if(old==null)
			old = new HashMap<String, Object>();
		for(String att: list){
			String key2 = LIST_PREFIX+att.hashCode();
			old.put(key2, att);
		}
		setCacheMap(uuId, section, key, old);
	}
	
	/**
	 * If the key is absent, null is written back, which deletes nothing new and inserts nothing.
	 */
	public void removeCacheListValue(String uuId, String section, String key, String value) {
		List<String> l = new LinkedList<String>();
		l.add(key);
		Map<String, Object> old = getCacheMap(uuId, section, key);
		if(old != null){
			String key2 = LIST_PREFIX+value.hashCode();
			old.remove(key2);
		}
		setCacheMap(uuId, section, key, old);
	}
	
	/**
	 * Example: entries {L3105: "ab"} minus ["ab"] leave an empty map, which becomes null.
	 * setCacheMaps then deletes the key's rows and inserts none.
	 */
	public void removeCacheListValues(String uuId, String section, String key, List<String> toda) {
		List<String> l = new LinkedList<String>();
		l.add(key);
		Map<String, Object> old = getCacheMap(uuId, section, key);
		if(old != null  ){
			for(String value: toda){
				String key2 = LIST_PREFIX+value.hashCode();
				old.remove(key2);
			}
			// An empty map and null both leave no rows. Using null skips the insert loop entirely.
			if(old.isEmpty() ) old=null;
		}
		setCacheMap(uuId, section, key, old);
	}

	/**
	 * Replaces the whole list for the key. Existing entries of the key, including ones not written
	 * by the list methods, are deleted by setCacheMaps.
	 */
	public void setCacheListValue(String uuId, String section, String key, List<String> tosave) {
		
		Map<String, Map<String, Object>> old = new HashMap<String, Map<String,Object>>();
		old.put(key, new HashMap<String,Object>());
		for(String s: tosave){
			String key2 = LIST_PREFIX+s.hashCode();
			old.get(key).put(key2, s);
		}
			setCacheMaps(uuId, section, old);
	}

	

	/**
	 * Returns only entries whose key2 equals LIST_PREFIX plus the hash of the value's text, so
	 * plain map entries stored under the same key are skipped. Order follows HashMap iteration,
	 * not insertion.
	 */
	public List<String> getCacheListValues(String uuId, String section, String key) {
		List<String> l = new LinkedList<String>();
		l.add(key);
		Map<String, Map<String, Object>> old = getCacheMaps(uuId, section, l);
		if(old==null)
			old = new HashMap<String, Map<String,Object>>();
		
		if( old.containsKey( key)){
		List<String> ret = new LinkedList<String>();
		Map<String, Object> items = old.get(key);
			
		for(String s: items.keySet()){
			Object v = items.get(s);
			// list entries are stored under LIST_PREFIX + hash of the value
			if(v != null && s.equals(LIST_PREFIX+v.toString().hashCode())){
				ret.add(v.toString());
			}
		}
		return  ret;
		} else return new LinkedList<String>();


	}
	

	/**
	 * Returns key2 to value for one key, or null when the key has no rows, since getMaps leaves
	 * missing keys out.
	 */
	public Map<String, Object> getCacheMap(String uuId, String section, String key) {
		List<String> l = new LinkedList<String>();
		l.add(key);
		Map<String, Map<String, Object>> old = getCacheMaps(uuId, section, l);
		if(old != null)
			return old.get(key);
		return new HashMap<>();
	}
	
	/**
	 * Returns key2 to values for one key from getCacheMapsByValue, or null when no row matched
	 * that key.
	 */
	public Map<String, List<Object>> getCacheMapByValue(String uuId, String section, String key) {
		List<String> l = new LinkedList<String>();
		l.add(key);
		Map<String, Map<String, List<Object>>> old = getCacheMapsByValue(uuId, section, l);
		if(old != null)
			return old.get(key);
		return new HashMap<>();
	}
	
	
	/**
	 * Returns the value of the first row found for uid and key, or null when there is none or the
	 * query fails. With several key2 rows, which one comes first is left to SQLite.
	 */
	public Object getCacheValue(String  uid, String section, String  key) {
		initSection(prefix+section);
        Connection c = getConnection();
        readLock();
        try{
	        
			String exp = "SELECT value FROM '"+prefix+section+"' WHERE uid = ? AND key = ?";
	        PreparedStatement ps = null;
	        ResultSet rs = null;
			try {
				ps = c.prepareStatement(exp);
	        	ps.setString(2, key.toString());
				ps.setObject(1, uid.toString());
          
				rs = ps.executeQuery();
	            // Returning from inside try still runs both finally blocks, so the statement is
	            // closed and the read lock released.
	            if(rs.next()){
	            	return rs.getObject(1);
	            }
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if(ps != null) ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
        		if (rs != null) try {rs.close();} catch (SQLException e){e.printStackTrace();}
			}
        } finally {
                  readUnlock();
        }
        return null;
	}
	
	
	/**
	 * Returns every key2 under uid and key whose value equals the given string. The value is bound
	 * as text, so a match depends on SQLite's comparison with the stored value.
	 */
	public List<String> getCacheKey2(String  uid, String section, String  key, String value) {
		initSection(prefix+section);
        Connection c = getConnection();
        List<String> ret = new LinkedList<String>();
        readLock();
        try{
	        
			String exp = "SELECT key2 FROM '"+prefix+section+"' WHERE uid = ? AND key = ? AND value = ?";
	        PreparedStatement ps = null;
	        ResultSet rs = null;
			try {
				ps = c.prepareStatement(exp);
	        	ps.setString(3, value.toString());
	        	ps.setString(2, key.toString());
				ps.setObject(1, uid.toString());
          
				rs = ps.executeQuery();
	            while(rs.next()){
	            	ret.add(rs.getString(1));
	            }
	            return ret;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if(ps != null) ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
        		if (rs != null) try {rs.close();} catch (SQLException e){e.printStackTrace();}
			}
        } finally {
                  readUnlock();
        }
        return new LinkedList<String>();
	}
	
	/**
	 * Exact lookup on the full (uid, key, key2) triple, which the table's UNIQUE rule limits to at
	 * most one row. Returns null when absent or on error.
	 */
	public Object getCacheValue(String uid, String section, String key, String key2) {
		initSection(prefix+section);
        Connection c = getConnection();
        readLock();
        try{
	        
			String exp = "SELECT value FROM '"+prefix+section+"' WHERE uid = ? AND key = ? AND key2 = ?";
	        PreparedStatement ps = null;
	        ResultSet rs = null;
			try {
				ps = c.prepareStatement(exp);
	        	ps.setString(3, key2.toString());
	        	ps.setString(2, key.toString());
				ps.setObject(1, uid.toString());
          
				rs = ps.executeQuery();
	            if(rs.next()){
	            	return rs.getObject(1);
	            }
			} catch (Exception e) {
				e.printStackTrace();
    			RLogger.logInfo(connectionPath+" error "+CoreUtils.getTrace(e) );
				
			} finally {
				try {
					if(ps != null) ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
        		if (rs != null) try {rs.close();} catch (SQLException e){e.printStackTrace();}
			}
        } finally {
                  readUnlock();
        }
        return null;
	}
	
	/**
	 * Wraps one key's entries for setCacheMaps: the key's old rows are deleted first, so the
	 * stored entries become exactly values. A null values map just deletes them.
	 */
	public void setCacheMap(String uuId, String section, String key, Map<String, Object> values) {
		Map<String, Map<String, Object>> old = new HashMap<String, Map<String,Object>>();
		old.put(key, values);
		setCacheMaps(uuId, section, old);
	}
	/**
	 * Unlike the other setters it throws on a null value before touching the database, so no row
	 * is deleted when the value is missing.
	 */
	public void addCacheMapValue(String uuid, String section, String key, String key2, Object value) {
		if(value == null) throw new RuntimeException("null value on setValue");
		initSection(prefix+section);
		removeByKey(uuid, prefix+section, key, key2);
		
		Connection c = getConnection();
		
		writeLock();
		try{
	        String exp = "INSERT INTO '"+prefix+section+"'(uid,key,key2,value) VALUES (?,?,?,?)";
	        PreparedStatement ps = null;
			try {
				ps = c.prepareStatement(exp);
	        	ps.setString(1, uuid.toString());
				ps.setString(2, key);
				ps.setString(3, key2);
				ps.setObject(4, value);
				ps.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
    			RLogger.logInfo(connectionPath+" error "+CoreUtils.getTrace(e) );
				
			} finally {
				try {
					if(ps != null) ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
		    writeUnlock();
		}
		
	}

	/**
	 * True between startCacheTransaction and commitCache or remove, whatever the mode.
	 */
	public boolean inTransaction() {
		return trans != null;
	}

	//UUID + alt
	public List<String> getAltSet(String section, String id) {
		
		// Returns the stored values of one uid in the order the query yields them; the key column
		// is selected but only the value is read.
		initSection(prefix+section);
		Connection c = getConnection();
		List<String> ret = new LinkedList<>();
		readLock();
		try{
	        
			String exp = "SELECT key, value FROM '"+prefix+section+"' WHERE uid = ?";
	        PreparedStatement ps = null;
	        ResultSet rs = null;
			try {
				ps = c.prepareStatement(exp);
	        	ps.setObject(1, id);
          
				rs = ps.executeQuery();
	            while(rs.next()){
	            	ret.add(rs.getString(2));
	            }
			} catch (Exception e) {
				e.printStackTrace();
    			RLogger.logInfo(connectionPath+" error "+CoreUtils.getTrace(e) );
				
			} finally {
        		if (rs != null) try {rs.close();} catch (SQLException e){e.printStackTrace();}
				try {
					if(ps != null) ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        } finally {
                  readUnlock();
        }
        return ret;
	}

	//Uid + alt
	public void setAltSet(String section, String id, String[] vals) {
		// The alt layout has no key2 column. Since inited already holds the name afterwards, the
		// initSection call made through removeByID does not recreate the table.
		initAltSection(prefix+section);
		
		Connection c = getConnection();
		writeLock();
		try{
		// Runs under the write lock already held; the nested lock calls succeed because the lock
		// is reentrant. Every row of the id is deleted before the new set is written.
		removeByID(id, section);

        String exp = "INSERT INTO '"+prefix+section+"'(uid,key,value) VALUES (?,?,?)";
        PreparedStatement ps = null;
			try {
				ps = c.prepareStatement(exp);
				for(String s: vals ){
					ps.setString(1, id);
					// Each value gets key "L" plus its hash. With UNIQUE(uid, key) ON CONFLICT
					// REPLACE, a repeated string in vals keeps one row.
					ps.setString(2, LIST_PREFIX+s.hashCode());
					ps.setObject(3, s);
					ps.addBatch();
				}
				ps.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
    			RLogger.logInfo(connectionPath+" error "+CoreUtils.getTrace(e) );
				
			} finally {
				try {
					if(ps != null) ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
		    writeUnlock();
		}
	}
	
	/**
	 * Inverse lookup: maps each stored value's text to the uids holding it in the section, e.g.
	 * ["x","y"] gives "value in (?,?)", and one element gives "value = ?".
	 */
	public Map<String, List<String>> findSetsByValue(String section, List<String> ls) {
		// An empty list returns an immutable empty map without opening the database.
		if(ls.size() == 0) return Collections.emptyMap();
		initSection(prefix+section);

        Connection c = getConnection();
        Map<String, List<String>> ret = new HashMap<>();
        readLock();
        try{
			StringBuilder sb = new StringBuilder("SELECT uid, value FROM '");
			sb.append(prefix);
			sb.append(section);
			sb.append("' WHERE value ");
	        if(ls.size() > 1){
		    	sb.append("in (" );
		        
		    	Iterator<String> it = ls.iterator();
		    	while(it.hasNext()){
		    		String next = it.next();
		        	sb.append("?");
		        	if(it.hasNext()) sb.append(",");
		    	}
		        sb.append(")");
	        } else sb.append("= ?" );

	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        try {
				ps = c.prepareStatement(sb.toString());
				int i = 1;
				for(String s: ls ){
					ps.setObject(i++, s);
				}
	            rs = ps.executeQuery();
	            // A uid holding the same value under several keys is added once per row, so the
	            // lists can contain duplicates.
	            while(rs.next()){
	            	String uid = rs.getString(1);
	            	Object obj = rs.getObject(2);
	            	String objs = obj.toString();
	            	if(!ret.containsKey(objs)){
	            		ret.put(objs, new LinkedList<String>());
	            	}
	            	ret.get(objs).add(uid);
	            }
			} catch (Exception e) {
				e.printStackTrace();
    			RLogger.logInfo(connectionPath+" error "+CoreUtils.getTrace(e) );
				
			} finally {

        		if (rs != null) try {rs.close();} catch (SQLException e){e.printStackTrace();}
				try {
					if(ps != null) ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        } finally {
                  readUnlock();
        }
        return ret;
	}
}

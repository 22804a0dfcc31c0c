/*
 * Accumulates changes to named values of type T, keeping each name in at most one of the added,
 * changed and removed sets, together with the first old value and the latest new value seen for
 * it. addSomeChange picks the kind of change from which values are null, merge composes two change
 * sets into one that applies this set and then other, and getReverted builds the inverse. An order
 * list may be attached only once no more changes will be added, since setOrder and the add methods
 * assert that it is unset.
 */
package com.galdafen.requality.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * There are 3 sets - added removed and changed attributes. They don't intersect
 */
public class ChangesSet<T> {

  private Set<String> changed;
  private Set<String> removed;
  private Set<String> added;

  private Map<String, T> olda;
  private Map<String, T> newa;
  //List that can determine order of names
  private List<String> order=null;


  
  public ChangesSet() {
    changed=new HashSet<String>();
    removed=new HashSet<String>();
    added=new HashSet<String>();
  }

  
  public ChangesSet(ChangesSet<T> other) {
    changed=new HashSet<String>(other.changed);
    removed=new HashSet<String>(other.removed);
    added=new HashSet<String>(other.added);
    if (other.olda!=null) olda=new HashMap<>(other.olda);
    if (other.newa!=null) newa=new HashMap<>(other.newa);
    if (other.order!=null) order=new LinkedList<>(other.getOrder());
  }
  
  public List<String> getOrder() {
    return order;
  }
  
  public void setOrder(List<String> ord) {
    assert (order==null);
    order=ord;
  }
  
  public ChangesSet(Set<String> toadd, Set<String> tomodify, Set<String> todelete, Map<String, T> old, Map<String, T> newa, List<String> order) {
    changed=tomodify;
    if (changed==null) changed=new HashSet<String>();
    removed=todelete;
    if (removed==null) removed=new HashSet<String>();
    added=toadd;
    if (added==null) added=new HashSet<String>();
    this.order=order;
    if (old!=null) olda=new HashMap<>(old);
    if (newa!=null) this.newa=new HashMap<>(newa);
  }
  
  private void addChange(String name, T oldValue, T newValue) {
    assert (order==null);
    if (olda==null) olda=new HashMap<String, T>();
    // Only the first old value is kept, so after repeated changes it still holds the value from
    // before the first one.
    if (!olda.containsKey(name)) {
      olda.put(name, oldValue);
    }
    if (newa==null) newa=new HashMap<String, T>();
    newa.put(name, newValue);
    // A name removed and then changed again is a change; one added and then changed stays added.
    if (removed.contains(name)) {
      removed.remove(name);
    }
    if (added.contains(name)) {
      return;
    }
    changed.add(name);
  }
  
  private void addCreate(String name, T oldValue, T newValue) {
    assert (order==null);
    if (olda==null) olda=new HashMap<String, T>();
    if (!olda.containsKey(name)) {
      olda.put(name, oldValue);
    }
    if (newa==null) newa=new HashMap<String, T>();
    newa.put(name, newValue);
    // Removing a name and then creating it again nets out to a change rather than an addition.
    if(removed.contains(name)) {
      removed.remove(name);
      changed.add(name);
      return;
    }
    if (changed.contains(name)) {
      return;
    }
    added.add(name);
  }
  
  private void addRemoved(String key, T oldValue) {
    assert (order==null);
    if (olda==null) olda=new HashMap<String, T>();
    if (!olda.containsKey(key)) {
      olda.put(key, oldValue);
    }
    if (newa==null) newa=new HashMap<String, T>();
    // A null new value marks the removal, so contains still reports the name and getAll lists it.
    newa.put(key, null);
    added.remove(key);
    changed.remove(key);
    removed.add(key);
  }
  
  public boolean contains(String s) {
    if (newa==null) return false;
    return newa.containsKey(s);
  }
  
  public Set<String> getRemoved() {
    return removed;
  }
  
  public Set<String> getChanged() {
    return changed;
  }
  
  public Set<String> getAdded() {
    return added;
  }
  
  public boolean isEmpty() {
    return changed.isEmpty() && added.isEmpty() && removed.isEmpty();
  }

  public void clear() {
    changed.clear();
    added.clear();
    removed.clear();
    if (olda!=null) olda.clear();
    if (newa!=null) newa.clear();
    order=null;
  }

  //merge changes so that at the end ->other<- changes are appliedafter this
  public ChangesSet<T> merge(ChangesSet<T> other) {
    ChangesSet<T> ns = new ChangesSet<T>();
    
    //merging orders: all elements of other order and then elements of this that are not in other
    LinkedList<String> order=new LinkedList<>(other.getOrder());
    // E.g. this [a, b] and other [b, c] give [b, c, a].
    for (String s:this.order) {
      if (!order.contains(s)) order.add(s);
    }
    for (String s:order) {
      // The earliest old value wins and the latest new value wins; a name missing from this
      // takes other's old value.
      T old = getOld(s);
      if (!contains(s)) old=other.getOld(s);
      T n = other.getNew(s);
      if (!other.contains(s)) n=getNew(s);
      // E.g. a name added by this (old null, new x) and changed by other to y becomes an addition
      // of y; one changed by this and removed by other becomes a removal carrying this set's old
      // value.
      ns.addSomeChange(s, old, n);
    }
    //set order
    ns.setOrder(order);
    return ns;
  }

  public void addSomeChange(String s, T old, T n) {
    // A null old value with a non-null new one is a creation, any null new value is a removal, and
    // two values are a change.
    if (old==null && n!=null) {
      this.addCreate(s, old, n);
    } else if (n==null) {
      this.addRemoved(s, old);
    } else {
      this.addChange(s, old, n);
    }
    
  }

  public Set<String> getAll() {
    return newa.keySet();
  }


  public ChangesSet<T> getReverted() {
    List<String> reversed=null;
    if (order!=null) {
      reversed=new LinkedList<>(order);
      Collections.reverse(reversed);
    }
    // Added and removed swap places and the old and new maps swap, so the result leads from this
    // set's new values back to its old ones.
    return new ChangesSet<T>(new HashSet(removed),new HashSet(changed),new HashSet(added),newa,olda,reversed);
  }
  
  public T getOld(String key) {
    if (olda==null) return null;
    return olda.get(key);
  }
  
  public T getNew(String key) {
    if (newa==null) return null;
    return newa.get(key);
  }

  public Map<String, T> getOldMap() {
    return olda;
  }
  public Map<String, T> getNewMap() {
    return newa;
  }

  public void removeKey(String key) {
    removed.remove(key);
    changed.remove(key);
    added.remove(key);
    olda.remove(key);
    newa.remove(key);
    order.remove(key);
  }
  
}

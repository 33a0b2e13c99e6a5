/*
 * Keeps a table's column headers both in display order in a list and by name in a map, and the
 * add, remove and rename methods update the two together. Each DataHeader records its list
 * position at insertion as col_index, and carries a visibility flag that getVisibleHeaders filters
 * on. init rebuilds the whole set from an ObjectGetterHeader and links each header to that field's
 * reflected object.
 */
package lmu.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class DataHeaderInfos {
	public Vector<DataHeader> headers = new Vector<DataHeader>();
	HashMap<String,DataHeader> name2header = new HashMap<String, DataHeader>();
	
	/**
	 * Copies the name map into a new map from each name to its header's reflected object, so
	 * changing the result leaves the headers untouched.
	 */
	public HashMap<String,ReflectedObject> getReflectedObjectLookup(){
		HashMap<String,ReflectedObject> rll = new HashMap<String, ReflectedObject>();
		for(Map.Entry<String,DataHeader> e : name2header.entrySet()){
			rll.put(e.getKey(), e.getValue().getRefObj());
		}
		return rll;
	}
	
	public Vector<DataHeader> getVisibleHeaders(){
		Vector<DataHeader> ret = new Vector<DataHeader>();
		for(DataHeader dh : headers){
			if(dh.visible==false){
				continue;
			}
			ret.add(dh);
		}
		return ret;
	}
	public int getVisibleHeaderSize(){
		return getVisibleHeaders().size();
	}
	
	public Collection<String> getHeaderNames(){
		return ObjectGetter.map(headers, h->h.getName());
	}
	
	public DataHeader addHeader(String field_name, String visual_name) {
		return addHeader(field_name);
	}
	public DataHeader addHeader(String name, ReflectedObject refObj) {
		DataHeader dh = addHeader(name);
		dh.parent = this;
		dh.setRefObj(refObj);
		return dh;
	}
	public void removeHeader(String field_name){
		headers.remove(getHeader(field_name));
		name2header.remove(field_name);
	}
	
	/**
	 * Throws if from is unknown; the same DataHeader object is kept, and only its name and map key
	 * change.
	 */
	public void changeHeaderName(String from, String to){
		DataHeader dh = getHeader(from);
		name2header.remove(from);
		dh.name = to;
		name2header.put(dh.name, dh);
	}
	
	public void setOrder(String... headers){
		ExceptionManager.throwRuntimeException("possible bug, data is not reordered when table is read from file");
		HashSet<String> hs = new HashSet<String>();
		hs.addAll(name2header.keySet());
		this.headers.clear();
		for(String h : headers){
			DataHeader dh = getHeader(h);
			this.headers.add(dh);
			hs.remove(dh.getName());
		}
		for(String hi : hs){
			DataHeader dh = getHeader(hi);
			dh.setVisible(false);
			this.headers.add(dh);
		}
	}
	public DataHeader getHeader(int col_order_pos) {
		return headers.get(col_order_pos);
	}
	public DataHeader findHeader(String header_name){
		return findHeader(header_name, false);
	}
	/**
	 * With allow_subsets, the first header in list order whose name contains header_name is
	 * returned, e.g. "id" finds "sample_id"; otherwise only an exact name matches. Unknown names
	 * give null, unlike getHeader.
	 */
	public DataHeader findHeader(String header_name, boolean allow_subsets) {
		if(allow_subsets==false){
			return name2header.get(header_name);
		}
		for(DataHeader dh : headers){
			if(!dh.name.contains(header_name)){
				continue;
			}
			return dh;
		}
		return null;
	}
	public boolean checkForHeader(String field_name){
		return name2header.containsKey(field_name);
	}
	
	// by field_name
	public DataHeader getHeader(String header_name) {
		// Throws with the list of known names instead of returning null.
		DataHeader dataHeader = name2header.get(header_name);
		if(dataHeader == null){
			throw new RuntimeException("no header found: >"+header_name+"< got "+ getHeaderNames());
		}
		return dataHeader;
	}
	
	/**
	 * An unknown name throws from getHeader, leaving the headers before it already changed.
	 */
	public void setVisible(boolean b, Iterator<String> it) {
		while(it.hasNext()){
			getHeader(it.next()).setVisible(b);
		}
	}
	
	public void setVisible(boolean b, String... ids) {
		setVisible(b, new CollectionIterator(ids));
	}
	
	/**
	 * col_index is the list size at insert time, and list and map receive the same object.
	 */
	public DataHeader addHeader(String field_name) {
		DataHeader dh = new DataHeader();
		dh.col_index = headers.size();
		dh.name = field_name;
		name2header.put(dh.name, dh);
		headers.add(dh);
		return dh;
	}
	
	/**
	 * Clears first, so calling init again replaces every header; null names are skipped, so
	 * col_index then counts only the non-null ones.
	 */
	public void init(ObjectGetter.ObjectGetterHeader header) {
		clear();
		for(String h : header.headers){
			if(h==null){
				continue;
			}
			addHeader(h, header.getFieldInfo(h));
		}
	}
	public void clear(){
		headers.clear();
		name2header.clear();
	}
}

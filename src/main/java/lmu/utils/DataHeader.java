/*
 * Describes one table column by its name and visibility.
 */
package lmu.utils;

/**
 * One column of a DataTable.
 */
public class DataHeader {
	public String name;
	/**
	 * Position of this column's value getter in DataTable.columns.
	 */
	public int col_index;
	public boolean visible = true;
	DataHeaderInfos parent;
	ReflectedObject refObj;

	public String getName() { return name; }
	public ReflectedObject getRefObj() { return refObj; }
	public void setRefObj(ReflectedObject refObj) { this.refObj = refObj; }
	public void setVisible(boolean visible) { this.visible = visible; }
}

package lmu.dv;

import java.util.LinkedHashMap;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Div;
import org.zkoss.zul.Label;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Vlayout;

/**
 * ZK component of named rows below a menu bar. Each row has a header of fixed width and a data
 * part that scrolls sideways when its content is wider than the data width.
 */
public class MultiHeaderedScrollPanes extends Div {

  public static final int MENU_HEIGHT = 30;

  /** One row: header and data part. */
  public class HeaderAndData extends Div {
    int height = 200;
    Div header = new Div(), data = new Div();

    HeaderAndData() {
      setStyle("display:flex; clear:both; border-bottom:1px solid #ccc");
      header.setStyle("overflow:hidden; flex:none; padding:2px");
      data.setStyle("overflow:auto; flex:none");
      appendChild(header);
      appendChild(data);
      resize();
    }

    void resize() {
      header.setWidth(header_width + "px");
      data.setWidth(data_width + "px");
      super.setHeight(height + "px");
      header.setHeight(height + "px");
      data.setHeight(height + "px");
    }

    /** a height in pixels, e.g. "230px" */
    @Override
    public void setHeight(String h) {
      height = Integer.parseInt(h.replace("px", "").trim());
      resize();
    }

    /** empties the row and gives the header a column holding the label title */
    public Vlayout clear(String title) {
      ZkossUtils.removeChildren(header);
      ZkossUtils.removeChildren(data);
      Vlayout vl = new Vlayout();
      header.appendChild(vl);
      vl.appendChild(new Label(title));
      return vl;
    }

    public Div getData() {
      return data;
    }
  }

  Toolbar menu = new Toolbar();
  LinkedHashMap<String, HeaderAndData> rows = new LinkedHashMap<String, HeaderAndData>();
  int header_width = 200, data_width = 1000;

  public MultiHeaderedScrollPanes() {
    menu.setHeight(MENU_HEIGHT + "px");
    appendChild(menu);
  }

  public HeaderAndData add(String name) {
    HeaderAndData had = new HeaderAndData();
    rows.put(name, had);
    appendChild(had);
    return had;
  }

  /** the menu bar */
  public Component getMenu() {
    return menu;
  }

  /** applies the current widths and heights to every row */
  public void update() {
    for(HeaderAndData had : rows.values()) had.resize();
  }

  public void setHeaderWidth(int w) {
    header_width = w;
    for(HeaderAndData had : rows.values()) had.resize();
  }

  public void setDataWidth(int w) {
    data_width = w;
    for(HeaderAndData had : rows.values()) had.resize();
  }

  public void setHeight(int px, String row) {
    rows.get(row).setHeight(px + "px");
  }

  public void setAllHeights(int px) {
    for(HeaderAndData had : rows.values()) had.setHeight(px + "px");
  }

  public int getTotalHeight() {
    int h = MENU_HEIGHT;
    for(HeaderAndData had : rows.values()) h += had.height;
    return h;
  }
}

package lmu.dv;

import org.zkoss.zk.ui.Component;

/**
 * Helpers for ZK component trees.
 */
public class ZkossUtils {

  public static void removeChildren(Component c) {
    while(c.getFirstChild() != null) {
      c.getFirstChild().detach();
    }
  }
}

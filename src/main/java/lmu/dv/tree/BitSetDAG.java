package lmu.dv.tree;

import java.util.BitSet;
import java.util.List;
import java.util.Vector;

import lmu.dv.ZkossUtils;

import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treecol;
import org.zkoss.zul.Treecols;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;

/**
 * ZK tree that draws a DAG of sets (e.g. read classes as sets of read indices): each node shows its
 * name, its size and its share of N. A node below two parents is drawn below each of them.
 */
public class BitSetDAG extends Tree {

  /** One set of the DAG; children are the largest sets it contains. */
  public static class Node {
    public String name;
    public BitSet set;
    public Vector<Node> children = new Vector<Node>();

    public Node(String name, BitSet set) {
      this.name = name;
      this.set = set;
    }

    public int getCount() {
      return set.cardinality();
    }

    /** a contains b; of two equal sets the earlier (smaller index) one contains the later */
    static boolean contains(Node a, int ai, Node b, int bi) {
      if ( a.getCount() < b.getCount() || (a.getCount() == b.getCount() && ai > bi) ) return false;
      BitSet rest = (BitSet) b.set.clone();
      rest.andNot(a.set);
      return rest.isEmpty();
    }
  }

  /**
   * Links the nodes by inclusion below a root holding their union: each node becomes a child of
   * every smallest node that contains it, or of the root if none does.
   */
  public static Node build(String rootName, List<Node> nodes) {
    BitSet all = new BitSet();
    for(Node nd : nodes) all.or(nd.set);
    Node root = new Node(rootName, all);
    for(int i = 0; i < nodes.size(); i++) {
      Vector<Integer> cont = new Vector<Integer>();
      for(int j = 0; j < nodes.size(); j++) {
        if ( j != i && Node.contains(nodes.get(j), j, nodes.get(i), i) ) cont.add(j);
      }
      boolean got_parent = false;
      for(int j : cont) {
        boolean smallest = true;
        for(int k : cont) {
          if ( k != j && Node.contains(nodes.get(j), j, nodes.get(k), k) ) smallest = false;
        }
        if ( !smallest ) continue;
        nodes.get(j).children.add(nodes.get(i));
        got_parent = true;
      }
      if ( !got_parent ) root.children.add(nodes.get(i));
    }
    return root;
  }

  long n = 0;
  Node dag = null;

  public void setN(long n) {
    this.n = n;
    draw();
  }

  public void setDAG(Node dag) {
    this.dag = dag;
    draw();
  }

  void draw() {
    ZkossUtils.removeChildren(this);
    if ( dag == null ) return;
    Treecols cols = new Treecols();
    appendChild(cols);
    cols.appendChild(new Treecol("read class"));
    cols.appendChild(new Treecol("reads"));
    cols.appendChild(new Treecol("% of " + n));
    Treechildren tc = new Treechildren();
    appendChild(tc);
    add(tc, dag);
  }

  void add(Treechildren parent, Node nd) {
    Treeitem ti = new Treeitem();
    Treerow tr = new Treerow();
    ti.appendChild(tr);
    tr.appendChild(new Treecell(nd.name));
    tr.appendChild(new Treecell("" + nd.getCount()));
    tr.appendChild(new Treecell(n > 0 ? String.format("%.2f", 100.0 * nd.getCount() / n) : ""));
    parent.appendChild(ti);
    if ( nd.children.isEmpty() ) return;
    Treechildren tc = new Treechildren();
    ti.appendChild(tc);
    for(Node c : nd.children) add(tc, c);
  }
}

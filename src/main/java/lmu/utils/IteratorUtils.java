/*
 * Builds lazy iterators over existing sources: filtering, breadth-first walks over trees and DAGs,
 * integer and double ranges, cycling and chaining. It also has random draws over two-group splits
 * of two label lists, and helpers that collect iterator output into vectors. Each iterator keeps
 * its own cursor state. FilterIterator and ChainedIterator read one item ahead, so they touch
 * their source during construction. For the splits, BalancedPermutationIterator creates one
 * FixedPermutationIterator per split size and draws from them at random, and each
 * FixedPermutationIterator nests a CombinationIterator over one list inside a CombinationIterator
 * over the other.
 */
package lmu.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/** tools to extend the use of iterators */
public class IteratorUtils {

  /** decides which items a FilterIterator keeps */
  public interface Filter<A> {
    /** return true if elem should continue to be iterated through */
    boolean filter(A elem);
  }

  /**
   * Returns true when any element passes filter. Building the FilterIterator moves it past every
   * rejected element before the first match, or to its end, so those elements are gone for the
   * caller.
   */
  public static <A> boolean containsFiltered(Iterator<A> it, Filter<A> filter) {
    return new FilterIterator<A>(it, filter).hasNext();
  }

  /**
   * Keeps the rule that the wrapped peekable iterator is either exhausted or holds an accepted
   * item at its head, which is why hasNext can simply delegate and next can simply take the head.
   */
  public static class FilterIterator<A> implements Iterator<A> {
    PeakableIterator<A> peekable;
    Filter<A> filter;
    A nextItem = null;

    public FilterIterator(Iterator<A> it, Filter<A> filter) {
      peekable = new PeakableIterator<A>(it);
      this.filter = filter;
      // Prefetching here makes the rule hold before the first hasNext call.
      readNext();
    }

    @Override
    public boolean hasNext() {
      return peekable.hasNext();
    }

    /**
     * Peeks before discarding so the first accepted item is not consumed. Example: with filter x >
     * 2 over 1,5,2,7, the head moves to 5; after next returns 5, this skips 2 and stops at 7.
     */
    void readNext() {
      while (peekable.hasNext() && !filter.filter(peekable.peak())) {
        peekable.next();
      }
    }

    @Override
    public A next() {
      // The head is known to pass the filter; readNext then restores the rule for the following
      // call.
      A item = peekable.next();
      readNext();
      return item;
    }
  }

  public interface ChildGetter<A> { public Collection<A> getChildren(A a); }

  /**
   * Walks breadth first: next removes the head of a FIFO queue and appends its children, so the
   * roots come out first, then their children level by level. No node is remembered, so a node
   * reachable by two paths is returned twice, and a cycle keeps the walk going forever.
   */
  static class TreeIterator<A> implements Iterator<A> {
    LinkedList<A> queue = new LinkedList<A>();
    ChildGetter<A> childGetter;

    public TreeIterator(Iterator<A> roots, ChildGetter<A> getter) {
      ObjectGetter.addAll(queue, roots);
      childGetter = getter;
    }

    public TreeIterator(Collection<A> roots, ChildGetter<A> getter) {
      queue.addAll(roots);
      childGetter = getter;
    }

    public TreeIterator(A root, ChildGetter<A> getter) {
      queue.add(root);
      childGetter = getter;
    }

    @Override
    public boolean hasNext() {
      return !(queue.isEmpty());
    }

    @Override
    public A next() {
      // Returns null instead of throwing once the queue is empty.
      if (!hasNext()) return null;
      A head = queue.poll();
      Collection<A> children = null;
      // A null child collection is treated as a leaf.
      if (null != (children = childGetter.getChildren(head))) {
        queue.addAll(children);
      }
      return head;
    }
  }

  public static <A> Iterator<A> filter(Iterator<A> it, Filter<A> filter) {
    return new FilterIterator(it, filter);
  }

  public static <A> Iterator<A> getTreeIterator(A root, ChildGetter<A> getter) {
    return new TreeIterator<A>(root, getter);
  }

  public static <A> Iterator<A> getTreeIterator(
      Collection<A> root, ChildGetter<A> getter) {
    return new TreeIterator<A>(root, getter);
  }

  public static <A> Iterator<A> getTreeIterator(
      Iterator<A> root, ChildGetter<A> getter) {
    return new TreeIterator<A>(root, getter);
  }

  /** only visit each node once even if multiple parents exist on the path to
      the root
  */
  public static <A> Iterator<A> getDAGIterator(final A root, final ChildGetter<A> getter) {
    // The root is marked first, and each child is marked when it is enqueued rather than when it
    // is returned, so every node enters the queue at most once even with several parents. The
    // children of one node come out in the HashSet's iteration order.
    final HashSet<A> visited = new HashSet<A>();
    visited.add(root);
    return new TreeIterator<A>(root, (A a) -> {
          HashSet<A> newit =
              ObjectGetter.filterToSet(getter.getChildren(a),
                                       (A b) -> !visited.contains(b));
          visited.addAll(newit);
          return newit;
        });
  }

  /** only visit each node once even if multiple parents exist on the path to
      the root
  */
  public static <A> Iterator<A> getDAGIterator(Collection<A> roots, final ChildGetter<A> getter) {
    // Same marking scheme as the single-root version, with every root marked before the walk
    // starts.
    final HashSet<A> visited = new HashSet<A>();
    visited.addAll(roots);
    return new TreeIterator<A>(roots, (A a) -> {
          HashSet<A> newit =
              ObjectGetter.filterToSet(getter.getChildren(a),
                                       (A b) -> !visited.contains(b));
          visited.addAll(newit);
          return newit;
        });
  }

  /**
   * A negative max means no limit and 0 gives an empty vector. Example: max 3 over five elements
   * returns three and leaves two unread.
   */
  public static <A> Vector<A> toVector(Iterator<A> it, int max) {
    Vector<A> v = new Vector<A>();
    for (int i = 0; (max < 0 || i < max) && it.hasNext(); i++) {
      v.add(it.next());
    }
    return v;
  }

  /**
   * Yields start, start+step, and so on while the value stays below end; (0,5,2) gives 0,2,4, and
   * start >= end yields nothing.
   */
  static class IIterator implements Iterator<Integer> {
    int start = 0;
    int end = 0;
    int idx = 0;
    int step = 1;

    public IIterator(int start, int end) { this(start,end,1); }

    public IIterator(int start, int end, int step) {
      this.start = start;
      this.idx = start;
      this.end = end;
      this.step = step;
    }

    @Override
    public boolean hasNext() {
      return idx < end;
    }

    @Override
    public Integer next() {
      int ret = idx;
      idx += step;
      return ret;
    }


  }

  /**
   * Steps like IIterator but over doubles. Repeated addition accumulates floating-point rounding,
   * so a value close to end may be included or left out.
   */
  static class DIterator implements Iterator<Double> {
    double start = 0;
    double end = 0;
    double idx = 0;
    double step = 1;

    public DIterator(double start, double end) { this(start,end,1); }

    public DIterator(double start, double end, double step) {
      this.start = start;
      this.idx = start;
      this.end = end;
      this.step = step;
    }

    @Override
    public boolean hasNext() {
      return idx < end;
    }

    @Override
    public Double next() {
      double ret = idx;
      idx += step;
      return ret;
    }


  }

  /**
   * Returns the items at zero-based positions start through end, both inclusive; start 2, end 4
   * over a,b,c,d,e,f gives c,d,e. The loop stops only after pulling position end+1, so f is
   * consumed as well.
   */
  public static <A>
  Vector<A> getRange(Iterator<A> it, int start, int end) {
    Vector<A> v = new Vector<A>();
    int idx = 0;
    while(it.hasNext()) {
      A a = it.next();
      if (idx < start) {
        idx++;
        continue;
      }
      if (idx > end) break;
      v.add(a);
      idx++;
    }
    return v;
  }

  /** create an iterator like (0..size) */
  public static Iterator<Integer> range(Collection collection) { return getIntIterator(collection.size()); }

  /**
   * Same indices as range, collected into a Vector.
   */
  public static Vector<Integer> rangev(Collection collection) { return ObjectGetter.toVector(getIntIterator(collection.size())); }

  public static Vector<Integer> rangev(int size) { return ObjectGetter.toVector(getIntIterator(size)); }

  public static Iterator<Integer> range(int size) { return getIntIterator(size); }

  public static Vector<Integer> rangev(int start, int end) { return ObjectGetter.toVector(getIntIterator(start,end)); }


  /** iterator from 0 up to (excluding) end, increased by 1 */
  public static Iterator<Integer> getIntIterator(int end) { return getIntIterator(0,end,1); }
  /** iterator from start up to (excluding) end, increased by 1 */
  public static Iterator<Integer> getIntIterator(int start, int end) { return getIntIterator(start,end,1); }
  /** iterator from start up to (excluding) end, increased by step */
  public static Iterator<Integer> getIntIterator(int start, int end, int step) { return new IIterator(start, end, step); }

  /** iterator from start up to (excluding) end, increased by step */
  public static Iterator<Double> getDoubleIterator(double start, double end, double step) { return new DIterator(start, end, step); }

  /**
   * Cycles through items forever: [a,b] yields a,b,a,b and so on, and hasNext never reports an
   * end.
   */
  public static class EndlessIterator<A> implements Iterator<A> {
    Vector<A> items;
    int pos = 0;

    public EndlessIterator(Vector<A> items) {
      this.items = items;
    }

    /** always true */
    public boolean hasNext() { return true; }

    public A next() {
      // The bound is checked before reading rather than after incrementing, so a vector that
      // shrank since the last call restarts at 0.
      pos = pos < items.size() ? pos : 0;
      return items.get(pos++);
    }
  }

  /**
   * Reads one item ahead. getNext skips exhausted iterators in vector order and pulls the first
   * item of the next non-empty one, so the first item is taken during construction and earlier
   * iterators are never revisited.
   */
  static class ChainedIterator<A> implements Iterator<A> {
    Vector<Iterator<A>> iterators;
    int idx = 0;
    A nextItem;

    public ChainedIterator(Vector<Iterator<A>> iterators) {
      this.iterators = iterators;
      getNext();
    }

    void getNext() {
      nextItem = null;

      while(idx < iterators.size()) {
        if (!iterators.get(idx).hasNext()) {
          idx++;
          continue;
        }
        nextItem = iterators.get(idx).next();
        return;
      }
    }

    @Override
    public boolean hasNext() {
      return null != nextItem;
    }

    @Override
    public A next() {
      A ret = nextItem;
      getNext();
      return ret;
    }
  }

  public static <A>
  Iterator<A> getChainedIterator(Vector<Iterator<A>> iterators) {
    return new ChainedIterator<A>(iterators);
  }

  /** generate an endless iterator */
  public static <A> Iterator<A> getEndlessIterator(A ... items) {
    return new EndlessIterator(ObjectGetter.toVector(items));
  }

  /** generate an endless iterator */
  public static <A> Iterator<A> getEndlessIterator(Iterator<A> it) {
    return new EndlessIterator(ObjectGetter.toVector(it));
  }

  /** generate an endless iterator */
  public static <A> Iterator<A>  getEndlessIterator(Collection<A> items) {
    return new EndlessIterator(ObjectGetter.toVector(items));
  }

  /**
   * An iterator that also reports its expected number of items, as a double.
   */
  public static interface DSizedIterator<A> extends Iterator<A> {
    double size();
  }

  // all permutations of labels1 (of length n1) and labels2 (of length n-n1)
  public static class FixedPermutationIterator<A> implements DSizedIterator<UPair<Vector<A>>> {
    Vector<A> shuffled1;
    Vector<A> shuffled2;
    CombinationIterator<A> combos1;
    CombinationIterator<A> combos2;
    Vector<A> selected1;
    Vector<Integer> lastSelected1;
    Vector<A> lastComplement1;
    int count1;
    Vector<Integer> allIndices;
    Vector<Integer> allIndices1;
    Vector<Integer> allIndices2;
    double size;

    boolean remove_mirror = false;

    /**
     * Each pair's first half holds n1 items of l1 plus l1.size()-n1 items of l2, and its second
     * half holds the rest of both lists, so l2 must hold at least l1.size()-n1 items. Example:
     * with l1 and l2 of size 4 and n1 = 1, pairs split 1+3 and 3+1, and size is C(4,1)*C(4,3) =
     * 16, or 8 with dropMirroredRanges. Both lists first pass through ObjectGetter.shuffle.
     */
    public FixedPermutationIterator(Vector<A> l1, Vector<A> l2, int n1, boolean dropMirroredRanges) {
      allIndices = !remove_mirror? null : rangev(l1);
      shuffled1 = ObjectGetter.shuffle(l1,true);
      shuffled2 = ObjectGetter.shuffle(l2,true);
      count1 = n1;
      this.remove_mirror = dropMirroredRanges;
      int n2 = l1.size() - n1;
      // size is a double so that large binomial products do not overflow an int. Dropping the
      // mirrors halves it.
      size = NumUtils.choose(l1.size(),n1) * NumUtils.choose(l2.size(),n2) / (remove_mirror ? 2 : 1);
      // Combinations of exactly n1 elements of shuffled1, since minimum and maximum are both n1.
      combos1 = new
          CombinationIterator<A>(shuffled1, n1, n1);
      allIndices1 = rangev(l1);
      allIndices2 = rangev(l2);
    }

    @Override
    public double size() { return size; }

    /**
     * hasNext has side effects. Once the current l2 combinations are used up, it advances combos1,
     * stores the new l1 choice and its complement, and starts a fresh combos2; next relies on
     * this. Repeated calls while combos2 still has items change nothing.
     */
    @Override
    public boolean hasNext() {
      if (null != combos2 && combos2.hasNext()) return true;
      if (null != combos1 && combos1.hasNext()) {
        selected1 = combos1.nextData();
        Vector<Integer> indices =
            !remove_mirror?null:ObjectGetter.reverse(combos1.getIndeces(),true);
        // With mirror removal, iteration ends the first time the index set derived for the new l1
        // combination shares no index with the previous one; selected1 is cleared and hasNext
        // returns false.
        if (null != lastSelected1 && remove_mirror) {
          Vector<Integer> i = SetInfo.intersect(lastSelected1,indices);
          if (0 == i.size() ) {
            selected1 = null;// previous round contained this as mirror
            return false;
          }
        }
         lastSelected1 = indices;
         // The shuffled1 elements whose indices are not in the current combination; they go into
         // the second half of every pair built from this l1 choice.
         lastComplement1 =
             ObjectGetter.map(SetInfo.minus(allIndices1,ObjectGetter.reverse(combos1.getIndeces(),false)),
                                 (Integer i) -> shuffled1.get(i));
        // The l2 share of the first half is l1.size()-n1, so the first half always holds l1.size()
        // items.
        int n = shuffled1.size() - count1;
        combos2 = new
          CombinationIterator<A>(shuffled2,n,n);
        return true;
      }
      return false;
    }

    @Override
    public UPair<Vector<A>> next() {
      if (!hasNext()) return null;
      // The second half is lastComplement1 plus the shuffled2 items that this l2 combination did
      // not pick.
      Vector<A> combo2 = combos2.nextData();
      return UPair.createU(VectorUtils.join(selected1,combo2),
                           VectorUtils.join(lastComplement1,
                                            ObjectGetter.map(SetInfo.minus(allIndices2,
                                                      ObjectGetter.reverse(combos2.getIndeces(),false)),
                                                (Integer i) -> shuffled2.get(i))));
    }

  }

  // all permutations of labels1 and labels2
  public static class BalancedPermutationIterator<A> implements DSizedIterator<UPair<Vector<A>>> {
    Vector<A> labels1;
    Vector<A> labels2;
    boolean remove_mirrors;
    int mins = 0;
    int maxs = 0;
    double size;
    boolean flip = false;
    Vector<FixedPermutationIterator> iterators = null;


    public BalancedPermutationIterator(Vector<A> l1, Vector<A> l2, double minratio) {
      // min is minratio times the smaller list size, truncated; sizes 10 and 14 with minratio 0.25
      // give min 2.
      this(l1,l2,(int)(Math.min(l1.size(),l2.size()) * minratio));
    }


    public BalancedPermutationIterator(Vector<A> l1, Vector<A> l2, int min) {
      int smaller = Math.min(l1.size(),l2.size());
      int half = (int)(smaller * 0.5);
      // max is half the smaller size rounded up: smaller 5 gives half 2 and max 3, and smaller 6
      // gives 3. A min above max throws.
      int max = Math.max(half , smaller - half);
      if (min > max) {
        throw new FRuntimeException("invalid minsize: %d, input: %d,%d half of smaller: %d",
                                     min,l1.size(),l2.size(),max);
      }

      labels1 = l1;
      labels2 = l2;

      // labels1 always ends up as the smaller list, so FixedPermutationIterator can draw
      // l1.size()-n1 items from labels2. flip records the swap so next passes pairs through
      // UPair.swapU; equal sizes are not swapped.
      if (l1.size() > l2.size()) {
        labels1 = l2;
        labels2 = l1;
        flip = true;
      }


      int ll1 = (int)(labels1.size() * 0.5);
      int ll2 = labels1.size() - ll1;

      // True only when both lists have the same even size; then only the iterator built with n1 ==
      // maxs is given dropMirroredRanges.
      boolean remove_mirror = l1.size() == l2.size() && ll1 == ll2;

      // Split sizes run from max(1,min) through maxs; getIntIterator's end is exclusive, hence
      // maxs+1. Example: smaller size 6 and min 0 give iterators for n1 = 1, 2 and 3.
      mins = Math.max(1,min);
      maxs = max;

      iterators =
          ObjectGetter.map(IteratorUtils.getIntIterator(mins,maxs+1),
              (Integer i) -> new FixedPermutationIterator<>(labels1,
                                                            labels2,
                                                            i,
                                                            remove_mirror && i == maxs));
      // The sum of the per-split sizes, so it is an expected count, not a live counter.
      size = NumUtils.sum(iterators, it -> it.size());

    }

    @Override
    public double size() { return size; }

    @Override
    public boolean hasNext() {
      return iterators.size() > 0;
    }

    @Override
    public UPair<Vector<A>> next() {
      if (!hasNext()) return null;

      // Picks one remaining split uniformly at random on each call, so different split sizes come
      // out interleaved. A split is removed once it is exhausted, and hasNext turns false only
      // when none remain.
      int idx = (int)(Math.random()*iterators.size());

      UPair<Vector<A>> upair = iterators.get(idx).next();

      if(!iterators.get(idx).hasNext()) iterators.remove(idx);

      return flip? UPair.swapU(upair) : upair;
    }
  }


}

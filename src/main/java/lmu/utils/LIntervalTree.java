package lmu.utils;

import augmentedTree.Interval;
import augmentedTree.IntervalTree;

import java.util.Vector;
import java.util.function.Function;

/**
 * Wraps an augmentedTree IntervalTree. Bounds are computed by the getters once, at add time, so
 * changing an element's bounds later does not move it in the tree.
 */
public class LIntervalTree<A> {
  static class AInterval<A> implements Interval {
    int start;
    int end;
    A value;


    public AInterval(A value, int start, int end) {
      this.value = value;
      this.start = start;
      this.end = end;
    }

    // equals(...) lets you check whether there are 2 copies of the same
    // interval (two intervals with same start, same end and same value)
    // within a tree.
    @Override
    public boolean equals(Object o) {
      if (! (o instanceof AInterval)) return false;
      AInterval i = (AInterval)o;
      // Values are compared by reference (==), not equals(). Two equal but distinct values count
      // as different intervals.
      return i.start == start && i.end == end && i.value == value;
    }

    /** get the data */
    public A getA() { return value; }

    public int getStart() {
      return start;
    }

    public int getStop() {
      return end;
    }
  }

  public IntervalTree<AInterval<A>> tree = new IntervalTree<AInterval<A>>();

  Function<A,Integer> start_getter;
  Function<A,Integer> end_getter;


  public LIntervalTree(Function<A,Integer> start_getter, Function<A,Integer> end_getter) {
    this.start_getter = start_getter;
    this.end_getter = end_getter;
  }

  /** create a new instance that uses the getters from this tree */
  public LIntervalTree<A> newInstance() {
    return new LIntervalTree<A>(start_getter,end_getter);
  }

  public void clear() {
    // Replaces the tree rather than emptying it. Anyone still holding the old public tree keeps
    // seeing its contents.
    tree = new IntervalTree<AInterval<A>>();
  }

  public void add(A elem) {
    tree.add(new AInterval<A>(elem,start_getter.apply(elem),end_getter.apply(elem)));
  }


  /** get intervals that are intersecting with one */
  public Vector<A> getIntersecting(A e) {
    // The element's bounds are computed from the getters here; it does not need to be in the tree.
    return getIntersecting(start_getter.apply(e),end_getter.apply(e));
  }


  /** get intervals that are intersecting a given one */
  public Vector<A> getIntersecting(int start, int end) {
    Vector<AInterval<A>> result = new Vector<AInterval<A>>();
    tree.getIntervalsIntersecting(start,end,result);
    return ObjectGetter.map(result,
               (AInterval<A> i) -> i.getA());
  }

  /** get intervals that are spanning a given one */
  public Vector<A> getSpanning(int start, int end) {
    Vector<AInterval<A>> result = new Vector<AInterval<A>>();
    tree.getIntervalsSpanning(start,end,result);
    return ObjectGetter.map(result,
               (AInterval<A> i) -> i.getA());
  }

  /** get intervals that fit the description
      minStart <= start <= maxStart && minStop <= end <= maxStop
  */
  public Vector<A> getIntervals(int start, int end,
                                     int minStart, int maxStart,
                                     int minStop, int maxStop) {
    Vector<AInterval<A>> result = new Vector<AInterval<A>>();
    tree.getIntervals(start,end,result,
                      minStart,maxStart,minStop,maxStop);
    return ObjectGetter.map(result,
               (AInterval<A> i) -> i.getA());
  }

 public Vector<A> getNeighBours(int start, int end, boolean toLeft) {
    Vector<AInterval<A>> result = new Vector<AInterval<A>>();
    // toLeft selects the left-neighbour query, otherwise the right-neighbour query; both fill the
    // same result vector.
    ObjectGetter.decide(toLeft,
        () -> tree.getIntervalsLeftNeighbor(start,end,result),
        () -> tree.getIntervalsRightNeighbor(start,end,result));
    return ObjectGetter.map(result,
               (AInterval<A> i) -> i.getA());
  }

  /** get the right and left neighbours of a given interval */
  public Vector<A> getAround(int start, int end) {
    Vector<AInterval<A>> result = new Vector<AInterval<A>>();
    // Both queries append to one vector: right neighbours come first, then left ones.
    tree.getIntervalsRightNeighbor(start,end,result);
    tree.getIntervalsLeftNeighbor(start,end,result);

    return ObjectGetter.map(result,
               (AInterval<A> i) -> i.getA());
  }
}

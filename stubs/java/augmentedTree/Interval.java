// Stand-in for the outside augmentedTree interval library (own code): a closed interval
// [getStart(), getStop()].
package augmentedTree;

public interface Interval {
	int getStart();
	int getStop();
}

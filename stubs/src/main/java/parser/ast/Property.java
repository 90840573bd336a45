// Stand-in for the PRISM model checker: a property P=? [ left U right ], optionally the minimum
// over the states where filter holds.
package parser.ast;

import java.util.function.IntPredicate;

public class Property {
	public IntPredicate left, right, filter;
}

// Stand-in for the PRISM model checker: the error that it reports.
package prism;

public class PrismException extends Exception {
	public PrismException(String message) {
		super(message);
	}
}

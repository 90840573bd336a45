// Stand-in for the PRISM model checker: the value of a checked property.
package prism;

public class Result {
	private final Object result;

	public Result(Object result) {
		this.result = result;
	}

	public Object getResult() {
		return result;
	}
}

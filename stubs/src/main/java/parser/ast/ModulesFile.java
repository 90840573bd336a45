// Stand-in for the PRISM model checker: a parsed ctmc of one module with one integer variable,
// whose commands update it to constants, such as [] s=1 -> 2 : (s'=2) + 1 : (s'=3);
package parser.ast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import prism.PrismException;

public class ModulesFile {
	public final String var;
	public final int min, max, init;
	// One guard and one {rate, target} a rate : (s'=target) of a command.
	public final List<IntPredicate> guards = new ArrayList<>();
	public final List<double[]> updates = new ArrayList<>();

	public ModulesFile(String text) throws PrismException {
		Tokens t = new Tokens(text);
		t.expect("ctmc", "module");
		t.next();
		var = t.next();
		t.expect(":", "[");
		min = (int) t.number();
		t.expect("..");
		max = (int) t.number();
		t.expect("]", "init");
		init = (int) t.number();
		t.expect(";");
		while (!t.skip("endmodule")) {
			t.expect("[");
			if (!t.skip("]")) {
				t.next();
				t.expect("]");
			}
			IntPredicate guard = t.formula(var);
			t.expect("->");
			do {
				double rate = t.number();
				t.expect(":", "(", var, "'", "=");
				guards.add(guard);
				updates.add(new double[] {rate, t.number()});
				t.expect(")");
			} while (t.skip("+"));
			t.expect(";");
		}
		if (t.more())
			throw new PrismException("Only one module is supported, found \"" + t.next() + "\"");
	}
}

// The words of a model or properties file, and state formulas over its one variable.
class Tokens {
	private final List<String> words = new ArrayList<>();
	private int at;

	Tokens(String text) {
		Matcher m = Pattern.compile("\\d+(\\.\\d+)?([eE][-+]?\\d+)?|\\w+|->|\\.\\.|\\S").matcher(text.replaceAll("//.*", ""));
		while (m.find())
			words.add(m.group());
	}

	boolean more() {
		return at < words.size();
	}

	String next() throws PrismException {
		if (!more())
			throw new PrismException("Unexpected end of file");
		return words.get(at++);
	}

	boolean skip(String word) {
		boolean found = more() && words.get(at).equals(word);
		if (found)
			at++;
		return found;
	}

	void expect(String... expected) throws PrismException {
		for (String word : expected) {
			String found = next();
			if (!found.equals(word))
				throw new PrismException("Syntax error: \"" + word + "\" expected, \"" + found + "\" found");
		}
	}

	double number() throws PrismException {
		String word = next();
		try {
			return Double.parseDouble(word);
		} catch (NumberFormatException e) {
			throw new PrismException("Number expected, \"" + word + "\" found");
		}
	}

	// A conjunction of: var=k, true, !formula, (formula).
	IntPredicate formula(String var) throws PrismException {
		IntPredicate f = operand(var);
		while (skip("&"))
			f = f.and(operand(var));
		return f;
	}

	private IntPredicate operand(String var) throws PrismException {
		if (skip("!"))
			return operand(var).negate();
		if (skip("true"))
			return s -> true;
		if (skip("(")) {
			IntPredicate f = formula(var);
			expect(")");
			return f;
		}
		expect(var, "=");
		int k = (int) number();
		return s -> s == k;
	}
}

// Stand-in for the PRISM model checker: a parsed properties file of
// P=? [ φ U ψ ] and filter(min, P=? [ φ U ψ ], χ).
package parser.ast;

import java.util.ArrayList;
import java.util.List;

import prism.PrismException;

public class PropertiesFile {
	private final List<Property> properties = new ArrayList<>();

	public PropertiesFile(ModulesFile model, String text) throws PrismException {
		Tokens t = new Tokens(text);
		while (t.more()) {
			Property p = new Property();
			boolean filter = t.skip("filter");
			if (filter)
				t.expect("(", "min", ",");
			t.expect("P", "=", "?", "[");
			p.left = t.formula(model.var);
			t.expect("U");
			p.right = t.formula(model.var);
			t.expect("]");
			if (filter) {
				t.expect(",");
				p.filter = t.formula(model.var);
				t.expect(")");
			}
			t.skip(";");
			properties.add(p);
		}
	}

	public int getNumProperties() {
		return properties.size();
	}

	public Property getPropertyObject(int i) {
		return properties.get(i);
	}
}

// Stand-in for the PRISM model checker: builds the reachable states of a ModulesFile, checks
// unbounded until on the CTMC's jump chain and exports states and transitions in the plain formats.
package prism;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntPredicate;

import parser.ast.ModulesFile;
import parser.ast.PropertiesFile;
import parser.ast.Property;

public class Prism {
	public static final int EXPORT_PLAIN = 1;

	private ModulesFile model;
	// Each reachable state, in order, with the summed rates to its successors.
	private TreeMap<Integer, TreeMap<Integer, Double>> trans;

	/**
	 * The log is ignored in this stub, while PRISM writes its output to it.
	 */
	public Prism(PrismLog log) {
	}

	/**
	 * Does nothing in this stub, while PRISM sets up its engines here and needs this call before
	 * use.
	 */
	public void initialise() throws PrismException {
	}

	public ModulesFile parseModelFile(File file) throws PrismException {
		return new ModulesFile(read(file));
	}

	public PropertiesFile parsePropertiesFile(ModulesFile modulesFile, File file) throws PrismException {
		return new PropertiesFile(modulesFile, read(file));
	}

	public void loadPRISMModel(ModulesFile modulesFile) throws PrismException {
		model = modulesFile;
		trans = new TreeMap<>();
		Deque<Integer> todo = new ArrayDeque<>(List.of(model.init));
		while (!todo.isEmpty()) {
			int s = todo.pop();
			if (trans.containsKey(s))
				continue;
			TreeMap<Integer, Double> out = new TreeMap<>();
			trans.put(s, out);
			for (int i = 0; i < model.guards.size(); i++) {
				if (!model.guards.get(i).test(s))
					continue;
				int target = (int) model.updates.get(i)[1];
				if (target < model.min || target > model.max)
					throw new PrismException("Value " + target + " of " + model.var + " is out of range");
				out.merge(target, model.updates.get(i)[0], Double::sum);
				todo.push(target);
			}
		}
	}

	public Result modelCheck(PropertiesFile propertiesFile, Property property) throws PrismException {
		Map<Integer, Double> p = until(property.left, property.right);
		if (property.filter == null)
			return new Result(p.get(model.init));
		return new Result(p.entrySet().stream().filter(e -> property.filter.test(e.getKey()))
				.mapToDouble(Map.Entry::getValue).min().getAsDouble());
	}

	// P(left U right) in every reachable state: 1 where right holds, 0 where no left-path reaches
	// right, else the solution of the jump chain's linear equations by Gaussian elimination.
	private Map<Integer, Double> until(IntPredicate left, IntPredicate right) {
		List<Integer> maybe = new ArrayList<>();
		for (boolean grown = true; grown;) {
			grown = false;
			for (int s : trans.keySet())
				if (!right.test(s) && left.test(s) && !maybe.contains(s) && trans.get(s).keySet().stream()
						.anyMatch(t -> right.test(t) || maybe.contains(t)))
					grown = maybe.add(s);
		}
		maybe.sort(null);
		int n = maybe.size();
		double[][] a = new double[n][n + 1];
		for (int i = 0; i < n; i++) {
			Map<Integer, Double> out = trans.get(maybe.get(i));
			double exit = out.values().stream().mapToDouble(Double::doubleValue).sum();
			a[i][i] = 1;
			for (Map.Entry<Integer, Double> t : out.entrySet())
				if (right.test(t.getKey()))
					a[i][n] += t.getValue() / exit;
				else if (maybe.contains(t.getKey()))
					a[i][maybe.indexOf(t.getKey())] -= t.getValue() / exit;
		}
		for (int k = 0; k < n; k++)
			for (int i = k + 1; i < n; i++)
				for (int j = n; j >= k; j--)
					a[i][j] -= a[i][k] / a[k][k] * a[k][j];
		Map<Integer, Double> p = new HashMap<>();
		for (int s : trans.keySet())
			p.put(s, right.test(s) ? 1.0 : 0.0);
		for (int i = n - 1; i >= 0; i--) {
			double v = a[i][n];
			for (int j = i + 1; j < n; j++)
				v -= a[i][j] * p.get(maybe.get(j));
			p.put(maybe.get(i), v / a[i][i]);
		}
		return p;
	}

	public void exportStatesToFile(int exportType, File file) throws PrismException {
		StringBuilder out = new StringBuilder("(" + model.var + ")\n");
		int i = 0;
		for (int s : trans.keySet())
			out.append(i++ + ":(" + s + ")\n");
		write(file, out.toString());
	}

	/**
	 * The ordered and exportType arguments are ignored, so this stub always writes the plain
	 * format, while PRISM chooses the format by exportType.
	 */
	public void exportTransToFile(boolean ordered, int exportType, File file) throws PrismException {
		List<Integer> states = new ArrayList<>(trans.keySet());
		StringBuilder out = new StringBuilder();
		int count = 0;
		for (int s : states)
			for (Map.Entry<Integer, Double> t : trans.get(s).entrySet()) {
				out.append(states.indexOf(s) + " " + states.indexOf(t.getKey()) + " " + t.getValue() + "\n");
				count++;
			}
		write(file, states.size() + " " + count + "\n" + out);
	}

	private static String read(File file) throws PrismException {
		try {
			return Files.readString(file.toPath());
		} catch (IOException e) {
			throw new PrismException("File \"" + file + "\" could not be read: " + e);
		}
	}

	private static void write(File file, String text) throws PrismException {
		try (PrintWriter out = new PrintWriter(file)) {
			out.print(text);
		} catch (IOException e) {
			throw new PrismException("File \"" + file + "\" could not be written: " + e);
		}
	}
}

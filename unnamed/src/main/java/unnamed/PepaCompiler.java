package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/*
 * The objects that pepa_2's runs share, the functions that it calls, and the PEPA to PRISM
 * compiler itself (compile).
 */
public class PepaCompiler {

	// Warnings, errors, notices, messages and remedial actions
	static final Messages warnings = new Messages(), errors = new Messages(), notices = new Messages(), messages = new Messages(),
			remedialActions = new Messages();
	// Standard output, error and input
	static final BufferedOutputStream stdout = new BufferedOutputStream(System.out), stderr = new BufferedOutputStream(System.err);
	static final BufferedInputStream stdin = new BufferedInputStream(System.in);
	// Debug and interactive flags
	static final Flag debug = new Flag(), doHCI = new Flag();
	static final Options options = new Options();
	static final TempVal tempVal = new TempVal();
	static final Log log = new Log();
	static final Filenames filenames = new Filenames();

	private static final String UPPER = "[A-Z]\\w*", LOWER = "[a-z]\\w*";
	private static final Pattern WORD = Pattern.compile("\\d+(\\.\\d+)?([eE][-+]?\\d+)?|\\w+|\\|\\||\\S");

	// The words of the model with their line numbers, ending in "", and the next one to read
	private static List<String> words;
	private static List<Integer> lines;
	private static int at;
	// Rate definitions; process definitions as their prefixes {action, rate or weight, "passive" or null, next process}
	private static Map<String, String> rates;
	private static Map<String, List<String[]>> processes;

	// The cooperations read so far
	private static int cooperations;

	// A component of the system equation: its derivatives, from the initial one, the actions
	// hidden above it so far, the label of each action that a cooperation shares with it before
	// any hiding of it (the outermost such cooperation's), and the name of its module.
	private static class Leaf {
		List<String> states = new ArrayList<>();
		Set<String> hidden = new HashSet<>();
		Map<String, String> labels = new HashMap<>();
		String module;
	}

	// Writes text and flushes
	static void write(BufferedOutputStream out, String text) throws IOFailure {
		try {
			out.write(text.getBytes());
			out.flush();
		} catch (IOException x) {
			throw new IOFailure(x, "output", "java.io.BufferedOutputStream");
		}
	}

	// One line of input, without its end
	static String readLine(BufferedInputStream in) throws IOFailure {
		StringBuilder line = new StringBuilder();
		try {
			for (int ch = in.read(); ch >= 0 && ch != '\n'; ch = in.read())
				line.append((char) ch);
		} catch (IOException x) {
			throw new IOFailure(x, "inputLine", "java.io.BufferedInputStream");
		}
		return line.toString();
	}

	static FilterInputStream openIn(String name) throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(name));
	}

	static BufferedOutputStream openOut(String name) throws FileNotFoundException {
		return new BufferedOutputStream(new FileOutputStream(name));
	}

	// The list reversed onto acc
	static StringList reverse(StringList acc, StringList list) {
		return list == null ? acc : reverse(new StringList(list.head, acc), list.tail);
	}

	// trim, reverseOnto and baseName make a typed name the base file name: trim drops the blanks
	// around it, reverseOnto reverses it onto acc, and baseName drops the reversed ".pepa" and turns the rest round again.
	static String trim(String text) {
		return text.trim();
	}

	static String reverseOnto(String text, String acc) {
		return new StringBuilder(text).reverse() + (acc == null ? "" : acc);
	}

	static String baseName(String reversed) {
		return new StringBuilder(reversed.startsWith("apep.") ? reversed.substring(5) : reversed).reverse().toString();
	}

	// Reports a fatal message and returns it
	static String fatal(Flag debug, String kind, String text) throws IOFailure {
		String message = kind + ": " + text;
		say(errors, stderr, log, message);
		return message;
	}

	// Collects text in messages, and writes it to out, if any, and to the log, if open
	private static void say(Messages messages, BufferedOutputStream out, Log log, String text) throws IOFailure {
		messages.list = new StringList(text, messages.list);
		if (out != null)
			write(out, text + "\n");
		if (log.stream != null)
			write(log.stream, text + "\n");
	}

	// Compiles the model in name.pepa (or name, when it ends in .pepa) and returns the PRISM text
	static String compile(Messages warnings, Messages errors, BufferedOutputStream stdout, BufferedOutputStream stderr, Flag debug, Options options,
			TempVal tempVal, Log log, Filenames filenames, Messages notices, Messages messages, Flag doHCI, Messages remedialActions, String name)
			throws IOFailure, SyntaxError, UndefinedName, NoActivePartner {
		try {
			String text;
			try (FilterInputStream in = openIn(name.endsWith(".pepa") ? name : name + ".pepa")) {
				text = new String(in.readAllBytes());
			} catch (IOException x) {
				throw new IOFailure(x, "openIn", "java.io.FileInputStream");
			}
			List<Leaf> leaves = parse(text);

			// An action keeps its name as label in the first cooperation group that shares it;
			// other groups sharing it get that of their cooperation, so that they don't synchronise
			Map<String, String> names = new HashMap<>();
			for (Leaf leaf : leaves)
				for (Map.Entry<String, String> label : leaf.labels.entrySet())
					label.setValue(names.computeIfAbsent(label.getValue(), x -> names.containsValue(label.getKey()) ? x : label.getKey()));

			// Each component's derivatives, numbered from 0, and the components active in each label
			Map<String, Integer> count = new HashMap<>();
			Map<String, List<Leaf>> active = new HashMap<>();
			for (Leaf leaf : leaves) {
				String process = leaf.states.get(0);
				int number = count.merge(process, 1, Integer::sum);
				leaf.module = number == 1 ? process : process + "_" + number;
				String derivatives = "";
				for (int s = 0; s < leaf.states.size(); s++) {
					List<String[]> choice = processes.get(leaf.states.get(s));
					if (choice == null)
						throw new UndefinedName("Process " + leaf.states.get(s) + " is used and never defined");
					derivatives += " " + s + "=" + leaf.states.get(s);
					for (String[] p : choice) {
						if (!leaf.states.contains(p[3]))
							leaf.states.add(p[3]);
						List<Leaf> partners = active.computeIfAbsent(leaf.labels.getOrDefault(p[0], ""), x -> new ArrayList<>());
						if (p[2] == null && !partners.contains(leaf))
							partners.add(leaf);
					}
				}
				say(notices, doHCI.value != 0 ? stdout : null, log, "Notice: component " + leaf.module + " has " + leaf.states.size() + " states");
				if (debug.value != 0)
					say(messages, stderr, log, leaf.module + ":" + derivatives);
			}

			// One command a prefix; a shared action's partners each carry their share, and the
			// first active one also the least apparent rate of the active partners
			Set<String> formulas = new LinkedHashSet<>();
			String modules = "";
			for (Leaf leaf : leaves) {
				String var = leaf.module + "_s";
				modules += "\nmodule " + leaf.module + "\n\t" + var + " : [0.." + (leaf.states.size() - 1) + "] init 0;\n";
				for (int s = 0; s < leaf.states.size(); s++) {
					List<String[]> choice = processes.get(leaf.states.get(s));
					for (String[] p : choice) {
						String label = leaf.labels.get(p[0]);
						boolean shared = label != null;
						List<Leaf> partners = active.get(shared ? label : "");
						if (p[2] != null && (!shared || partners.isEmpty()))
							throw new NoActivePartner("Action " + p[0] + " of " + leaf.module + " has no active partner");
						String rate = p[1];
						if (shared && (p[2] != null || partners.size() > 1)) {
							String sum = sum(choice, p[0], p[2]);
							rate = sum.equals(p[1]) ? "1" : p[1] + " / (" + sum + ")";
						}
						if (shared && p[2] == null && partners.size() > 1 && partners.get(0) == leaf) {
							List<String> least = new ArrayList<>();
							for (Leaf partner : partners) {
								String formula = "ra_" + label + "_" + partner.module;
								least.add(formula);
								formulas.add(apparent(formula, partner, p[0]));
							}
							rate = (rate.equals("1") ? "" : rate + " * ") + "min(" + String.join(", ", least) + ")";
						}
						modules += "\t[" + (shared ? label : "") + "] " + var + "=" + s + " -> " + rate + " : ("
								+ var + "'=" + leaf.states.indexOf(p[3]) + ");\n";
					}
				}
				modules += "endmodule\n";
			}
			String prism = "ctmc\n\n";
			for (Map.Entry<String, String> rate : rates.entrySet())
				prism += "const double " + rate.getKey() + " = " + rate.getValue() + ";\n";
			return prism + "\n" + String.join("", formulas) + modules;
		} catch (IOFailure | SyntaxError | UndefinedName | NoActivePartner x) {
			say(errors, stderr, log, "Error: " + x.getMessage());
			throw x;
		}
	}

	// The sum of the rates (or weights) of the choice's active (or passive) prefixes of action
	private static String sum(List<String[]> choice, String action, String passive) {
		return choice.stream().filter(p -> p[0].equals(action) && Objects.equals(p[2], passive)).map(p -> p[1])
				.collect(Collectors.joining(" + "));
	}

	// A formula of leaf's apparent rate for action in each of its derivatives
	private static String apparent(String formula, Leaf leaf, String action) {
		String rate = "0";
		for (int s = leaf.states.size() - 1; s >= 0; s--) {
			String sum = sum(processes.get(leaf.states.get(s)), action, null);
			if (!sum.isEmpty())
				rate = leaf.module + "_s=" + s + " ? " + sum + " : " + rate;
		}
		return "formula " + formula + " = " + rate + ";\n";
	}

	// Reads the rate and process definitions, then the system equation, and returns its components
	private static List<Leaf> parse(String text) throws SyntaxError, UndefinedName {
		words = new ArrayList<>();
		lines = new ArrayList<>();
		String[] rows = text.split("\n", -1);
		for (int row = 0; row < rows.length; row++) {
			Matcher word = WORD.matcher(rows[row].replaceAll("(%|//).*", ""));
			while (word.find()) {
				words.add(word.group());
				lines.add(row + 1);
			}
		}
		words.add("");
		lines.add(rows.length);
		at = 0;
		cooperations = 0;
		rates = new LinkedHashMap<>();
		processes = new HashMap<>();
		while (at + 1 < words.size() && words.get(at + 1).equals("=")) {
			String name = name("[A-Za-z]\\w*");
			expect("=");
			if (name.matches(LOWER))
				rates.put(name, expr());
			else {
				List<String[]> choice = new ArrayList<>();
				do {
					expect("(");
					String action = name(LOWER);
					expect(",");
					String rate = words.get(at).equals("infty") ? "1" : expr();
					boolean passive = skip("infty") || skip("*") && skip("infty");
					expect(")");
					expect(".");
					choice.add(new String[] {action, rate.contains(" ") ? "(" + rate + ")" : rate, passive ? "passive" : null, name(UPPER)});
				} while (skip("+"));
				processes.put(name, choice);
			}
			expect(";");
		}
		List<Leaf> leaves = system();
		skip(";");
		if (at < words.size() - 1)
			throw syntax("the end of the model");
		return leaves;
	}

	// Components combined with <actions> and ||
	private static List<Leaf> system() throws SyntaxError, UndefinedName {
		List<Leaf> leaves = hiding();
		while (words.get(at).equals("<") || words.get(at).equals("||")) {
			Set<String> shared = words.get(at++).equals("||") ? Set.of() : actions(">");
			leaves.addAll(hiding());
			cooperations++;
			for (Leaf leaf : leaves)
				for (String action : shared)
					if (!leaf.hidden.contains(action))
						leaf.labels.put(action, action + "_" + cooperations);
		}
		return leaves;
	}

	// A process name or a parenthesised system, hiding /{actions}
	private static List<Leaf> hiding() throws SyntaxError, UndefinedName {
		List<Leaf> leaves = new ArrayList<>();
		if (skip("(")) {
			leaves = system();
			expect(")");
		} else {
			leaves.add(new Leaf());
			leaves.get(0).states.add(name(UPPER));
		}
		while (skip("/")) {
			expect("{");
			Set<String> hidden = actions("}");
			for (Leaf leaf : leaves)
				leaf.hidden.addAll(hidden);
		}
		return leaves;
	}

	// Action names separated by commas, up to close
	private static Set<String> actions(String close) throws SyntaxError {
		Set<String> actions = new HashSet<>();
		while (!skip(close)) {
			if (!actions.isEmpty())
				expect(",");
			actions.add(name(LOWER));
		}
		return actions;
	}

	// A rate expression of numbers, defined rates, + - * / and parentheses, stopping before "* infty"
	private static String expr() throws SyntaxError, UndefinedName {
		String e = term();
		while (words.get(at).equals("+") || words.get(at).equals("-"))
			e += " " + words.get(at++) + " " + term();
		return e;
	}

	private static String term() throws SyntaxError, UndefinedName {
		String e = factor();
		while (words.get(at).equals("/") || words.get(at).equals("*") && !words.get(at + 1).equals("infty"))
			e += " " + words.get(at++) + " " + factor();
		return e;
	}

	private static String factor() throws SyntaxError, UndefinedName {
		if (skip("(")) {
			String e = expr();
			expect(")");
			return "(" + e + ")";
		}
		if (words.get(at).matches("\\d.*"))
			return words.get(at++);
		String rate = name(LOWER);
		if (!rates.containsKey(rate))
			throw new UndefinedName("Rate " + rate + " on line " + lines.get(at - 1) + " is never defined");
		return rate;
	}

	private static String name(String pattern) throws SyntaxError {
		if (!words.get(at).matches(pattern))
			throw syntax("a name");
		return words.get(at++);
	}

	private static boolean skip(String word) {
		boolean found = words.get(at).equals(word);
		if (found)
			at++;
		return found;
	}

	private static void expect(String word) throws SyntaxError {
		if (!skip(word))
			throw syntax("\"" + word + "\"");
	}

	private static SyntaxError syntax(String expected) {
		return new SyntaxError("Syntax error on line " + lines.get(at) + ": " + expected + " expected, \"" + words.get(at) + "\" found");
	}
}

/*
 * Tests a PEPA-to-PRISM compiler in two ways: by calling the static pepa_2.compile in-process, and
 * by running pepa_2 in a child JVM whose working directory is a fresh temporary folder. Each test
 * writes model or flag files into that folder and then checks the returned PRISM text, the printed
 * prompts, the files produced, or the syntax error raised. The folder is the only state the
 * helpers share, and the TemporaryFolder rule recreates it for every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PepaTest {

	/**
	 * Two-state P alternates start and stop, while the one-state Q joins start passively through
	 * the cooperation on start.
	 */
	private static final String MODEL = "r = 2.0;\nP0 = (start, r).P1;\nP1 = (stop, 2 * r).P0;\nQ0 = (start, infty).Q0;\nP0 <start> Q0\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	/**
	 * Writes the model to m.pepa and returns the PRISM text that compile produces for that path.
	 */
	private String compile(String model) throws Exception {
		return pepa_2.compile(write("m.pepa", model).getPath());
	}

	// Runs pepa_2 as users do, in the test's folder, and returns what it printed on stdout
	private String run(String input, String... args) throws Exception {
		// The child uses the current JVM and target/classes, so the classes must already be built
		// there; its stderr goes to the file err, which the debug test reads.
		String[] command = {System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath(), "unnamed.pepa_2"};
		String[] all = new String[command.length + args.length];
		System.arraycopy(command, 0, all, 0, command.length);
		System.arraycopy(args, 0, all, command.length, args.length);
		Process process = new ProcessBuilder(all).directory(folder.getRoot()).redirectError(new File(folder.getRoot(), "err")).start();
		// Closing stdin after writing lets the child see end of input.
		process.getOutputStream().write(input.getBytes());
		process.getOutputStream().close();
		// Reading all of stdout before waitFor keeps the child from blocking on a full pipe; a
		// nonzero exit fails the test.
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor());
		return out;
	}

	@Test
	public void compilesNamedModelSilently() throws Exception {
		write("model.pepa", MODEL);
		// With a file argument nothing is printed, and model.pepa produces model_pepa.sm, whose
		// content matches the in-process compile.
		assertEquals("", run("", "model.pepa"));
		assertEquals(compile(MODEL), Files.readString(new File(folder.getRoot(), "model_pepa.sm").toPath()));
	}

	@Test
	public void asksForNameWithoutArgument() throws Exception {
		write("model.pepa", MODEL);
		// The name is typed with surrounding spaces, and the child still produces model_pepa.sm.
		String out = run(" model.pepa \n");
		assertTrue(out.startsWith("PEPA to PRISM compiler [version"));
		assertTrue(out.contains("Filename: "));
		assertTrue(out.endsWith("Writing PRISM output to \"model_pepa.sm\"\nExiting PEPA to PRISM compiler.\n"));
		assertTrue(new File(folder.getRoot(), "model_pepa.sm").exists());
	}

	@Test
	public void compileReturnsPrismTextOrFatalMessage() throws Exception {
		String prism = compile(MODEL);
		assertTrue(prism.startsWith("ctmc\n\nconst double r = 2.0;\n"));
		assertTrue(prism.contains("module P0\n\tP0_s : [0..1] init 0;\n\t[start] P0_s=0 -> r : (P0_s'=1);\n"
				+ "\t[] P0_s=1 -> (2 * r) : (P0_s'=0);\nendmodule\n"));
		assertEquals("Fatal: File name supplied for compilation was null", pepa_2.compile(null));
	}

	@Test
	public void debugAndLogFlagFiles() throws Exception {
		write("model.pepa", MODEL);
		// These empty files in the working directory switch on the debug listing on stderr and the
		// model.log notices.
		write(".pepa_compiler_debug_true", "");
		write(".pepa_compiler_log_true", "");
		run("", "model");
		assertTrue(Files.readString(new File(folder.getRoot(), "err").toPath()).contains("P0: 0=P0 1=P1\n"));
		assertTrue(Files.readString(new File(folder.getRoot(), "model.log").toPath()).contains("Notice: component Q0 has 1 states\n"));
	}

	@Test
	public void passivePartnersCarryTheirShareOfTheActiveRate() throws Exception {
		// The passive weights 1 and 2 split the active rate 3 into 1/(1+2) and 2/(1+2), while P
		// keeps 3.
		String prism = compile("P = (a, 3).P;\nQ = (a, infty).Q + (a, 2 * infty).Q;\nP <a> Q");
		assertTrue(prism.contains("[a] P_s=0 -> 3 : (P_s'=0);"));
		assertTrue(prism.contains("[a] Q_s=0 -> 1 / (1 + 2) : (Q_s'=0);"));
		assertTrue(prism.contains("[a] Q_s=0 -> 2 / (1 + 2) : (Q_s'=0);"));
	}

	@Test
	public void activePartnersTakeTheLeastApparentRate() throws Exception {
		// The apparent rates are 1+2 for P and 4 for Q, so each P branch gets its share of the
		// minimum and Q's single branch gets factor 1.
		String prism = compile("P = (a, 1).P + (a, 2).P;\nQ = (a, 4).Q;\nP <a> Q");
		assertTrue(prism.contains("formula ra_a_P = P_s=0 ? 1 + 2 : 0;\nformula ra_a_Q = Q_s=0 ? 4 : 0;\n"));
		assertTrue(prism.contains("[a] P_s=0 -> 1 / (1 + 2) * min(ra_a_P, ra_a_Q) : (P_s'=0);"));
		assertTrue(prism.contains("[a] Q_s=0 -> 1 : (Q_s'=0);"));
	}

	@Test
	public void actionHiddenBeforeACooperationIsNotShared() throws Exception {
		// Hiding inside the first copy leaves P's action unlabelled, and the second copy's names
		// take a _2 suffix.
		String prism = compile("P = (a, 1).P;\nQ = (a, 2).Q;\n((P / {a}) <a> Q) || (P <a> Q) / {a}");
		assertTrue(prism.contains("[] P_s=0 -> 1 : (P_s'=0);"));
		assertTrue(prism.contains("[a] Q_s=0 -> 2 : (Q_s'=0);"));
		assertTrue(prism.contains("[a_2] P_2_s=0 -> min(ra_a_2_P_2, ra_a_2_Q_2) : (P_2_s'=0);"));
	}

	@Test
	public void syntaxErrorNamesItsLine() throws Exception {
		write("model.pepa", "r = 2.0;\nP = (a r).P;\nP\n");
		try {
			pepa_2.compile(new File(folder.getRoot(), "model").getPath());
			fail();
		} catch (SyntaxError e) {
			assertEquals("Syntax error on line 2: \",\" expected, \"r\" found", e.getMessage());
		}
		assertFalse(new File(folder.getRoot(), "model_pepa.sm").exists());
	}
}

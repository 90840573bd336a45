/*
 * Runs HyperStarToPrism.main end to end and checks the text it writes. The run helper writes a
 * three-branch fit file to a temporary folder. It passes the fit path, the model path and the
 * names aChannel and aChn, then any extra arguments, and returns the model file. Each test asserts
 * on fragments of that output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HyperStarToPrismTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// Three branches, the first two identical to four decimals
	private String run(String... more) throws Exception {
		File fit = folder.newFile();
		// Three branches with phases 2, 2 and 3, lambdas 0.5, 0.50001 and 1.5, and probabilities
		// 0.25, 0.25 and 0.5.
		Files.writeString(fit.toPath(), "fit\n\n3\n\nphases\n2\n2\n3\n\nlambdas\n0.5\n0.50001\n1.5\n\nprobs\n0.25\n0.25\n0.5\n");
		File model = new File(folder.getRoot(), "model.sm");
		String[] args = {fit.getPath(), model.getPath(), "aChannel", "aChn"};
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		// Extra arguments go after the four fixed ones, so run("f", t, o) makes "f" the fifth
		// argument.
		System.arraycopy(more, 0, all, args.length, more.length);
		HyperStarToPrism.main(all);
		return Files.readString(model.toPath());
	}

	@Test
	public void writesModelOfMergedBranches() throws Exception {
		String model = run();
		// Only two rate constants are expected, so the three branches must come out as two.
		assertTrue(model.contains("const double rate_aChn1 = 500.0;\nconst double rate_aChn2 = 1500.0;\n\n"));
		assertTrue(model.contains("const aChnStage2 = 3;"));
		assertTrue(model.contains("aChn_i : [0..2] init 0;"));
		assertTrue(model.contains("0.5 * instant : (aChn_i' = 1)+\n"));
		assertTrue(model.contains("module aChannel2 = aChannel1 [aChn1_i=aChn2_i, aChn1=aChn2, finaChn1=finaChn2,"
				+ "aChnStage1=aChnStage2, rate_aChn1=rate_aChn2] endmodule"));
	}

	@Test
	public void appendsUnlessFifthArgumentStartsWithF() throws Exception {
		run();
		// Splitting on the module header gives one more piece than there are headers. The earlier
		// run() leaves one module, "true" appends a second, and "False" rewrites the file with
		// just one.
		assertEquals(2, run("true").split("module aChannel\n").length - 1);
		assertEquals(1, run("False").split("module aChannel\n").length - 1);
	}

	@Test
	public void expandsTemplateMarkerOncePerMergedBranch() throws Exception {
		File template = folder.newFile();
		Files.writeString(template.toPath(), "system\n<#aChn> x;\nend\n");
		File out = new File(folder.getRoot(), "out.sm");
		run("f", template.getPath(), out.getPath());
		// The marker line is expected to become one line per merged branch, naming finaChn1 and
		// finaChn2.
		assertEquals("system\n[finaChn1] x;\n[finaChn2] x;\n\n\nend\n\n", Files.readString(out.toPath()));
	}
}

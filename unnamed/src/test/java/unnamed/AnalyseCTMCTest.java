package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

// Runs on the example's model: 0 reaches 5 through 1 and 3, or through 2 and 4; 2 may also end in 6.
public class AnalyseCTMCTest {

	private analyseCTMC analysis;

	@Before
	public void setUp() {
		new File("temp").mkdirs();
		Config config = new Config();
		config.termStates.put("done", 5);
		analysis = new analyseCTMC(0, 6, config);
		analysis.modelFile = "example/model.sm";
	}

	@Test
	public void classifiesStatesAndCombinesDelays() {
		analysis.property = "P=? [true U<=T s=5]";
		analysis.breakProperty();
		analysis.testVisited();
		analysis.getTrans();
		String kinds = "";
		for (int i = 0; i <= 6; i++) {
			State s = analysis.htStates.get(i);
			kinds += s.ID + (s.ignore ? "i" : "") + (s.alwaysVisited ? "a" : "") + (s.preDelay ? "p" : "") + (s.terminal ? "t" : "") + " ";
		}
		assertEquals("0ap 1 2 3 4ap 5it 6i ", kinds);
		assertSame(analysis.htStates.get(1), analysis.htStates.get(3).Combine);
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		analysis.DisplayStates();
		System.setOut(stdout);
		assertTrue(out.toString().contains("State : 3\n  ignore :false\n  always :false\n  preDelay :false\n  Combine delay with : 1\n"));
	}

	// With no state ignored, the pre-delay check still runs: 5 cannot reach 4, so 4 keeps it.
	@Test
	public void checksPreDelayWithNoStateIgnored() {
		analysis.property = "P=? [true U<=T s=5]";
		analysis.breakProperty();
		analysis.testVisited(4);
		analysis.getTrans();
		assertTrue(analysis.htStates.get(4).alwaysVisited && analysis.htStates.get(4).preDelay);
	}

	@Test
	public void breakPropertySplitsAroundUntil() throws Exception {
		analysis.property = "P=? [!s=2 U<=T s=5]";
		analysis.breakProperty();
		analysis.testVisited(1);
		assertEquals("P=?  [(!s=1 & !s=2) U s=5]\n", Files.readString(Paths.get("temp/_temp.props")));
	}

	// Only 1->3 is both its source's only edge out and its target's only edge in, with no
	// pre-delay at either end: 0->1 leaves a state with two edges out, 3->4 enters one with two in,
	// and 5 keeps its pre-delay.
	@Test
	public void combinesOnlyAnOnlyEdgeWithoutPreDelays() {
		for (State s : analysis.htStates.values())
			s.preDelay = s.ID == 5;
		analysis.getTrans();
		for (State s : analysis.htStates.values())
			if (s.ID == 3)
				assertSame(analysis.htStates.get(1), s.Combine);
			else
				assertNull(s.Combine);
	}
}

// Example: which states of a CTMC matter for a property, through analyseCTMC.
// Arguments: modelFile property minState maxState [name=terminalState ...]
// Needs a folder temp/ in the working folder.
import unnamed.Config;
import unnamed.analyseCTMC;

public class AnalyseExample {

	public static void main(String[] args) {
		Config config = new Config();
		for (int i = 4; i < args.length; i++) {
			String[] term = args[i].split("=");
			config.termStates.put(term[0], Integer.parseInt(term[1]));
		}
		analyseCTMC analysis = new analyseCTMC(Integer.parseInt(args[2]), Integer.parseInt(args[3]), config);
		analysis.modelFile = args[0];
		analysis.property = args[1];
		analysis.breakProperty();
		analysis.testVisited();
		analysis.getTrans();
		analysis.DisplayStates();
	}
}

/*
 * Converts a Hyperstar fit, read as a fixed sequence of lines, into PRISM model text that is
 * appended to or overwrites an output file. main reads the branch count, phase counts, rates and
 * probabilities into parallel arrays. It merges branches that branch.compare reports equal. It
 * then writes rate and stage constants, a selector module that picks a branch by probability, and
 * one stage-counting module per branch, with every module after the first written as a renaming of
 * it. When template paths are given, updateTemplate expands tagged template lines into one line
 * per merged branch.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/*
 * HyperstarToPrism is an application to convert a file describing a Hyperstar model into an equivalent Prism model.
 * The resulting model is in the following format:
  
 * const double rate_aChn1 = <rate 1>;
 * const double rate_aChn2 = <rate 2>;
 * ...
 * const aChnStage1 = ...
 * const aChnStage2 = ...
 * 
 * module aChannel
 *		aChn_i : [0..<branches>] init 0;
 *		[aChnStart] aChn_i = 0 ->
 *			<probability_1> * instant : (aChn_i' = 1)+
 *			<probability_2> * instant : (aChn_i' = 2)+
 *			...
 *		[aChn1] aChn_i = 1 -> (aChn_i'=1);
 *		[finaChn1] aChn_i = 1 -> (aChn_i'=0);
 *		...
 * endmodule
 *			
 * module aChannel1
 *		aChn1_i : [1..aChnStage1+1] init 1;
 *		[aChn1] aChn1_i< aChnStage1 -> rate_aChn1 : (aChn1_i' = aChn1_i + 1);
 *		[finaChn1] aChn1_i = aChnStage1 -> rate_aChn1 : (aChn1_i' = 1);
 * endmodule
 * 
 * module aChannel2 = aChannel1 [aChn1_i=aChn2_i, aChn1=aChn2, ...] endmodule
 *		
 */

public class HyperStarToPrism {

	public static void main(String[] args) {
		BufferedReader fileReader = null;
		BufferedWriter fileWriter = null;

		boolean append = true;

		String sTemplate = "";
		String sTemplateOut = "";

		// Only the first four arguments are required; the append flag and the two template paths
		// are optional and positional.
		if (args.length < 4) {
			System.out.println("Error - HyperStarToPrism inFile outFile moduleName moduleShortName append=true templateIn templateOut");
			System.exit(1);
		}
		String sLine = "";
		String modName = args[2];
		String modShortName = args[3];

		System.out.println("HyperStart 2 Prism - Version 2.1");

		if (args.length > 4) {
			// A fifth argument starting with f or F turns off appending, so the output file is
			// overwritten; any other value keeps appending.
			if ((args[4].toLowerCase().charAt(0))=='f')
				append = false;
			// The template is used only when both its input and output paths are given, so a sixth
			// argument alone is ignored.
			if (args.length > 6) {
				sTemplate = readTemplate(args[5]);
				sTemplateOut = args[6];
			}
		}

		Integer iBranches = 0;
		Integer[] iPhases = null;
		Double[] dLambda = null;
		Double[] dProb = null;
		try {
			fileReader = new BufferedReader(new FileReader(args[0]));
			// The first two lines of the input are discarded and the third holds the branch count;
			// each later block of values is likewise preceded by two skipped lines.
			sLine = fileReader.readLine();
			sLine = fileReader.readLine();
			sLine = fileReader.readLine();

			iBranches = Integer.parseInt(sLine);
			System.out.println("branches: " + iBranches);

			iPhases = new Integer[iBranches];
			dLambda = new Double[iBranches];
			dProb = new Double[iBranches];

			sLine = fileReader.readLine();
			sLine = fileReader.readLine();

			// The three arrays stay parallel: index i in phases, rates and probabilities describes
			// the same branch.
			for (int i = 0; i < iBranches; i++) {
				sLine = fileReader.readLine();
				iPhases[i] = Integer.parseInt(sLine);
				System.out.println("phase [" + i + "]: " + iPhases[i]);
			}

			sLine = fileReader.readLine();
			sLine = fileReader.readLine();

			for (int i = 0; i < iBranches; i++) {
				sLine = fileReader.readLine();
				dLambda[i] = Double.parseDouble(sLine);
				System.out.println("lambda [" + i + "]: " + dLambda[i]);
			}

			sLine = fileReader.readLine();
			sLine = fileReader.readLine();

			for (int i = 0; i < iBranches; i++) {
				sLine = fileReader.readLine();
				dProb[i] = Double.parseDouble(sLine);
				System.out.println("prob [" + i + "]: " + dProb[i]);
			}
			fileReader.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}

		ArrayList<branch> branches = new ArrayList<branch>();
	
		//We try to prune out any identical branches to keep the number of stages to a minimum
		for (int i = 0; i < iBranches; i++) { 
			branch b = new branch();
			b.phases = iPhases[i];
			b.prob = dProb[i];
			b.lambda = dLambda[i];
			Boolean exists = false;
			// A branch whose phase count and rounded rate match an existing entry adds its
			// probability to that entry and is dropped, keeping the first entry's rate; for
			// example (3 phases, 0.5, p 0.4) followed by (3 phases, 0.50001, p 0.6) leaves one
			// branch with p 1.0.
			for (int j=0;j<branches.size();j++) {
				if (branches.get(j).compare(b)) {
					exists = true;
					System.out.println("Pruning branch");
					System.out.println("Prob Before: "+branches.get(j).prob);
					branch lbranch = branches.get(j);
					lbranch.prob = lbranch.prob+b.prob;
					System.out.println("Prob After: "+branches.get(j).prob);
				}
				
			}
			if (!exists)
				branches.add(b);
		}

		System.out.println("Creating model from :");
		for (int j=0;j<branches.size();j++) {
			System.out.print("Branch "+j+":");
			int ph = branches.get(j).phases;
			double lm = branches.get(j).lambda;
			double prob = branches.get(j).prob;
			System.out.println(" Ph: "+ph+", Lm: "+lm+", Pr: "+prob);
		}
			
		
		// The template is expanded with the merged branch count, so its generated lines match the
		// fin labels written below.
		if (args.length > 6)
			updateTemplate(sTemplate,modShortName,branches.size(),sTemplateOut);
		
		
		try {
		fileWriter = new BufferedWriter(new FileWriter(args[1], append));
	
		// Each rate constant is the branch's lambda times 1000, so a lambda of 0.002 is written as
		// 2.0; the stage constants carry the phase counts unchanged.
		fileWriter.write("\n// Hyperstar to PRISM - "+modName+" module.\n\n\n");
		
		//rates
		for (int i=0;i<branches.size();i++)
			fileWriter.write("const double rate_"+modShortName+(i+1)+" = "+branches.get(i).lambda*1000.0+";\n");
		fileWriter.write("\n");
		
		//stage numbers
		for (int i=0;i<branches.size();i++)
			fileWriter.write("const "+modShortName+"Stage"+(i+1)+" = "+branches.get(i).phases+";\n");
		fileWriter.write("\n");

		fileWriter.write("module "+modName+"\n");
		String indent = "   ";
		String stateName =modShortName+"_i";
		// The selector state is 0 while idle and i+1 while branch i runs, so its range ends at the
		// number of merged branches.
		fileWriter.write(indent+stateName+" : [0.."+branches.size()+"] init 0;\n");
		fileWriter.write(indent+"["+modShortName+"Start] "+stateName+" = 0 ->\n");
		
		// All choices but the last end with + and the last ends with ;, so with three branches the
		// start command lists targets 1, 2 and 3 as one probabilistic choice.
		for (int i=0;i<branches.size()-1;i++)
			fileWriter.write(indent+indent+branches.get(i).prob+" * instant : ("+stateName+"' = "+(i+1)+")+\n");
		fileWriter.write(indent+indent+branches.get(branches.size()-1).prob+" * instant : ("+stateName+"' = "+(branches.size())+");\n\n");
		
		// While in state i, the selector only synchronises on that branch's step action and
		// returns to 0 on its fin action, which the stage module fires from its last stage.
		for (int i=0;i<branches.size();i++)
			fileWriter.write(indent+"["+modShortName+(i+1)+"] "+stateName+" = "+(i+1)+" -> ("+stateName+"'="+(i+1)+");\n");
		for (int i=0;i<branches.size();i++)
			fileWriter.write(indent+"[fin"+modShortName+(i+1)+"] "+stateName+" = "+(i+1)+" -> ("+stateName+"'=0);\n");
		fileWriter.write("endmodule\n\n");
		
		fileWriter.write("module "+modName+"1\n");
		// The stage counter starts at 1, steps up at rate_1 until it equals Stage1, then fires the
		// fin action and resets to 1.
		stateName = modShortName+"1_i";		fileWriter.write(indent+stateName+" : [1.."+modShortName+"Stage1+1] init 1;\n");
		fileWriter.write(indent+"["+modShortName+"1] "+stateName+"< "+modShortName+"Stage1 -> rate_"+modShortName+"1 : ("+stateName+"' = "+stateName+" + 1);\n");
		fileWriter.write(indent+"[fin"+modShortName+"1] "+stateName+" = "+modShortName+"Stage1 -> rate_"+modShortName+"1 : ("+stateName+"' = 1);\n");
		fileWriter.write("endmodule\n\n");
		
		
		// oldStateName keeps module 1's state variable as the rename source for every copy; for i
		// = 2 with short name aChn, the copy maps aChn1_i to aChn2_i, aChn1 to aChn2, finaChn1 to
		// finaChn2, aChnStage1 to aChnStage2 and rate_aChn1 to rate_aChn2.
		String oldStateName = stateName;
		for (int i=2;i<=branches.size();i++) {
			stateName = modShortName+(i)+"_i";
			fileWriter.write("module "+modName+i+" = "+modName+"1 ["+oldStateName+"="+stateName+", "+modShortName+"1="+modShortName+(i)+
					", fin"+modShortName+"1=fin"+modShortName+(i)+","+modShortName+"Stage1="+modShortName+"Stage"+(i)+
					", rate_"+modShortName+"1=rate_"+modShortName+(i)+"] endmodule\n");

		}
	
		fileWriter.close();
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
}
	/**
	 * Returns the file's lines, each ending in a newline; if reading fails, the trace is printed
	 * and whatever was read so far, possibly an empty string, is returned.
	 */
	static String readTemplate(String sFileName) {
		BufferedReader fileReader = null;
		String sReturn = "";
		try {
			fileReader = new BufferedReader(new FileReader(sFileName));
			String line = "";
			while((line = fileReader.readLine())!= null) {
				sReturn=sReturn+line+"\n";
			}
			fileReader.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sReturn;
	}
	
	/**
	 * Repeatedly finds the next <#short> tag and replaces the text from the tag to the end of its
	 * line with one copy per branch, each prefixed by [finShortN]; because the copies no longer
	 * hold the tag, the search moves on and the loop stops once none remain.
	 */
	static void updateTemplate(String sTemplate,String sModShortName,int Branches,String outFile) {
		BufferedWriter fileWriter = null;
		int start = 0;
		while (start >= 0) {
			start=sTemplate.indexOf("<#"+sModShortName+">");
			if (start >= 0) {
				int end = sTemplate.indexOf('\n',start);
				String sLine = sTemplate.substring(start, end);
				String pre = sTemplate.substring(0,start);
				String post = sTemplate.substring(end);
				// With short name aChn and two branches, the line <#aChn> x -> y; becomes
				// [finaChn1] x -> y; and [finaChn2] x -> y; on separate lines.
				for (int i=1;i<=Branches;i++) {
					int from = sLine.indexOf('>');
					String newLine = "[fin"+sModShortName+i+"]"+sLine.substring(from+1)+"\n";
					pre = pre+newLine;
				}
				sTemplate = pre+"\n"+post;
			}
		}
		try {
			// The template output is always overwritten, whatever the append flag says for the
			// model file.
			fileWriter = new BufferedWriter(new FileWriter(outFile,false));
			fileWriter.write(sTemplate+"\n");
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

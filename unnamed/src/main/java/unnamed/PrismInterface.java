package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import parser.ast.ModulesFile;
import parser.ast.PropertiesFile;
import prism.Prism;
import prism.PrismDevNullLog;

/*
 * The bridge to PRISM: one PRISM engine, kept for every caller, and the model and properties
 * file that it was last given.
 */
public class PrismInterface {
	
	private static PrismInterface instance;
	
	private Prism prism;
	private String propsFile;
	private ModulesFile modulesFile;
	private PropertiesFile propertiesFile;
	
		private PrismInterface()
		{
			try {
				prism = new Prism(new PrismDevNullLog());
				prism.initialise();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The one instance, pointed at the properties file props.
		 */
		public static PrismInterface getInstance(String props)
		{
			if (instance == null)
				instance = new PrismInterface();
			instance.propsFile = props;
			return instance;
		}
		
		/**
		 * Parse and load the model, then parse the properties.
		 */
		public void loadModel(String model)
		{
			try {
				modulesFile = prism.parseModelFile(new File(model));
				prism.loadPRISMModel(modulesFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			reloadProps();
		}
		
		public void reloadProps()
		{
			try {
				propertiesFile = prism.parsePropertiesFile(modulesFile, new File(propsFile));
			} catch (Exception e) {
				propertiesFile = null;	// no results, rather than the last file's
				e.printStackTrace();
			}
		}
		
		/**
		 * The value of each property of the file, in order.
		 */
		public List<Double> runPrism()
		{
			List<Double> results = new ArrayList<Double>();
			try {
				for (int i = 0; i < propertiesFile.getNumProperties(); i++)
					results.add((Double) prism.modelCheck(propertiesFile, propertiesFile.getPropertyObject(i)).getResult());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return results;
		}
		
		/**
		 * Export the states and transitions to temp/<fName>.sta and temp/<fName>.tra.
		 */
		public void getTrans(String fName)
		{
			try {
				prism.exportStatesToFile(Prism.EXPORT_PLAIN, new File("temp/" + fName + ".sta"));
				prism.exportTransToFile(true, Prism.EXPORT_PLAIN, new File("temp/" + fName + ".tra"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
}

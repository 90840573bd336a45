package unnamed;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class analyseCTMC {
	
	public String modelFile;
	private int stateMin;
	private int stateMax;
		
	public String property;
	private String prop_pre;
	private String prop_x;
	private String prop_y;
	
	public Config config;
	
	public Hashtable<Integer, State> htStates = new Hashtable<Integer, State>();
	
	
		/**
		 * Every key in config.termStates must map to an ID within [_min, _max], or htStates.get
		 * returns null and marking it terminal throws.
		 */
		public analyseCTMC(int _min, int _max, Config c)
		{
			config = c;
			
			stateMin = _min;
			stateMax = _max;
			
			/* Set up all of the states and add to Hashtable
			 */
			for(int i=_min;i<=_max;i++){
				State s = new State();
				s.ID = i;
				htStates.put(i,s);
			}		

			/* If there is any defined states get them and 
			 * mark as terminal 
			 */
			for(String key : config.termStates.keySet())
			{
				State s = htStates.get(config.termStates.get(key));
				s.terminal = true;
			}
			
		}
		
		/*
		 * Break up the passed property of the form
		 * pre [x U ... T y] into the class properties
		 * prop_pre, prop_x and prop_y.
		 */
		public void breakProperty()
		{
			// Example: "P=? [a U T b]" gives prop_pre "P=? ", prop_x "a" and prop_y "b". property
			// must be set first, must contain "[", " U" after it and "]", and the first "T "
			// anywhere in it must be the one before y.
			int pos = property.indexOf("[");
			prop_pre = property.substring(0, pos);
			
			int pos2 = property.indexOf(" U",pos);
			prop_x	 = property.substring(pos+1,pos2);
			
			pos		 = property.indexOf("T ");
			pos2	 = property.indexOf("]");
			prop_y	 = property.substring(pos+2,pos2);		
		}
		
		
		public void testVisited()
		{
			//Iterate all states
			for(int i=stateMin;i<=stateMax;i++)
				testVisited(i);		
		}
		
		/**
		 * Needs breakProperty and modelFile to be set first. PRISM is run twice: once on the plain
		 * property, then with paths through this state forbidden.
		 */
		public void testVisited(Integer state)
		{
			String newProp = prop_pre+" ["+prop_x+" U "+prop_y+"]"; 
			WriteProps(newProp);
			PrismInterface api = getAPI(modelFile,"temp/_temp.props");
			List<Double> resultList = api.runPrism();
			Double p_Norm = resultList.get(0);
			
			newProp = prop_pre+" [(!s="+state+" & "+prop_x+")"+" U "+prop_y+"]"; 
			WriteProps(newProp);
			
			// The same api object is reused, so the rewritten props file has to be reloaded before
			// the second run.
			api.reloadProps();  
			resultList = api.runPrism();
			Double p_New = resultList.get(0);
			
			// Relative drop in probability when the state is excluded
			Double result = (p_Norm - p_New)/p_Norm;			
			// Only exact 0.0 and 1.0 are special; any value in between leaves the state neither
			// ignored nor always visited.
			if(result == 0.0)  { 
				//no change without the state: ignore state
				State sCurrent = htStates.get(state);
				sCurrent.init(); //Set to default properties
				sCurrent.ignore = true;
				sCurrent.preDelay = false;
			} else if(result == 1.0) {
				//no path without the state: always visited
				State sCurrent = htStates.get(state);
				// preDelay is not set in this branch; preDelay() later clears it only for
				// always-visited sources.
				sCurrent.init();
				sCurrent.alwaysVisited = true;
				sCurrent.ignore = false;
			} else {
				//any other result 
				State sCurrent = htStates.get(state);
				sCurrent.init();
				sCurrent.ignore = false;
				sCurrent.preDelay = false;
			}
		}
		
	
			
		private PrismInterface getAPI(String model, String props)
		{	
			PrismInterface api = PrismInterface.getInstance(props);
			api.loadModel(model);
			return api;
		}
		
		/**
		 * Every PRISM call reads this one file, so each write replaces the previous property. If
		 * the file cannot be created, the analysis stops rather than read an old property.
		 */
		private void WriteProps(String p)
		{
			try{ //perform writing to temp file
				PrintWriter out = new PrintWriter("temp/_temp.props");
				out.println(p);		
				out.close();				
			}catch(FileNotFoundException e){
				throw new RuntimeException(e);
			}			
		}
		
		public void DisplayStates(){
			for(int i=stateMin;i<=stateMax;i++){
				System.out.println("------- Display States -------------");
				State s = htStates.get(i);
				System.out.println("State : " + s.ID);
				System.out.println("  ignore :" + s.ignore);
				System.out.println("  always :" + s.alwaysVisited);
				System.out.println("  preDelay :" + s.preDelay);
				if(s.terminal) System.out.println("  Is a terminal state");
				if(s.Combine != null) System.out.println("  Combine delay with : " + s.Combine.ID);
				System.out.println("-----------------------------------");
			}		
		}
		
		public void getTrans()
		{
			String fName = "_tmp";
			PrismInterface api = getAPI(modelFile,"temp/_temp.props");
			
			//Write ".sta" and ".tra" files 
			api.getTrans(fName);
			
			/*
			 * Get state mapping
			 * Map of actual names and those used by prism
			 * in the .tra file.
			 */
			HashMap<Integer,Integer> stateMap = new HashMap<Integer,Integer>();
			ArrayList<int[]> transMap = new ArrayList<int[]>(); //exclude prob output
			
			try {
				FileReader fr = new FileReader("temp/" + fName + ".sta");
				BufferedReader br = new BufferedReader(fr);
	
				// The first line of the .sta file is a header and is skipped.
				String sLine = br.readLine();
				while ((sLine = br.readLine()) != null)
				{
					String[] parts = sLine.split(":");
					Integer from = Integer.parseInt(parts[0]);
					// Strips the first and last characters, so "3:(7)" maps PRISM index 3 to state
					// 7. The value must parse as a single integer.
					String becomes = parts[1].substring(1,parts[1].length()-1);
								
					Integer to = Integer.parseInt(becomes);
					stateMap.put(from,to);
				}
				br.close();
			
			} catch (IOException e) {
				e.printStackTrace();
			}

			/*
			 * Read the transitions, keeping those
			 * between states that are not ignored
			 */		
			try {
				FileReader fr = new FileReader("temp/" + fName + ".tra");
				BufferedReader br = new BufferedReader(fr);
				
				int i=0;
				// The .tra header line is skipped. The remaining lines are split on single spaces
				// into from, to and further fields.
				String sLine = br.readLine();
				while ((sLine = br.readLine()) != null)
				{			
					String[] parts = sLine.split(" ");
					Integer from = stateMap.get(Integer.parseInt(parts[0]));
					Integer to = stateMap.get(Integer.parseInt(parts[1]));
					
					State sFrom = htStates.get(from);
					State sTo = htStates.get(to);

					
					/*Only add if both states are not ignored, or the target is terminal*/
					if((sFrom.ignore == false && sTo.ignore == false) || sTo.terminal == true)
					{
						int[] mapping = new int[2];
						mapping[0] = from;
						mapping[1] = to;
						// i always equals the list size here, so this appends.
						transMap.add(i,mapping);
						i++;
					}			
				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Must run before combineDelays, which reads the preDelay flags set here.
			preDelay(transMap);
			combineDelays(transMap);
		}

		private void combineDelays(ArrayList<int[]> transMap)
		{
			/*
			 * Fill in dictionary of number of incoming
			 * and out-going delays
			 */
			HashMap<Integer,Integer> sinks = new HashMap<Integer,Integer>();
			HashMap<Integer,Integer> sources = new HashMap<Integer,Integer>();				
			for(int i=0;i<transMap.size();i++)
			{
				int[] r = transMap.get(i);
				if(!sources.containsKey(r[0]))
					sources.put(r[0],1);//first occurence
				else
					sources.put(r[0],sources.get(r[0])+1);//increase occurence
				
				if(!sinks.containsKey(r[1]))
					sinks.put(r[1],1);//first occurence
				else
					sinks.put(r[1],sinks.get(r[1])+1);//increase occurence
			}	

			for(int i=0;i<transMap.size();i++)
			{
				int[] r = transMap.get(i);
				
				Integer scFrom = sources.get(r[0]);
				Integer scTo = sinks.get(r[1]);

				// If a from and to state cannot be determined
				// or if either of the counts is different to 1
				// will not perform combination
				if(scFrom == null || scTo == null) continue;
				// Combine only when this edge is the source's only kept outgoing edge and the
				// target's only kept incoming edge. With 1→2, 2→3 and 2→4, only 1→2 qualifies.
				if(scFrom != 1 || scTo != 1) continue;			
				
				// If either state may have a previous delay
				// will not perform combination
				if(htStates.get(r[0]).preDelay == true 
					|| htStates.get(r[1]).preDelay == true) continue;				
				
				// Will combine delay if it reaches this point
				// The delay for the target state will be stored
				// for later writing to file.
				htStates.get(r[1]).Combine = htStates.get(r[0]);			
			}			
		}
		
		private void preDelay(ArrayList<int[]> transMap)
		{
		    /*
		     * Exclude all ignored states, then check each always
		     * visited source state with a filter property; if it
		     * can be reached, it has no previous delay.
		     */
			String ExStates = "";
			// Example: with states 3 and 5 ignored, ExStates becomes "!s=3 & !s=5".
			for(int i=stateMin;i<=stateMax;i++){
				State s = htStates.get(i);
				if(s.ignore)
					if(ExStates == "")
						ExStates = "!s=" + i;
					else
						ExStates += " & !s=" + i;
			}
			if(ExStates == "") ExStates = "true";	// no state ignored: exclude none
			
			for(int i = 0; i<transMap.size();i++)
			{
				int[] r = transMap.get(i);
				State sFrom = htStates.get(r[0]);
				if(sFrom.alwaysVisited == true)
				{
					/*
					 * If state is not an always visited
					 * this test does not need to be performed
					 * 	
					 *  if p > 0 using a filter then
					 * 	it is known that there is no
					 * 	previous delay.
					 */
					String newProp = 
						"filter(min, P=?[" +
							ExStates +
							" U " +
							"s=" + r[0]  +
							"], " +
						"s=" +r[1] + ")";
					WriteProps(newProp);
					PrismInterface api = getAPI(modelFile,"temp/_temp.props");
					List<Double> resultList = api.runPrism();
					if(resultList.get(0) > 0.0)
						sFrom.preDelay = false;					
				} 
			}		
		}
}

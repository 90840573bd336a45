package unnamed;

import java.util.HashMap;

public class Config {
	
	// The terminal states: a name for each, mapped to its state number.
	public HashMap<String, Integer> termStates = new HashMap<String, Integer>();
}

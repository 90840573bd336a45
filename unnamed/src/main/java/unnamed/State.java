package unnamed;

public class State {
	
	public int ID;
	public boolean terminal;
	public boolean ignore;
	public boolean alwaysVisited;
	public boolean preDelay = true;
	// The state whose delay this state's delay is combined with, if any.
	public State Combine;
	
		/*
		 * Set the defaults; ID and terminal stay as they are.
		 */
		public void init()
		{
			ignore = false;
			alwaysVisited = false;
			preDelay = true;
			Combine = null;
		}
}

package com.miroro.platform.logmonimpl.context;

/**
 * The class indicating whether debug/fine parts of the logging is enabled within a specific class/package
 * 
 */
public final class DebugContext {
	
	/**
	 * With start at the maximum and expiration at 0, every check is false until setLevelEnabled
	 * runs.
	 */
	private int[] start = new int[]{Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MAX_VALUE};
	private int[] expiration = new int[]{0,0,0};
	
	/**
	 * Check, whether the debug level is interesting to code
	 * @return true - there is interest
	 */
	public boolean isDebugEnabled() {
		return check(0);
	}
	
	/**
	 * Check, whether the fine/debug level is interesting to code
	 * @return true - there is interest
	 */	
	public boolean isFinerEnabled() {
		return check(1);
	}
	
	/**
	 * Check, whether the finest level is interesting to code
	 * @return true - there is interest
	 */	
	public boolean isFinestEnabled() {
		return check(2);
	}
	
	private boolean check(int lvl) {
		long now = GlobalLogMonContext.INSTANCE.getLogMonCurrentTimeMillis();
		//
		// Shift the time by 10 bits... This changes the time granularity to
		// about 1 sec
		//
		int roundedTs = (int)(now>>10);
		// Start is inclusive, expiration exclusive.
		return roundedTs >= start[lvl]  && roundedTs < expiration[lvl]; 
	}
	
	/**
	 * Sets the debugged levels active.
	 * @param level The levels to set = below or equal levels are set, others are cleared
	 * @param from The start 
	 * @param till The debugging expiration
	 */
	public void setLevelEnabled(int level, long from, long till) {
		//
		// Times are kept with the same 10 bit shifted granularity as in check()
		//
		int roundedTill = (int)(till>>10);
		int roundedFrom = (int)(from>>10);
		// Levels 1..3 map to indexes 0..2. Level 0 or below clears everything, and above 3 enables
		// all three. For example, level 2 enables debug and finer and clears finest.
		int index = level-1;
		if(index>2) index = 2;
		if(index<-1) index = -1;
		for(int lvl = 2; lvl > index; --lvl) {
			//
			// All unused settings should be in past/future.
			//
			expiration[lvl] = 0;
			start[lvl] = Integer.MAX_VALUE;
		}
		for(int lvl = 0; lvl <= index; ++lvl) {
			expiration[lvl] = roundedTill;
			start[lvl] = roundedFrom;
		}
	}
}

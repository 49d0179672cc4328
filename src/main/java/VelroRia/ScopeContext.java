package VelroRia;

// ScopeContext
// Holds the global and local configuration sets together with related state.

class ScopeContext
{
	public boolean autoCommit;
	public boolean verbose;

	public ConfigSet globalConfig;
	public ConfigSet localConfig;

	public ValueCache cache;
	public EventLogger logger;
	public StateStore store;
	
	public static byte[] keyBytes = null;

	public ConfigSet configFor(
		String scope)
	{
		// "GLOBAL" in any letter case picks globalConfig; null or any other scope picks
		// localConfig.
		return((scope != null && scope.equalsIgnoreCase("GLOBAL") ? this.globalConfig : this.localConfig));
	}
	
} // eoc ScopeContext

/*
 * Tells Sandbox whether a bracket-free dotted path names a collection or a nested context, and
 * lets callers invalidate cached answers.
 */
package pl.dormezo.mpp.mp.sandbox;

public interface SandboxInspector {
	
	public boolean isCollection(String path);

	public boolean isSubpath(String path);
	
	public void invalidateIsCollectionCache();
    
    public void invalidateIsSubpathCache();
	
}

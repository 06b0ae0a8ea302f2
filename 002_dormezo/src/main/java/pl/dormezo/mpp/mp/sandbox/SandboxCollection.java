/*
 * Represents a counted collection under a Sandbox path and creates element sandboxes lazily as it
 * is iterated. Each element is a child Sandbox with path "path[i]", so it shares the parent's
 * property map and result.
 */
package pl.dormezo.mpp.mp.sandbox;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class SandboxCollection implements Iterable {

	private final Sandbox parent;
	private final String path;
	private final int size;
	
	public SandboxCollection(Sandbox parent, String path, int size) {
		this.parent = parent;
		this.path = path;
		this.size = size;
	}

	public int size() {
		return this.size;
	}
	
	public boolean isEmpty() {
		// A negative size counts as empty, and hasNext is then false from the start.
		return this.size <= 0;
	}
	
	public boolean isNotEmpty() {
		return !isEmpty();
	}

	public Iterator iterator() {
		return new Iterator() {
			private int i = 0;

			public boolean hasNext() {
				return i < size;
			}

			public Object next() {
				if (hasNext()) {
					// The index is read and then incremented, so the first element is "[0]".
					return new Sandbox(parent, path + "[" + i++ + "]");
				}
				throw new NoSuchElementException();
			}

			// Does nothing, so the collection stays unchanged.
			public void remove() {
			}

		};
	}

}

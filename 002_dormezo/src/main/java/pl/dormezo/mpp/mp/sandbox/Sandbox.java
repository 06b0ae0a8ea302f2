/*
 * Resolves property names against a flat map of dotted paths and records each lookup in an
 * EvaluationResult as valid or missing. A Sandbox with a parent prefixes every name with its own
 * path and shares the parent's map and result, so nested contexts read and report into one store.
 * An optional SandboxInspector, taken from the nearest ancestor that has one, decides whether a
 * path is a collection or a subpath. Collections come back as a SandboxCollection sized from a
 * "$size" entry, subpaths as child Sandboxes, and anything else as the stored value. Values must
 * be registered with set before they can be looked up.
 */
package pl.dormezo.mpp.mp.sandbox;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.EngineUtil;

import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.hyperon.runtime.helper.TypeConverter;
import pl.dormezo.mpp.mp.sandbox.evaluation.EvaluationResult;

/**
 * Provides access to property values from Property Dictionary.
 * It records which properties were used and which were missing.
 * 
 * @see SandboxProperty
 * @see SandboxCollection
 */
public class Sandbox extends HyperonContext {
	
	private static final Logger log = LoggerFactory.getLogger(Sandbox.class);
	
	private static final TypeConverter TYPE = new TypeConverter();
	
	/**
	 * Replaced by the parent's map in the child constructor, so set on any child writes into the
	 * root's map.
	 */
	private Map<String, SandboxProperty> propertyMap = new HashMap<String, SandboxProperty>();
	private EvaluationResult result = new EvaluationResult();
	
	private Sandbox parent;
	private String path;
	private SandboxInspector inspector;

	public Sandbox() {
		super(new Object[0]);
	}
	
	public Sandbox(SandboxInspector inspector) {
		super(new Object[0]);
		this.inspector = inspector;
	}

	public Sandbox(Sandbox parent, String path) {
		super(new Object[0]);
		
		this.parent = parent;
		this.path = path;

		if (parent != null) {
			this.propertyMap = parent.propertyMap;
			// Sharing the result makes lookups made through child sandboxes count in the root's
			// EvaluationResult.
			this.result = parent.result;
		}
	}

	public Sandbox set(String propertyName, String type, Object value) {
		propertyMap.put(propertyName, new SandboxProperty(propertyName, type, value));
		return this;
	}

	/**
	 * Only this instance gets the new result; children built earlier keep a reference to the
	 * previous one.
	 */
	public void reset() {
		result = new EvaluationResult();
        clear();
	}
    
    public void clear() {
        setLevelValues((Object[])null);
    }

	public EvaluationResult getResult() {
		return result;
	}

	/**
	 * The checks run in a fixed order: collection, then subpath, then map lookup. A path the
	 * inspector reports as a collection or subpath is never read from the map and is never marked
	 * valid or missing itself. Example: in a child with path "a[0]", get("b") looks up "a[0].b"
	 * and asks the inspector about "a.b".
	 */
	public Object get(String propertyName) {
		String path = toPath(propertyName);
		
		if (isCollection(path)) {
			return getCollection(propertyName);
		}
		
		if (isSubpath(path)) {
            log.debug("detected subpath: {}", path);
			return new Sandbox(this, path);
		}
		
		SandboxProperty property = propertyMap.get(path);

		if (property != null) {
			result.markValid(property);
			return checkSpecialValues(property, path);
		} 
        
        result.markMissing(path);
        return null;
    }

    protected Object getNull() {
        return SKIP_PARENT;
    }
    
    private Object checkSpecialValues(SandboxProperty property, String path) {
		Object propertyValue = property.getValue();
		
		// A stored value equal to the marker "@@ctx" turns this property into a nested context
		// rather than a plain value.
		if ("@@ctx".equals(propertyValue)) {
			return new Sandbox(this, path);
		}
		
		return propertyValue;
	}
	
	/**
	 * Example: at the root, get("items") reads "items.$size"; a value of 3 gives a collection over
	 * "items[0]" to "items[2]". If there is no size entry, the size path is marked missing and
	 * null is returned.
	 */
	private Object getCollection(String propertyName) {
		String path = toPath(propertyName + ".$size");
		SandboxProperty sizeProperty = propertyMap.get(path);
		
		if (sizeProperty == null) {
			result.markMissing(path);
			return null;
		}
		
		result.markValid(sizeProperty);
		int size = getSize(sizeProperty);
		
		return new SandboxCollection(this, toPath(propertyName), size);
	}
	
	private int getSize(SandboxProperty prop) {
		if (prop != null) {
			return TYPE.toIntegerHolder(prop.getValue()).intValue();
		}
		return 0;
	}

	
	/**
	 * With a null parent the path field is ignored, even if one was passed to the constructor.
	 */
	private String toPath(String property) {
		if (parent != null) {
			return path + "." + property;
		} else {
			return property;
		}
	}

	private boolean isCollection(String path) {
		boolean result = false;

		SandboxInspector inspector = getInspector();

		if (inspector != null) {
			result = inspector.isCollection(normalizePath(path));
		}

		return result;
	}

	private boolean isSubpath(String path) {
		boolean result = false;

		SandboxInspector inspector = getInspector();

		if (inspector != null) {
			result = inspector.isSubpath(normalizePath(path));
		}

		return result;
	}
    
    /**
     * Strips index brackets from each dot-separated token so the inspector sees type-level paths:
     * "orders[2].lines[0].qty" becomes "orders.lines.qty". Paths without '[' are returned
     * unchanged.
     */
    String normalizePath(String path) {
        if (path.contains("[")) {
            String[] tokens = EngineUtil.split(path, '.');
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i];
                int bracketIx = token.indexOf('[');
                if (bracketIx > -1) {
                    tokens[i] = token.substring(0, bracketIx);
                }
            }
            return StringUtils.join(tokens, '.');
        }
        return path;
    }
	
	/**
	 * Caches the ancestor's inspector in this instance on first use. When no ancestor has one, the
	 * result is null, both checks return false, and every name becomes a plain map lookup.
	 */
	private SandboxInspector getInspector() {
		if (inspector == null && parent != null) {
			inspector = parent.getInspector();
		}
		return inspector;
	}

}

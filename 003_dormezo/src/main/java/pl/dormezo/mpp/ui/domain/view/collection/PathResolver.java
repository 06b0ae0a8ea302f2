/*
 * Builds slash-separated tree paths in which an element is marked as "collection[code]/". An
 * instance starts from a parent node's full path, or "/" without a node, and derives the path of a
 * collection or element under it. The static helpers resolve or normalise paths for nodes and
 * strings, mapping null or blank input to the root "/".
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.model.MpTreeDomain;
import pl.dormezo.mpp.ui.tree.TreeNode;

public class PathResolver {
	private static final Logger LOGGER = LoggerFactory.getLogger(PathResolver.class);

	private final String collectionCode;
	private final StringBuilder parentPath;
	private final String elementCode;
	private final boolean codeChange;

	public PathResolver(TreeNode parentNode, String collectionCode, String elementCode, boolean codeChange) {
		super();
		this.collectionCode = collectionCode;
		this.elementCode = elementCode;
		this.codeChange = codeChange;
		this.parentPath = new StringBuilder((parentNode != null ? parentNode.getFullPath() : "/"));
	}

	/**
	 * Appends the collection only when the parent path does not already end with it: with parent
	 * "/A/" and collection "B" the result is "/A/B/", and with parent "/A/B/" it stays "/A/B/".
	 */
	public String getParentPath() {
		StringBuilder path = new StringBuilder(parentPath);
		if (!isParentCollection()) {
			path.append(collectionCode).append("/");
		}
		return path.toString();
	}

	public String getElementPath() {
		if (elementCode == null) {
			return parentPath.toString();
		}

		StringBuilder path = null;

		// With parent "/A/B/" and collection "B", the trailing slash is removed, so element x
		// gives "/A/B[x]/".
		if (isParentCollection()) {
			path = new StringBuilder(parentPath.toString().substring(0, parentPath.length() - 1));
		} else {
			path = initPath();
			path.append(collectionCode);
		}

		path.append("[").append(elementCode).append("]").append("/");
		return path.toString();
	}

	private StringBuilder initPath() {
		StringBuilder path;
		// When the code is being changed, or the parent already ends with this element's token,
		// the last segment is dropped first: "/A/B[x]/" becomes "/A/", which then yields
		// "/A/B[y]/".
		if (codeChange || isElementCollection()) {
			// drop the last path segment
			String tmpPath = parentPath.toString().substring(0, parentPath.length() - 1);
			path = new StringBuilder(tmpPath.substring(0, tmpPath.lastIndexOf("/") + 1));
		} else {
			path = new StringBuilder(parentPath);
		}
		return path;
	}

	private boolean isParentCollection() {
		return parentPath.toString().endsWith(collectionCode + "/");
	}

	private boolean isElementCollection() {
		return parentPath.toString().endsWith(MpTreeDomain.fullTokenResolver(collectionCode, elementCode) + "/");
	}

	public static String getElementPath(TreeNode node) {
		if (node == null) {
			return "/";
		}

		try {
			// Collection nodes resolve to their parent's path, or "/" if they have none; other
			// nodes resolve to their own path. A NullPointerException switches to parsing the path
			// string instead.
			return getPathByCollectionControll(node);
		} catch (NullPointerException e) {
			LOGGER.error("", e);
			return getPathByManualControll(node);
		}
	}

	private static String getPathByManualControll(TreeNode node) {
		String path = node.getFullPath();
		String fullElementSuffix = "]/";

		if ("/".equals(path) || path.endsWith(fullElementSuffix)) {
			return path;
		}

		// Drops the last segment: "/A[x]/B/" splits into ["", "A[x]", "B"] and gives "/A[x]/". A
		// single token such as "B" leaves an empty builder, which the guard below turns into "/".
		String[] pathToken = path.split("/");
		StringBuilder pathWithoutCollection = new StringBuilder();
		for (int i = 0; i < pathToken.length - 1; i++) {
			pathWithoutCollection.append(pathToken[i]).append("/");
		}

		if (!pathWithoutCollection.toString().endsWith("/")) {
			pathWithoutCollection.append("/");
		}
		return pathWithoutCollection.toString();
	}

	private static String getPathByCollectionControll(TreeNode node) {

		if (node.isCollection()) {
			TreeNode parent = node.getParentNode();
			if (parent == null) {
				return "/";
			}

			return parent.getFullPath();
		} else {
			return node.getFullPath();
		}
	}

	public static String getPath(TreeNode node) {
		if (node == null) {
			return "/";
		}

		return node.getFullPath();
	}

	public static String getPath(CharSequence path) {
		if (StringUtils.isBlank(path)) {
			return "/";
		}

		return path.toString();
	}

	/**
	 * A blank path and "/" both count as the root.
	 */
	public static boolean isRoot(String path) {
		if (StringUtils.isBlank(path)) {
			return true;
		}
		if ("/".equals(path)) {
			return true;
		}
		return false;
	}
}

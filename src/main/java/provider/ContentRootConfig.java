package provider;

import java.io.File;
import java.util.HashMap;

/**
 * The roots that a file provider shares, by the names its paths XML gives them, for building
 * content URIs as authority/name/relative-path.
 */
public class ContentRootConfig {
	public final String authority;
	/** Name to canonical root directory. */
	public final HashMap<String, File> roots = new HashMap<String, File>();

	public ContentRootConfig(String authority) {
		this.authority = authority;
	}

	/** Whether the file at canonicalPath lies in the root directory at rootPath. */
	public static boolean belongsToRoot(String canonicalPath, String rootPath) {
		String prefix = rootPath.endsWith("/") ? rootPath : rootPath + "/";
		return canonicalPath.equals(rootPath) || canonicalPath.startsWith(prefix);
	}
}

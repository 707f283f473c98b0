package provider;

import java.util.HashMap;

/**
 * The roots that a file provider shares, by the names its paths XML gives them, for building
 * content URIs as authority/name/relative-path.
 */
public class ContentRootConfig {
	public final String authority;
	/** Name (String) to canonical root directory (File); raw, as TwitterActivity reads its entries. */
	public final HashMap roots = new HashMap();

	public ContentRootConfig(String authority) {
		this.authority = authority;
	}

	/** Whether the file at canonicalPath lies in the root directory at rootPath. */
	public static boolean belongsToRoot(String canonicalPath, String rootPath) {
		String prefix = rootPath.endsWith("/") ? rootPath : rootPath + "/";
		return canonicalPath.equals(rootPath) || canonicalPath.startsWith(prefix);
	}
}

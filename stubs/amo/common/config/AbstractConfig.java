// Stand-in for the blender host's type: the host's config, read by key.
package amo.common.config;

public abstract class AbstractConfig {

	public abstract String getValue(String key);
}

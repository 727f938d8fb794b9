// Stand-in for the blender host's type: a part that the host configures.
package amo.editor.blender.model;

import amo.common.config.AbstractConfig;

public interface MergingConfigurable {

	AbstractConfig getConfig();

	void setConfig(AbstractConfig config);
}

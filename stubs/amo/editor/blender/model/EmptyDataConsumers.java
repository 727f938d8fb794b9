// Stand-in for the blender host's type: the default end of a chain, it answers what it is given.
package amo.editor.blender.model;

import java.io.File;

public class EmptyDataConsumers implements DataConsumers {

	@Override
	public boolean setConsumed(MergingData data, File outputFile, boolean isConsumed) {
		return isConsumed;
	}
}

// Stand-in for the blender host's type: takes one merged document.
package amo.editor.blender.model;

import java.io.File;

public interface DataConsumers {

	boolean setConsumed(MergingData data, File outputFile, boolean isConsumed);
}

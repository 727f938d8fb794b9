// Stand-in for the blender host's type: takes the whole merged list.
package amo.editor.blender.model;

import java.io.File;

public interface ListConsumers {

	boolean setConsumed(MergingList dataList, File outputFolder, boolean isConsumed);
}

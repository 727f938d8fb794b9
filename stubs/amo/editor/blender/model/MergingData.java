// Stand-in for the blender host's type: the merge variables of one document.
package amo.editor.blender.model;

public interface MergingData {

	Object extractVarData(String varName);
}

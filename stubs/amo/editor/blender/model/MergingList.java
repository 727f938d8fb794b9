// Stand-in for the blender host's type: the merged list.
package amo.editor.blender.model;

public interface MergingList {
}

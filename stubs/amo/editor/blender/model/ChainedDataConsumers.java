// Stand-in for the blender host's type: a consumer that hands on to the following one.
package amo.editor.blender.model;

public interface ChainedDataConsumers extends DataConsumers {

	DataConsumers getFollowingDataConsumer();

	void setFollowingDataConsumer(DataConsumers dataConsumers);
}

// Stand-in for the blender host: hands each merged document of a folder, then the whole list, to the Mandrill consumer.
package amo.editor.blender;

import amo.common.config.AbstractConfig;
import amo.editor.blender.model.MergingData;
import amo.editor.blender.model.MergingList;
import amo.plugin.vendors.mandrill.editor.blender.model.WsDataConsumer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

public class BlenderHost {

	public static void main(String[] args) throws IOException {
		final Properties config = load(new File(args[0]));
		WsDataConsumer consumer = new WsDataConsumer();
		consumer.setConfig(new AbstractConfig() {
			@Override
			public String getValue(String key) {
				return config.getProperty(key);
			}
		});
		File folder = new File(args[1]);
		File[] documents = folder.listFiles((dir, name) -> name.endsWith(".properties"));
		Arrays.sort(documents);
		for (File document : documents) {
			MergingData data = load(document)::getProperty;
			File outputFile = new File(folder, document.getName().replace(".properties", ".html"));
			System.out.println(outputFile.getName() + ": " + consumer.setConsumed(data, outputFile, true));
		}
		System.out.println("list: " + consumer.setConsumed(new MergingList() {}, folder, true));
	}

	static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		try (FileReader reader = new FileReader(file)) {
			properties.load(reader);
		}
		return properties;
	}
}

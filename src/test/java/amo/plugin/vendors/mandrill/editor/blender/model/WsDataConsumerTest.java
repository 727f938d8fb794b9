/*
 * Checks WsDataConsumer against a local HTTP server that writes each message it receives to an
 * outbox folder. Each test builds config and merge variables, runs sends through the consumer, and
 * checks the boolean result. It also checks the flag the consumer passed to its following
 * consumer, which `handedOn` records in call order. The outbox contents then show which sends
 * actually reached the server.
 */
package amo.plugin.vendors.mandrill.editor.blender.model;

import amo.common.config.AbstractConfig;
import amo.editor.blender.model.EmptyDataConsumers;
import amo.editor.blender.model.ListConsumers;
import amo.editor.blender.model.MergingList;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;

import mandrill.MandrillApi;

import org.json.simple.JSONValue;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class WsDataConsumerTest {

	private static final String NS = "model.DataConsumers.mandrill.webservice.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File outbox;
	private HttpServer api;
	private List<Boolean> handedOn = new ArrayList<Boolean>();

	@Before
	public void startApi() throws IOException {
		outbox = folder.newFolder();
		// Port 0 lets the OS pick a free port. `config()` reads that port back from the server
		// address, so it only works after this setup has run.
		api = MandrillApi.start(0, "test-key", outbox);
	}

	@After
	public void stopApi() {
		api.stop(0);
	}

	private Map<String, String> config() {
		Map<String, String> config = new HashMap<String, String>();
		config.put(NS + "apiurl", "http://localhost:" + api.getAddress().getPort() + "/api/1.0/messages/send.json");
		config.put(NS + "apikey", "test-key");
		config.put(NS + "subaccount", "news");
		config.put(NS + "from.email", "desk@example.com");
		config.put(NS + "from.name", "Desk");
		return config;
	}

	private Map<String, String> vars() {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("amo-message-subject", "Plain");
		vars.put("amo-message-recipient-email", "ann@example.com");
		return vars;
	}

	private boolean send(final Map<String, String> config, Map<String, String> vars, File file, boolean isConsumed) {
		WsDataConsumer consumer = new WsDataConsumer();
		consumer.setConfig(new AbstractConfig() {
			@Override
			public String getValue(String key) {
				return config.get(key);
			}
		});
		// The follower records the flag it got and returns it, because `ArrayList.add` always
		// returns true. So `send`'s result is whatever flag the consumer handed on.
		consumer.setFollowingDataConsumer((data, outputFile, consumed) -> handedOn.add(consumed) && consumed);
		// `vars::get` serves as the MergingData, so a variable that is absent reads as null.
		return consumer.setConsumed(vars::get, file, isConsumed);
	}

	private File html(String content) throws IOException {
		// Content is written as UTF-8, which is the encoding the first test expects to see back in
		// the sent html.
		return Files.write(folder.newFile().toPath(), content.getBytes("UTF-8")).toFile();
	}

	@Test
	public void sendsEachDocumentWithTheConfigAndHandsTheResultOn() throws IOException {
		Map<String, String> vars = vars();
		// é is the bytes C3 A9 in UTF-8, so this subject is expected to arrive RFC 2047 Q-encoded
		// as `=?UTF-8?Q?Caf=C3=A9?=`. The ASCII subject Plain in the second send stays as is.
		vars.put("amo-message-subject", "Caf\u00e9");
		vars.put("amo-message-emitter-email", "ed@example.com");
		vars.put("amo-message-emitter-name", "Ed");
		assertTrue(send(config(), vars, html("\u00e9t\u00e9"), true));
		assertTrue(send(config(), vars(), html("two"), true));
		assertEquals(Arrays.asList(true, true), handedOn);

		// Outbox files have random names, so the messages are compared as a set of parsed JSON
		// objects and order does not matter.
		Set<Object> sent = new HashSet<Object>();
		for (File file : outbox.listFiles())
			sent.add(JSONValue.parse(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
		// Single quotes are swapped for double quotes before parsing. The name is null because no
		// recipient name variable is set.
		String to = "'subaccount':'news','to':[{'email':'ann@example.com','name':null,'type':'to'}]}";
		assertEquals(new HashSet<Object>(Arrays.asList(
				JSONValue.parse(("{'html':'\u00e9t\u00e9','subject':'=?UTF-8?Q?Caf=C3=A9?=','from_email':'ed@example.com','from_name':'Ed'," + to).replace('\'', '"')),
				JSONValue.parse(("{'html':'two','subject':'Plain','from_email':'desk@example.com','from_name':'Desk'," + to).replace('\'', '"')))), sent);
	}

	@Test
	public void refusalsSendNothingAndHandFalseOn() throws IOException {
		File file = html("x");
		assertFalse(send(config(), vars(), file, false));
		// Each key is removed from both maps, since it exists in only one of them. With the false
		// flag and the missing file, this makes 1 + 5 + 1 = 7 refused sends.
		for (String missing : new String[] { NS + "apikey", NS + "subaccount", "amo-message-subject", "amo-message-recipient-email", NS + "from.email" }) {
			Map<String, String> config = config();
			Map<String, String> vars = vars();
			config.remove(missing);
			vars.remove(missing);
			assertFalse(missing, send(config, vars, file, true));
		}
		assertFalse(send(config(), vars(), new File(folder.getRoot(), "none.html"), true));
		assertEquals(Collections.nCopies(7, false), handedOn);
		assertEquals(0, outbox.list().length);
	}

	@Test
	public void apiFailuresReturnFalse() throws IOException {
		Map<String, String> config = config();
		// The server answers a wrong key with an error object and an unknown path with 404. Both
		// must give false and hand false on.
		config.put(NS + "apikey", "wrong-key");
		assertFalse(send(config, vars(), html("x"), true));
		config = config();
		config.put(NS + "apiurl", config.get(NS + "apiurl") + "/unknown");
		assertFalse(send(config, vars(), html("x"), true));
		assertEquals(Arrays.asList(false, false), handedOn);
	}

	@Test
	public void handsTheListToAFollowingListConsumer() {
		final MergingList list = new MergingList() {};
		final File dir = folder.getRoot();
		WsDataConsumer consumer = new WsDataConsumer();
		// With no list-capable follower set, the consumer is expected to return the flag
		// unchanged.
		assertTrue(consumer.setConsumed(list, dir, true));
		assertFalse(consumer.setConsumed(list, dir, false));

		class Following extends EmptyDataConsumers implements ListConsumers {
			@Override
			public boolean setConsumed(MergingList dataList, File outputFolder, boolean isConsumed) {
				// This returns true only when the very same list and folder objects arrive with
				// the flag false. That shows the arguments were passed through untouched.
				return dataList == list && outputFolder == dir && !isConsumed;
			}
		}
		consumer.setFollowingDataConsumer(new Following());
		// The result now comes from Following instead of the flag, so passing false yields true.
		assertTrue(consumer.setConsumed(list, dir, false));
	}
}

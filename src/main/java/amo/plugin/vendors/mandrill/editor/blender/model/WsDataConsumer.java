/*
 * Sends each merged document as an HTML email through a JSON web service, then hands the outcome
 * down a chain of data consumers. setConfig calls init, which reads the endpoint, API key,
 * subaccount and default sender from namespaced config keys and builds the web resource, so it
 * must run before any send. The single-item setConsumed checks the required parameters and
 * variables, reads the output file as the message body, posts the request and inspects the reply.
 * Every path ends by calling the following consumer, passing true only after a successful send.
 */
package amo.plugin.vendors.mandrill.editor.blender.model;

import amo.common.config.AbstractConfig;
import amo.editor.blender.model.ChainedDataConsumers;
import amo.editor.blender.model.DataConsumers;
import amo.editor.blender.model.EmptyDataConsumers;
import amo.editor.blender.model.ListConsumers;
import amo.editor.blender.model.MergingConfigurable;
import amo.editor.blender.model.MergingData;
import amo.editor.blender.model.MergingList;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.MimeUtility;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class WsDataConsumer implements ChainedDataConsumers, ListConsumers, MergingConfigurable{

	protected AbstractConfig config;
    /**
     * Prefix joined to each key init reads, so the API key is looked up as this string plus
     * "apikey".
     */
    protected String configNamespace = "model.DataConsumers.mandrill.webservice.";
	protected WebResource ressource;
    protected DataConsumers followingDataConsumer = new EmptyDataConsumers();
    /**
     * Default endpoint, kept by init only when the config has no "apiurl" value.
     */
    protected String apiUrl = "https://mandrillapp.com/api/1.0/messages/send.json";
    protected String apiKey;
    /**
     * Filled by init with subaccount, from_email and from_name; an entry can hold null when the
     * config lacks it, which the send checks treat as missing.
     */
    protected Map<String, String> messageParams = new HashMap<String, String>();

	
	/**
	 * When the incoming flag is false nothing is sent and false is passed on; any failed check or
	 * call also passes false, so the returned value is always the chained consumer's answer.
	 */
	@Override
	public boolean setConsumed(MergingData data, File outputFile, boolean isConsumed) {
		
		String htmlContent; 
		
		//don't do anything if the consumer receive isConsumed = false
		if( !isConsumed)
			return followingDataConsumer.setConsumed(data, outputFile, isConsumed);
		
		
		//check api params
		if( null == apiKey 
				|| messageParams.get("subaccount") == null ){
			Logger.getLogger(WsDataConsumer.class.getName()).log(Level.SEVERE , "Some required API params are missing");
			return followingDataConsumer.setConsumed(data, outputFile, false);
		}
		
		//check required vars data
		if( 	data.extractVarData("amo-message-subject") == null
				|| data.extractVarData("amo-message-recipient-email") == null ) {
			Logger.getLogger(WsDataConsumer.class.getName()).log(Level.SEVERE , "Some required data are missing");
			return followingDataConsumer.setConsumed(data, outputFile, false);
		}
		
		//check either 'from' email in api params or 'amo-message-emitter-email' vars data
		if(		messageParams.get("from_email") == null
				&& data.extractVarData("amo-message-emitter-email") == null) {
			
			Logger.getLogger(WsDataConsumer.class.getName()).log(Level.SEVERE , "Emitter email is missing in API params and merged data");
			return followingDataConsumer.setConsumed(data, outputFile, false);
		}
		
		//init request parameters
		JSONObject requestContent = new JSONObject();
		requestContent.put("key",  apiKey);
		requestContent.put("async",  true); //asynchronous sending

		//init message params
		JSONObject message = new JSONObject();
		try {
			// The whole merged output file is read into memory and decoded as UTF-8 to become the
			// HTML body.
			htmlContent = new String(Files.readAllBytes(outputFile.toPath()), "UTF-8");
			message.put("html", htmlContent);
		} catch (IOException ex) {
			Logger.getLogger(WsDataConsumer.class.getName()).log(Level.SEVERE, null , ex);
			return followingDataConsumer.setConsumed(data, outputFile, false);
		}
		
		// A sender email in the merged data wins over the configured one; the earlier check
		// guarantees at least one is non-null.
		String from_email  = data.extractVarData("amo-message-emitter-email") == null ? messageParams.get("from_email") : (String) data.extractVarData("amo-message-emitter-email");
		String from_name  = data.extractVarData("amo-message-emitter-email") == null ? messageParams.get("from_name") : (String) data.extractVarData("amo-message-emitter-name");

		message.put("from_email", from_email );
		message.put("from_name", from_name);

		message.put("subaccount", messageParams.get("subaccount") );
		
		String subject = (String) data.extractVarData("amo-message-subject");
		try {
			// Encodes the subject as a MIME encoded-word in Q form; a plain ASCII subject comes
			// back unchanged.
			message.put("subject", 	MimeUtility.encodeText(subject, "UTF-8", "Q"));
		} catch (UnsupportedEncodingException ex) {
			Logger.getLogger(WsDataConsumer.class.getName()).log(Level.SEVERE, null , ex);
			return followingDataConsumer.setConsumed(data, outputFile, false);
		}
		
		//init recipients
		JSONArray recipients = new JSONArray();
		// Exactly one "to" recipient is sent; its name may be null when the data has no recipient
		// name variable.
		JSONObject recipient = new JSONObject();
		recipient.put("email", (String) data.extractVarData("amo-message-recipient-email"));
		recipient.put("name", (String) data.extractVarData("amo-message-recipient-name"));
		recipient.put("type", "to");
		recipients.add(recipient);
		message.put("to", recipients);

		Logger.getLogger(WsDataConsumer.class.getName()).log(Level.FINE , "Sending message...");
		
		//call webservice
		requestContent.put("message", message);
		// Needs ressource built by init; the JSON body is sent as a string with a JSON content
		// type.
		ClientResponse response = ressource.type("application/json").post(ClientResponse.class, requestContent.toString());
		// Any status other than 200, such as 401 or 500, is logged and treated as a failed send.
		if ( response.getStatus() != 200) {
			Logger.getLogger(WsDataConsumer.class.getName()).log(Level.SEVERE, "API call failed with HTTP error code: {0}", response.getStatus());
			return followingDataConsumer.setConsumed(data, outputFile, false);
		}
		
		String responseContent = response.getEntity(String.class);
		Object responseObject = JSONValue.parse(responseContent);
		// A 200 reply can still be an error object whose status is "error"; a reply that parses to
		// an array or to null is treated as success.
		if( responseObject instanceof JSONObject
				&& "error".equals(((JSONObject) responseObject).get("status")) ){
			Logger.getLogger(WsDataConsumer.class.getName()).log(Level.SEVERE, "API error response: {0}", ((JSONObject) responseObject).get("message"));
			return followingDataConsumer.setConsumed(data, outputFile, false);
		}
		
		Logger.getLogger(WsDataConsumer.class.getName()).log(Level.FINE, "API call response: {0}", responseContent );
		
		//execute chained data consumer
		Logger.getLogger(WsDataConsumer.class.getName()).log(Level.FINE , "Executing chained data consumer");
		return followingDataConsumer.setConsumed(data, outputFile, true);

	}

	/**
	 * Lists are not sent; the list is forwarded only when the chained consumer also handles lists,
	 * otherwise the incoming flag is returned as is.
	 */
	@Override
	public boolean setConsumed(MergingList iDataList, File outputFolder, boolean isConsumed) {
		Logger.getLogger(WsDataConsumer.class.getName()).log(Level.FINE , "Nothing to do with list");
		if(followingDataConsumer instanceof ListConsumers) {
			Logger.getLogger(WsDataConsumer.class.getName()).log(Level.FINE , "Executing chained list consumer");
			return ((ListConsumers) followingDataConsumer).setConsumed( iDataList, outputFolder,  isConsumed);
		}
		else{
			Logger.getLogger(WsDataConsumer.class.getName()).log(Level.FINE , "Chained consumer does not implement ListConsumers");
			return isConsumed;
		}
	}

	@Override
	public AbstractConfig getConfig() {
		return config;
	}

	@Override
	public void setConfig( AbstractConfig config) {
		this.config = config;
		// Setting the config rebuilds the client and reloads every API parameter, replacing
		// earlier values.
		init();
	}
	
	public void init(){
		// A configured "apiurl" replaces the current endpoint; a missing one keeps it.
		apiUrl = config.getValue(configNamespace + "apiurl") == null ? apiUrl : config.getValue(configNamespace + "apiurl");
		// Each init creates a new client, so calling setConfig again points later sends at the
		// newly configured URL.
		Client client = Client.create();
		ressource = client.resource(apiUrl);
		//init API params
		apiKey = config.getValue(configNamespace + "apikey");
		messageParams.put("subaccount", config.getValue(configNamespace + "subaccount"));
		messageParams.put("from_email", config.getValue(configNamespace + "from.email"));
		messageParams.put("from_name",  config.getValue(configNamespace + "from.name" ));
		//TODO add more available API params
	}

	@Override
	public DataConsumers getFollowingDataConsumer() {
		return followingDataConsumer;
	}

	@Override
	public void setFollowingDataConsumer(DataConsumers dataConsumers) {
			// Replaces the default empty consumer, which is the next step after every send,
			// successful or not.
			followingDataConsumer = dataConsumers;
	}


}

// Stand-in for Mandrill's API: serves messages/send.json on 127.0.0.1 and delivers each message as a file in an outbox folder.
package mandrill;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MandrillApi {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], new File(args[2]));
	}

	public static HttpServer start(int port, String key, File outbox) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> send(exchange, key, outbox));
		server.start();
		return server;
	}

	static void send(HttpExchange exchange, String key, File outbox) throws IOException {
		if( !"/api/1.0/messages/send.json".equals(exchange.getRequestURI().getPath()) ){
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		JSONObject request = (JSONObject) JSONValue.parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
		JSONObject message = (JSONObject) request.get("message");
		Object answer;
		if( !key.equals(request.get("key")) ){
			JSONObject error = new JSONObject();
			error.put("status", "error");
			error.put("message", "Invalid API key");
			answer = error;
		}
		else{
			String id = UUID.randomUUID().toString().replace("-", "");
			outbox.mkdirs();
			// The stub writes the message to a file instead of delivering mail. It reports every
			// recipient as sent without checks, whereas Mandrill can also answer queued, rejected
			// or invalid.
			Files.write(new File(outbox, id + ".json").toPath(), message.toJSONString().getBytes(StandardCharsets.UTF_8));
			JSONArray results = new JSONArray();
			for( Object to : (JSONArray) message.get("to") ){
				JSONObject result = new JSONObject();
				result.put("email", ((JSONObject) to).get("email"));
				result.put("status", "sent");
				result.put("_id", id);
				results.add(result);
			}
			answer = results;
		}
		byte[] body = JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}

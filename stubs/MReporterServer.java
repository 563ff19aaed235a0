/*
 * Stand-in for the "mreporter" image server, which can't be had here: it answers the
 * test connection, the login and the image requests of ImageServletMidlet from the
 * plain data in stubs/server/ (users.txt, and images/<user>/<camera>/mReporter.jpg).
 * Start it from the project root: java stubs/MReporterServer.java
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MReporterServer {

	static final File DATA = new File("stubs/server");

	static final File IMAGES = new File(DATA, "images");

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("mreporter stand-in listening on 127.0.0.1:8180");
	}

	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8180), 0);
		server.createContext("/mreporter/servlet/MReporterServlet", MReporterServer::testConnection);
		server.createContext("/mreporter/servlet/ControllerServlet", MReporterServer::controller);
		server.createContext("/mreporter/images/", MReporterServer::image);
		server.start();
		return server;
	}

	static void testConnection(HttpExchange exchange) throws IOException {
		String action = exchange.getRequestHeaders().getFirst("c_strActionMode");
		exchange.sendResponseHeaders("TEST_CONNECTION_ACTION".equals(action) ? 200 : 400, -1);
		exchange.close();
	}

	static void controller(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		// the login posts its parameters as a form in the body
		String raw = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		if (!"USER_LOGIN_ACTION".equals(query.get("c_strActionMode"))) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		int code = login(query.get("c_strUsername"), query.get("c_strPassword"), query.get("c_strCameraID"));
		exchange.sendResponseHeaders(200, 4);
		DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
		out.writeInt(code);
		out.close();
	}

	/** the codes of ConstantCodes: 1 success, 2 login failed, 3 invalid camera ID, 4 no more space */
	static int login(String username, String password, String cameraId) throws IOException {
		// users.txt: one user a line, "name password cameraIDs(comma separated) spaceInBytes"
		for (String line : Files.readAllLines(new File(DATA, "users.txt").toPath())) {
			String[] user = line.trim().split("\\s+");
			if (user.length < 4 || line.startsWith("#") || !user[0].equals(username))
				continue;
			if (!user[1].equals(password))
				return 2;
			if (!Arrays.asList(user[2].split(",")).contains(cameraId))
				return 3;
			if (used(new File(IMAGES, username)) > Long.parseLong(user[3]))
				return 4;
			return 1;
		}
		return 2;
	}

	static long used(File file) {
		if (file.isFile())
			return file.length();
		long bytes = 0;
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			bytes += used(children[i]);
		return bytes;
	}

	static void image(HttpExchange exchange) throws IOException {
		File file = new File(IMAGES, exchange.getRequestURI().getPath().substring("/mreporter/images/".length()));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
		exchange.sendResponseHeaders(200, file.length());
		OutputStream out = exchange.getResponseBody();
		Files.copy(file.toPath(), out);
		out.close();
	}
}

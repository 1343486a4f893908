/*
 * Stand-in for the monitoring server's dashboard report interface: a GET is answered with the file
 * <folder>/<last path segment>.xml (the query is ignored), 401 unless the request carries Basic
 * credentials of the given user and password, 404 when there is no such report. Over https it serves
 * with the self-signed certificate in report-server.p12, made once with keytool for CN=localhost and the
 * subject alternative name DNS:localhost; that file is also the trust store of a client that trusts it.
 */
package stub;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReportServer {

	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	//main(folder, port, user, password, protocol)
	public static void main(String[] args) throws Exception {
		HttpServer server = start(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4]);
		System.out.println("serving " + args[0] + " over " + args[4] + " on port " + server.getAddress().getPort());
	}

	//starts the server on this machine's loopback address; port 0 takes a free port
	public static HttpServer start(String folder, int port, String user, String password, String protocol) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		HttpServer server;
		if (protocol.equals("https")) {
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		String credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Path report = Paths.get(folder, path.substring(path.lastIndexOf('/') + 1) + ".xml");
			byte[] body = new byte[0];
			int code = 401;
			if (credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				code = Files.isRegularFile(report) ? 200 : 404;
				if (code == 200) {
					body = Files.readAllBytes(report);
				}
			}
			exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static SSLContext selfSignedContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = ReportServer.class.getResourceAsStream("/report-server.p12")) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}
}

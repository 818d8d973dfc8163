/*
 * Stand-in for the app's image hosts (avatar-host.example, imagehost.example, images.example),
 * which can't be had here. A small HTTP server on 127.0.0.1 that serves one folder of pictures:
 * /index.php/index/systemavator and /index.php/index/systemtag list the pictures of its avatar
 * and tag folders as the app's lists read them, and any other path serves that file. The app
 * reaches it through the JVM's proxy settings, which start points at it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ImageHost {

	private final HttpServer server;
	private final File root;

	private ImageHost(File root) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Serves the pictures folder that the build names (system property imagehost.pictures). */
	public static ImageHost start() throws IOException {
		return start(new File(System.getProperty("imagehost.pictures", "stubs/imagehost/pictures")));
	}

	/** Serves root on a free loopback port and points the JVM's http proxy at it. */
	public static ImageHost start(File root) throws IOException {
		ImageHost host = new ImageHost(root);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(host.server.getAddress().getPort()));
		return host;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (InputStream body = exchange.getRequestBody()) {
			body.readAllBytes();
		}
		String path = exchange.getRequestURI().getPath();
		byte[] reply = null;
		String type = "application/json; charset=utf-8";
		if (path.equals("/index.php/index/systemavator")) {
			reply = list("avatar");
		} else if (path.equals("/index.php/index/systemtag")) {
			reply = list("tag");
		} else {
			// The app's prefixes may give paths that begin with "//".
			File file = new File(root, path.replaceFirst("^/+", "")).getCanonicalFile();
			if (file.isFile() && file.getPath().startsWith(root.getPath() + File.separator)) {
				reply = Files.readAllBytes(file.toPath());
				type = "image/png";
			}
		}
		int status = reply == null ? 404 : 200;
		System.out.println("imagehost: " + exchange.getRequestMethod() + " http://"
				+ exchange.getRequestHeaders().getFirst("Host") + path + " " + status);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, reply == null ? -1 : reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (reply != null) {
				out.write(reply);
			}
		}
	}

	/** {"ret":1,"data":[{"id","name","url"}...]} for the folder's pictures; ret 0 without the folder. */
	private byte[] list(String folder) {
		File[] files = new File(root, folder).listFiles(File::isFile);
		if (files == null) {
			return "{\"ret\":0,\"data\":null}".getBytes(StandardCharsets.UTF_8);
		}
		Arrays.sort(files);
		StringBuilder json = new StringBuilder("{\"ret\":1,\"data\":[");
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			json.append(i == 0 ? "" : ",").append("{\"id\":\"").append(i + 1)
					.append("\",\"name\":\"").append(name.replaceFirst("\\.[^.]*$", ""))
					.append("\",\"url\":\"").append(folder).append('/').append(name).append("\"}");
		}
		return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
	}
}

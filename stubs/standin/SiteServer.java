// Stand-in for the app's web sites: a small HTTP server on 127.0.0.1 that serves a content folder;
// the app reaches it through the JVM's http.proxyHost/http.proxyPort, so the host comes from the request.
// It also stands in for the social network's post service (graph.facebook.com): a POST to /me/feed with a
// non-empty message and access_token gets {"id": "N"}, a new N each post; anything else 404.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SiteServer {

	private static final Pattern FEED = Pattern.compile("/feed/([^/]+)/?");
	private static final Pattern PAGED = Pattern.compile("(?:^|&)paged=(\\d+)");
	private static final Pattern ITEM = Pattern.compile("(?s)<item>.*?</item>");

	private final File root;
	private final AtomicInteger posts = new AtomicInteger();
	private final HttpServer server;

	// Starts serving root: ROOT/HOST/feed/NAME.xml for the feeds, ROOT/HOST/PATH for any other file.
	public SiteServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		Matcher feed = FEED.matcher(path);
		if (host.equals("www.licenze.example")) {
			send(exchange, "application/json", "{\"verifica\": false}".getBytes(StandardCharsets.UTF_8));
		} else if (host.equals("graph.facebook.com")) {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean post = exchange.getRequestMethod().equals("POST") && path.equals("/me/feed")
					&& filled(form, "message") && filled(form, "access_token");
			// Anything else gets a bare 404, where the real Graph API answers with a JSON error
			// body.
			send(exchange, "application/json", post ? ("{\"id\": \"" + posts.incrementAndGet() + "\"}")
					.getBytes(StandardCharsets.UTF_8) : null);
		} else if (feed.matches()) {
			File file = new File(root, host + "/feed/" + feed.group(1) + ".xml");
			if (!file.isFile()) {
				send(exchange, null, null);
				return;
			}
			Matcher paged = PAGED.matcher(query == null ? "" : query);
			int page = paged.find() ? Integer.parseInt(paged.group(1)) : 1;
			List<String> items = new ArrayList<String>();
			Matcher item = ITEM.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			while (item.find())
				items.add(item.group());
			StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>\n"
					+ "<title>" + feed.group(1) + "</title>\n");
			for (int i = (page - 1) * 10; i < Math.min(page * 10, items.size()); i++)
				rss.append(items.get(i)).append('\n');
			rss.append("</channel></rss>\n");
			send(exchange, "application/rss+xml; charset=UTF-8", rss.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			File file = new File(root, host + path);
			send(exchange, path.endsWith(".png") ? "image/png" : path.endsWith(".json") ? "application/json"
					: "application/octet-stream", file.isFile() ? Files.readAllBytes(file.toPath()) : null);
		}
	}

	// Whether the url-encoded form has the field with a value that isn't empty.
	private static boolean filled(String form, String field) {
		return Pattern.compile("(?:^|&)" + field + "=[^&]").matcher(form).find();
	}

	// Answers body with the given content type, or 404 when body is null.
	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's HTTP server, for runs and tests on this machine: it listens on 127.0.0.1
 * only and keeps its state in memory, loaded from a JSON data file
 * ({"users":[{..., "friends":[accounts]}], "groups":[...], "articles":[{..., "commentList":[...]}]},
 * see stubs/data/sample.json).
 * <p>
 * API: POST /ichat/cgi/NAME.api with a form; the reply is {"code","data","dataList","page"}, code
 * "200" on success, "400" when a field is missing and "404" for an unknown account or article.
 * Files: GET /ichat/file/KEY serves the bytes stored under KEY, POST or PUT stores them.
 * <p>
 * Run: java stub.server.StubServer DATA_FILE [PORT] (port 0 or none: any free port).
 */
public class StubServer {

	static final int PAGE_SIZE = 10;

	private final HttpServer server;
	private final Map<String, JSONObject> users = new LinkedHashMap<>();
	private final Map<String, List<String>> friends = new HashMap<>();
	private final List<JSONObject> articles = new ArrayList<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private long lastId;

	private StubServer(File data, int port) throws IOException {
		JSONObject root = JSON.parseObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
		for (Object o : root.getJSONArray("users")) {
			JSONObject user = (JSONObject) o;
			JSONArray list = (JSONArray) user.remove("friends");
			friends.put(user.getString("account"), list == null ? new ArrayList<String>() : list.toJavaList(String.class));
			users.put(user.getString("account"), user);
		}
		for (Object o : root.getJSONArray("articles")) {
			JSONObject article = (JSONObject) o;
			if (article.getJSONArray("commentList") == null) {
				article.put("commentList", new JSONArray());
			}
			articles.add(article);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ichat/cgi/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String name = path.substring("/ichat/cgi/".length()).replaceFirst("\\.api$", "");
				JSONObject reply = api(name, form(read(exchange.getRequestBody())));
				if (reply == null) {
					send(exchange, 404, new byte[0], "text/plain");
				} else {
					send(exchange, 200, reply.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
				}
			}
		});
		server.createContext("/ichat/file/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String key = exchange.getRequestURI().getPath().substring("/ichat/file/".length());
				String method = exchange.getRequestMethod();
				if ("GET".equals(method)) {
					byte[] bytes = files.get(key);
					send(exchange, bytes == null ? 404 : 200, bytes == null ? new byte[0] : bytes, "application/octet-stream");
				} else if ("POST".equals(method) || "PUT".equals(method)) {
					files.put(key, read(exchange.getRequestBody()));
					send(exchange, 200, reply("200", null).toJSONString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
				} else {
					send(exchange, 405, new byte[0], "text/plain");
				}
			}
		});
		server.start();
	}

	public static StubServer start(File data, int port) throws IOException {
		return new StubServer(data, port);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The reply of one API call, or null for an unknown one. */
	private JSONObject api(String name, Map<String, String> p) {
		String account = p.get("account");
		JSONObject user = account == null ? null : users.get(account);
		int page = p.get("currentPage") == null ? 1 : Integer.parseInt(p.get("currentPage"));
		switch (name) {
			case "article_allArticleList":
				return page(articles, page);
			case "user_detailed":
			case "user_modify":
			case "user_updateVisiable":
			case "user_updateBgpic":
			case "article_relevantList":
			case "article_myList":
			case "article_strangerList":
			case "article_publish":
			case "comment_publish":
				break;
			default:
				return null;
		}
		if (account == null) {
			return reply("400", null);
		}
		if (user == null) {
			return reply("404", null);
		}
		switch (name) {
			case "user_detailed":
				return reply("200", user);
			case "user_modify":
				return update(user, p, "name", "sex", "icon");
			case "user_updateVisiable":
				return update(user, p, "visiable");
			case "user_updateBgpic":
				return update(user, p, "bgpic");
			case "article_relevantList":
				return page(articlesOf(account, friends.get(account)), page);
			case "article_myList":
				return page(articlesOf(account, null), page);
			case "article_strangerList":
				return page(articlesOf(account, null), 1);
			case "article_publish":
				return publishArticle(account, p);
			default:
				return publishComment(account, p);
		}
	}

	/** Sets those of the given fields of the user that the params hold (a null value is not sent). */
	private JSONObject update(JSONObject user, Map<String, String> p, String... fields) {
		for (String field : fields) {
			if (p.containsKey(field)) {
				user.put(field, p.get(field));
			}
		}
		return reply("200", user);
	}

	private JSONObject publishArticle(String account, Map<String, String> p) {
		if (p.get("content") == null) {
			return reply("400", null);
		}
		JSONObject article = new JSONObject(true);
		article.put("gid", newId());
		article.put("account", account);
		article.put("content", p.get("content"));
		article.put("thumbnail", p.get("thumbnail"));
		article.put("timestamp", String.valueOf(System.currentTimeMillis()));
		article.put("commentList", new JSONArray());
		articles.add(article);
		return reply("200", article);
	}

	private JSONObject publishComment(String account, Map<String, String> p) {
		if (p.get("articleId") == null || p.get("content") == null) {
			return reply("400", null);
		}
		for (JSONObject article : articles) {
			if (article.getString("gid").equals(p.get("articleId"))) {
				JSONObject comment = new JSONObject(true);
				comment.put("gid", newId());
				comment.put("account", account);
				comment.put("articleId", p.get("articleId"));
				comment.put("content", p.get("content"));
				comment.put("type", p.get("type") == null ? "0" : p.get("type"));
				comment.put("timestamp", String.valueOf(System.currentTimeMillis()));
				article.getJSONArray("commentList").add(comment);
				return reply("200", comment);
			}
		}
		return reply("404", null);
	}

	/** The articles of the account and of the others given. */
	private List<JSONObject> articlesOf(String account, List<String> others) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject article : articles) {
			String author = article.getString("account");
			if (author.equals(account) || (others != null && others.contains(author))) {
				list.add(article);
			}
		}
		return list;
	}

	/** One page of the articles, newest first. */
	private static JSONObject page(List<JSONObject> list, int currentPage) {
		List<JSONObject> sorted = new ArrayList<>(list);
		sorted.sort(Comparator.comparingLong((JSONObject a) -> a.getLongValue("timestamp")).reversed());
		int from = Math.min(Math.max(currentPage - 1, 0) * PAGE_SIZE, sorted.size());
		JSONObject reply = reply("200", null);
		reply.put("dataList", sorted.subList(from, Math.min(from + PAGE_SIZE, sorted.size())));
		JSONObject page = new JSONObject(true);
		page.put("currentPage", currentPage);
		page.put("size", PAGE_SIZE);
		page.put("count", sorted.size());
		reply.put("page", page);
		return reply;
	}

	private static JSONObject reply(String code, Object data) {
		JSONObject reply = new JSONObject(true);
		reply.put("code", code);
		reply.put("data", data);
		return reply;
	}

	private String newId() {
		lastId = Math.max(lastId + 1, System.currentTimeMillis());
		return String.valueOf(lastId);
	}

	private static Map<String, String> form(byte[] body) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		StubServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("stub server at " + server.url());
	}
}

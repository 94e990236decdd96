// Stand-in for the app's servers: its own API under the *.example:7890 hosts, the legacy API
// (/json/book, /json/user), Douban's book search (api.douban.com/v2/book/search) and the image URLs
// these answers hand out. Reached as the JVM's HTTP proxy; all state in memory.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class Backend implements HttpHandler {
	static final String IMG = "http://img.ulike.example:7890";
	static final String JSON = "application/json; charset=UTF-8";
	static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
	static final String[][] DOUBAN = {
			{"三体", "地球文明与三体文明第一次接触之后，两个世界之间展开的漫长较量。", "刘慈欣，中国科幻作家。"},
			{"活着", "一个普通农民在几十年的时代变迁中接连失去亲人，仍然坚持活下去。", "余华，中国当代作家。"},
			{"围城", "留学归来的方鸿渐在婚姻与职场中左右为难的故事。", "钱钟书，学者、作家。"},
			{"平凡的世界", "黄土高原上一群普通人在时代变革中奋斗的长篇小说。", "路遥，中国当代作家。"}};
	static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	public static class Device {
		public long id;
		public String token, imei, nickname, avatarUrl;
		public boolean autoApprove = true;
		public final Set<String> books = new LinkedHashSet<>();
	}

	public static class Book {
		public long id, size, created, modified;
		public int type, reqCount;
		public String md5, coverUrl;
		public byte[] file;
		public final List<String> names = new ArrayList<>();
	}

	public static class Review {
		public long id, bookId;
		public Device author;
		public boolean anonymous;
		public int star;
		public String comment, createTime;
	}

	public static class Ask {
		public long id;
		public Device asker, sharer;
		public Book book;
		public int status = 1;
		public String key;
		public boolean askerDeleted;
		public final Set<Long> owners = new HashSet<>(), ownersDeleted = new HashSet<>();
	}

	static class Refuse extends RuntimeException {
		final int status;

		Refuse(int status, String msg) {
			super(msg);
			this.status = status;
		}
	}

	public volatile String lastCode;
	public final Map<String, List<String>> inviteCodes = new HashMap<>();
	public final List<Map<String, String>> pushes = new ArrayList<>();
	public final List<Review> reviews = new ArrayList<>();
	public final List<Ask> asks = new ArrayList<>();
	final Map<String, Device> devices = new LinkedHashMap<>();
	final Map<String, Book> books = new LinkedHashMap<>();
	final Map<String, String> codes = new HashMap<>(), legacyUsers = new HashMap<>(), regcodes = new HashMap<>();
	final Map<String, Device> inviteOwner = new HashMap<>(), weiboDevices = new HashMap<>();
	final Set<String> usedInvites = new HashSet<>(), accounts = new HashSet<>();
	final Map<String, Long> weiboIds = new HashMap<>();
	final Map<String, Integer> hot = new HashMap<>();
	final Map<String, byte[]> images = new HashMap<>();
	final Map<String, Long> groups = new HashMap<>();
	final Random rnd = new Random();
	long seq;
	HttpServer server;

	public static Backend start() {
		return start(0);
	}

	static Backend start(int port) {
		System.setProperty("java.awt.headless", "true");
		Backend b = new Backend();
		try {
			b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		b.server.createContext("/", b);
		b.server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		}));
		b.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(b.port()));
		return b;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		server.stop(0);
	}

	public static void main(String[] args) throws InterruptedException {
		Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(b.port());
		Thread.currentThread().join();
	}

	public synchronized Device device(String token) {
		return token == null ? null : devices.get(token);
	}

	public synchronized Book book(String md5) {
		return books.get(md5);
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		try {
			URI u = x.getRequestURI();
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> f = new HashMap<>();
			form(u.getRawQuery(), p);
			byte[] body = x.getRequestBody().readAllBytes();
			String ct = x.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("multipart/")) {
				multipart(body, ct, p, f);
			} else if (body.length > 0) {
				form(new String(body, StandardCharsets.UTF_8), p);
			}
			x.getResponseHeaders().set("Content-Type", JSON);
			Object r;
			synchronized (this) {
				try {
					r = route(x, u.getPath(), p, f, device(x.getRequestHeaders().getFirst("token")));
				} catch (Refuse e) {
					r = env(e.status, e.getMessage(), null);
				} catch (RuntimeException e) {
					r = env(500, String.valueOf(e), null);
				}
			}
			byte[] out = r instanceof byte[] ? (byte[]) r : G.toJson(r).getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			x.getResponseBody().write(out);
		} finally {
			x.close();
		}
	}

	Object route(HttpExchange x, String path, Map<String, String> p, Map<String, byte[]> f, Device me) throws IOException {
		if (path.startsWith("/needauth/") && me == null && !path.endsWith("/login/weibo")) {
			throw new Refuse(401, "请先登录");
		}
		if (path.startsWith("/book/detail/") || path.startsWith("/book/recommend/")) {
			long id = Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
			Book b = byId(id);
			if (path.startsWith("/book/detail/")) {
				return ok(bj(need(b, "没有这本书")));
			}
			List<Book> l = new ArrayList<>(books.values());
			l.remove(b);
			l.sort(Comparator.comparingInt(o -> -o.reqCount - owners(o)));
			return ok(bjs(l));
		}
		if (path.endsWith(".png") || path.endsWith(".jpg")) {
			byte[] img = images.get(path);
			x.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "image/jpeg");
			if (img != null) {
				return img;
			}
			x.getResponseHeaders().set("Content-Type", "image/png");
			BufferedImage bi = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(new Color(path.hashCode() & 0xFFFFFF));
			g.fillRect(0, 0, 60, 80);
			return png(bi);
		}
		String key = p.get("key");
		switch (path) {
			case "/verification_code/get": {
				String code = random(4, CODE_CHARS), id = Long.toString(++seq);
				codes.put(id, code);
				lastCode = code;
				BufferedImage bi = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = bi.createGraphics();
				g.setColor(new Color(0xE8F0F8));
				g.fillRect(0, 0, 100, 40);
				g.setColor(new Color(0x336699));
				for (int i = 0; i < 4; i++) {
					g.drawLine(rnd.nextInt(100), rnd.nextInt(40), rnd.nextInt(100), rnd.nextInt(40));
				}
				g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
				g.drawString(code, 18, 30);
				x.getResponseHeaders().set("verification_code_id", id);
				x.getResponseHeaders().set("Content-Type", "image/png");
				return png(bi);
			}
			case "/device/add": {
				String nick = trim(p.get("nickname")), id = p.get("verification_code_id"), code = trim(p.get("verification_code"));
				if (nick.isEmpty()) {
					throw new Refuse(400, "昵称不能为空");
				}
				if (id == null || !code.equalsIgnoreCase(codes.get(id))) {
					throw new Refuse(400, "验证码错误");
				}
				codes.remove(id);
				Device d = null;
				for (Device o : devices.values()) {
					if (o.imei != null && o.imei.equals(p.get("imei"))) {
						d = o;
					}
				}
				if (d == null) {
					d = newDevice(nick, p.get("imei"));
				}
				d.nickname = nick;
				return ok(d.token);
			}
			case "/user/register": {
				String account = trim(p.get("account"));
				if (account.isEmpty() || trim(p.get("password")).isEmpty()) {
					throw new Refuse(400, "账号和密码不能为空");
				}
				if (!accounts.add(account)) {
					throw new Refuse(400, "账号已被注册");
				}
				return ok(m("id", ++seq, "account", account, "nickname", p.get("nickName")));
			}
			case "/needauth/device/login/weibo": {
				String uid = trim(p.get("uid"));
				if (uid.isEmpty()) {
					throw new Refuse(400, "缺少微博账号");
				}
				Device d = me != null ? me : weiboDevices.get(uid);
				if (d == null) {
					d = newDevice("微博用户" + uid, null);
				}
				weiboDevices.put(uid, d);
				long id = weiboIds.computeIfAbsent(uid, k -> ++seq);
				if (d.avatarUrl == null) {
					d.avatarUrl = IMG + "/avatar/" + id + ".png";
				}
				return ok(m("id", id, "nickname", d.nickname, "token", d.token, "avatarUrl", d.avatarUrl));
			}
			case "/needauth/device/nickname/update":
			case "/needauth/device/avatar/update": {
				byte[] pic = f.get("pic");
				if (pic != null) {
					String at = "/avatar/up/" + me.id + "_" + (++seq) + (pic.length > 1 && pic[1] == 'P' ? ".png" : ".jpg");
					images.put(at, pic);
					me.avatarUrl = IMG + at;
					return ok(me.avatarUrl);
				}
				if (path.contains("avatar")) {
					throw new Refuse(400, "没有收到头像图片");
				}
				String nick = trim(p.get("nickname"));
				if (nick.isEmpty()) {
					throw new Refuse(400, "昵称不能为空");
				}
				me.nickname = nick;
				return ok(m());
			}
			case "/needauth/config/get":
				return ok(m("autoApprove", me.autoApprove));
			case "/needauth/config/bookreq/approve":
				me.autoApprove = Boolean.parseBoolean(p.get("auto"));
				return ok(true);
			case "/needauth/invitecode/activate": {
				String code = trim(p.get("code")).toUpperCase();
				Device o = inviteOwner.get(code);
				if (o == null) {
					throw new Refuse(404, "邀请码不存在");
				}
				if (o == me) {
					throw new Refuse(400, "不能激活自己的邀请码");
				}
				if (!usedInvites.add(code)) {
					throw new Refuse(400, "邀请码已被使用");
				}
				return ok("激活成功");
			}
			case "/needauth/device/book/list/add": {
				Book last = null;
				for (JsonElement e : JsonParser.parseString(need(p.get("list"), "缺少书单")).getAsJsonArray()) {
					JsonObject o = e.getAsJsonObject();
					last = bookFor(o.get("md5").getAsString(), str(o, "name"), o.has("type") ? o.get("type").getAsInt() : 0,
							o.has("size") ? o.get("size").getAsLong() : 0);
					me.books.add(last.md5);
				}
				return ok(last == null ? null : result(last));
			}
			case "/needauth/upload/book/common": {
				byte[] file = need(f.get("file"), "没有收到文件");
				String md5 = need(p.get("md5"), "缺少md5");
				Book old = books.get(md5);
				Book b = bookFor(md5, old == null || old.names.isEmpty() ? p.get("name") : null, (int) num(p.get("type"), 0), file.length);
				b.file = file;
				b.size = file.length;
				me.books.add(md5);
				return ok(result(b));
			}
			case "/needauth/upload/book/fast": {
				Book b = books.get(p.get("md5"));
				if (b == null || b.file == null) {
					throw new Refuse(404, "服务器上还没有这本书，请上传文件");
				}
				bookFor(b.md5, p.get("name"), 0, 0);
				me.books.add(b.md5);
				return ok(result(b));
			}
			case "/book/exists": {
				Book b = books.get(p.get("md5"));
				return ok(m(p.get("md5"), b != null && b.file != null));
			}
			case "/book/search":
				return ok(page(bjs(find(key)), p, 10));
			case "/book/search/merge": {
				if (!trim(key).isEmpty()) {
					hot.merge(key.trim(), 1, Integer::sum);
				}
				Map<String, Object> out = new LinkedHashMap<>();
				for (Map.Entry<String, Set<Book>> e : group(key).entrySet()) {
					out.put(e.getKey(), List.of(bjs(e.getValue())));
				}
				return ok(out);
			}
			case "/book/search/hot": {
				List<String> l = new ArrayList<>(hot.keySet());
				l.sort(Comparator.comparingInt(k -> -hot.get(k)));
				return ok(l.subList(0, Math.min(10, l.size())));
			}
			case "/book/cover/update": {
				int n = 0;
				for (String md5 : trim(p.get("md5")).split(",")) {
					Book b = books.get(md5.trim());
					if (b != null && p.get("cover_url") != null) {
						b.coverUrl = p.get("cover_url");
						n++;
					}
				}
				return ok(n);
			}
			case "/comment/book/list": {
				long bid = num(p.get("book_id"), 0), cur = num(p.get("cursor"), 0);
				int lim = (int) num(p.get("limit"), 0);
				List<Object> l = new ArrayList<>();
				for (int i = reviews.size() - 1; i >= 0 && l.size() < (lim > 0 ? lim : 20); i--) {
					Review r = reviews.get(i);
					if (r.bookId == bid && (cur <= 0 || r.id < cur)) {
						l.add(rj(r));
					}
				}
				return ok(l);
			}
			case "/needauth/comment/book/add": {
				Book b = need(byId(num(p.get("book_id"), 0)), "没有这本书");
				Review r = new Review();
				r.comment = trim(p.get("comment"));
				if (r.comment.isEmpty()) {
					throw new Refuse(400, "评论内容不能为空");
				}
				r.id = ++seq;
				r.bookId = b.id;
				r.author = me;
				r.star = (int) Math.max(0, Math.min(5, num(p.get("star"), 0)));
				r.anonymous = Boolean.parseBoolean(p.get("anonymous"));
				r.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				reviews.add(r);
				return ok(rj(r));
			}
			case "/needauth/comment/book/delete": {
				long id = num(p.get("id"), 0);
				Review r = need(reviews.stream().filter(o -> o.id == id).findFirst().orElse(null), "评论不存在");
				if (r.author != me) {
					throw new Refuse(403, "只能删除自己的评论");
				}
				reviews.remove(r);
				return ok(m());
			}
			case "/needauth/bookreq/send": {
				Book b = need(byId(num(p.get("book_id"), 0)), "没有这本书");
				Ask a = null;
				for (Ask o : asks) {
					if (o.asker == me && o.book == b && !o.askerDeleted) {
						a = o;
					}
				}
				if (a == null) {
					a = new Ask();
					a.id = ++seq;
					a.asker = me;
					a.book = b;
					asks.add(a);
				}
				int n = 0;
				for (Device d : devices.values()) {
					if (d != me && d.books.contains(b.md5)) {
						a.owners.add(d.id);
						a.ownersDeleted.remove(d.id);
						n++;
					}
				}
				b.reqCount++;
				return ok(n);
			}
			case "/needauth/bookreq/send/list": {
				List<Object> l = new ArrayList<>();
				for (int i = asks.size() - 1; i >= 0; i--) {
					Ask a = asks.get(i);
					if (a.asker == me && !a.askerDeleted) {
						Review mine = null;
						for (Review r : reviews) {
							if (r.author == me && r.bookId == a.book.id) {
								mine = r;
							}
						}
						l.add(m("id", a.id, "book", bj(a.book), "status", a.status, "bookDownloadKey", a.key,
								"myComment", mine == null ? null : rj(mine), "recver", a.sharer == null ? null : dv(a.sharer)));
					}
				}
				return ok(page(l, p, 20));
			}
			case "/needauth/bookreq/recv/list": {
				List<Object> l = new ArrayList<>();
				for (int i = asks.size() - 1; i >= 0; i--) {
					Ask a = asks.get(i);
					if (a.owners.contains(me.id) && !a.ownersDeleted.contains(me.id)) {
						l.add(m("id", a.id, "book", bj(a.book), "status", a.status, "igive", a.sharer == me, "sender", dv(a.asker)));
					}
				}
				return ok(page(l, p, 20));
			}
			case "/needauth/bookreq/approve": {
				long bid = num(p.get("book_id"), 0), sid = num(p.get("sender_id"), 0);
				Ask a = need(asks.stream().filter(o -> o.book.id == bid && o.asker.id == sid && o.owners.contains(me.id))
						.reduce((o1, o2) -> o2).orElse(null), "没有找到这个求书请求");
				if (a.book.file == null) {
					throw new Refuse(400, "服务器上还没有这本书的文件，请先上传");
				}
				if (a.status == 1) {
					a.status = 2;
					a.key = random(16, CODE_CHARS).toLowerCase();
					a.sharer = me;
				}
				return ok(m());
			}
			case "/needauth/book/download":
			case "/needauth/bookreq/book/downloaded": {
				for (Ask a : asks) {
					if (a.asker == me && a.status >= 2 && key != null && (key.equals(a.key) || key.equals(a.book.md5))) {
						if (path.endsWith("downloaded")) {
							a.status = 3;
							me.books.add(a.book.md5);
							return ok(List.of());
						}
						x.getResponseHeaders().set("Content-Type", "application/octet-stream");
						return a.book.file;
					}
				}
				throw new Refuse(404, "下载链接无效");
			}
			case "/needauth/bookreq/send/delete":
			case "/needauth/bookreq/recv/delete": {
				long id = num(p.get("id"), 0);
				boolean send = path.contains("send");
				for (Ask a : asks) {
					if (a.id == id && (send ? a.asker == me : a.owners.contains(me.id))) {
						if (send) {
							a.askerDeleted = true;
						} else {
							a.ownersDeleted.add(me.id);
						}
						return ok(m());
					}
				}
				throw new Refuse(404, "没有这条记录");
			}
			case "/mstest/push": {
				Map<String, String> msg = new LinkedHashMap<>();
				for (String k : new String[]{"userId", "channelId", "messageType", "content"}) {
					msg.put(k, p.get(k));
				}
				pushes.add(msg);
				return ok(m());
			}
			case "/json/book":
				return legacyBook(p);
			case "/json/user": {
				if ("register".equals(p.get("act"))) {
					try {
						String uid = JsonParser.parseString(p.get("userstr")).getAsJsonObject().get("uid").getAsString();
						legacyUsers.put(uid, p.get("userstr"));
						return m("status", "ok", "uid", uid);
					} catch (RuntimeException e) {
						return m("status", "error", "msg", "userstr无效");
					}
				}
				if ("regcode".equals(p.get("act")) && p.get("uid") != null) {
					String code = random(6, "0123456789");
					regcodes.put(p.get("uid"), code);
					return m("regcode", code);
				}
				return m("status", "error", "msg", "未知操作");
			}
			case "/v2/book/search": {
				String q = trim(p.get("q"));
				List<Object> l = new ArrayList<>();
				// The loop stops at the first title that matches, so this search answers with one
				// book at most and no paging fields. The public v2 book search returns a page of
				// many books together with count, start and total.
				for (int i = 0; i < DOUBAN.length && l.isEmpty() && !q.isEmpty(); i++) {
					String[] d = DOUBAN[i];
					if (d[0].contains(q) || q.contains(d[0])) {
						String im = IMG + "/douban/%s" + (i + 1) + ".png";
						l.add(m("title", d[0], "summary", d[1], "author_intro", d[2], "url", "http://book.ulike.example:7890/douban/" + (i + 1),
								"image", String.format(im, "m"), "images", m("small", String.format(im, "s"),
										"medium", String.format(im, "m"), "large", String.format(im, "l"))));
					}
				}
				return m("books", l);
			}
			default:
				throw new Refuse(404, "没有这个接口: " + path);
		}
	}

	Object legacyBook(Map<String, String> p) {
		List<Object> l = new ArrayList<>();
		switch (String.valueOf(p.get("act"))) {
			case "search":
				for (Map.Entry<String, Set<Book>> e : group(p.get("key")).entrySet()) {
					long gid = groups.computeIfAbsent(e.getKey(), k -> ++seq);
					l.add(m("id", gid, "name1", e.getKey(), "linked", e.getValue().size()));
				}
				break;
			case "searchbook":
				long gid = num(p.get("gid"), 0);
				for (Map.Entry<String, Set<Book>> e : group("").entrySet()) {
					if (groups.getOrDefault(e.getKey(), -1L) == gid) {
						for (Book b : e.getValue()) {
							l.add(m("id", b.id, "size", b.size, "type", b.type));
						}
					}
				}
				break;
			case "preview":
				Book b = byId(num(p.get("id"), 0));
				String text = b == null ? null : text(b);
				return text == null ? m("msg", "没有预览") : m("preview", text);
		}
		return m("data", l);
	}

	Device newDevice(String nickname, String imei) {
		Device d = new Device();
		d.id = ++seq;
		d.token = UUID.randomUUID().toString().replace("-", "");
		d.nickname = nickname;
		d.imei = imei;
		List<String> l = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			String c = random(8, CODE_CHARS);
			inviteOwner.put(c, d);
			l.add(c);
		}
		inviteCodes.put(d.token, l);
		devices.put(d.token, d);
		return d;
	}

	Book bookFor(String md5, String name, int type, long size) {
		Book b = books.get(md5);
		if (b == null) {
			b = new Book();
			b.id = ++seq;
			b.md5 = md5;
			b.created = System.currentTimeMillis();
			books.put(md5, b);
		}
		if (name != null && !name.isEmpty() && !b.names.contains(name)) {
			b.names.add(name);
		}
		b.type = b.type == 0 ? type : b.type;
		b.size = b.size == 0 ? size : b.size;
		b.modified = System.currentTimeMillis();
		return b;
	}

	Book byId(long id) {
		for (Book b : books.values()) {
			if (b.id == id) {
				return b;
			}
		}
		return null;
	}

	int owners(Book b) {
		int n = 0;
		for (Device d : devices.values()) {
			n += d.books.contains(b.md5) ? 1 : 0;
		}
		return n;
	}

	static boolean has(String name, String key) {
		return name.toLowerCase().contains(trim(key).toLowerCase());
	}

	List<Book> find(String key) {
		List<Book> l = new ArrayList<>();
		for (Book b : books.values()) {
			if (b.names.stream().anyMatch(n -> has(n, key))) {
				l.add(b);
			}
		}
		return l;
	}

	Map<String, Set<Book>> group(String key) {
		Map<String, Set<Book>> g = new LinkedHashMap<>();
		for (Book b : find(key)) {
			for (String n : b.names) {
				if (has(n, key)) {
					g.computeIfAbsent(n.lastIndexOf('.') > 0 ? n.substring(0, n.lastIndexOf('.')) : n, k -> new LinkedHashSet<>()).add(b);
				}
			}
		}
		return g;
	}

	String text(Book b) {
		if (b.file == null || b.type != 1) {
			return null;
		}
		String t = new String(b.file, StandardCharsets.UTF_8);
		if (t.contains("\uFFFD")) {
			t = new String(b.file, Charset.forName("GBK"));
		}
		return t.substring(0, Math.min(200, t.length()));
	}

	Map<String, Object> bj(Book b) {
		double stars = reviews.stream().filter(r -> r.bookId == b.id && r.star > 0).mapToInt(r -> r.star).average().orElse(0);
		return m("id", b.id, "names", b.names, "type", b.type, "size", b.size, "quality", stars, "md5", b.md5, "summary", text(b),
				"reqCount", b.reqCount, "ownerCount", owners(b), "star", Math.round(stars), "coverUrl", b.coverUrl);
	}

	List<Object> bjs(Collection<Book> l) {
		List<Object> out = new ArrayList<>();
		for (Book b : l) {
			out.add(bj(b));
		}
		return out;
	}

	static Map<String, Object> rj(Review r) {
		return m("id", r.id, "bookid", r.bookId, "anonymous", r.anonymous, "quality", r.star, "createTime", r.createTime,
				"comment", r.comment, "deviceView", r.anonymous ? m("id", 0, "nickname", "匿名") : m("id", r.author.id, "nickname", r.author.nickname),
				"star", r.star);
	}

	static Map<String, Object> dv(Device d) {
		return m("id", d.id, "nickname", d.nickname, "avatarUrl", d.avatarUrl);
	}

	static Map<String, Object> result(Book b) {
		return m("id", b.id, "type", b.type, "url", b.file == null ? null : "http://api.books.example:7890/needauth/book/download?key=" + b.md5,
				"names", String.join(",", b.names), "md5", b.md5, "size", b.size, "createTime", b.created, "modifiedTime", b.modified);
	}

	static List<Object> page(List<Object> l, Map<String, String> p, int limit) {
		int from = (int) Math.min(l.size(), Math.max(0, num(p.get("offset"), 0)));
		int n = (int) num(p.get("limit"), limit);
		return new ArrayList<>(l.subList(from, Math.min(l.size(), from + (n > 0 ? n : limit))));
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(String.valueOf(kv[i]), kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> ok(Object data) {
		return env(200, "ok", data);
	}

	static Map<String, Object> env(int status, String msg, Object data) {
		return m("status", status, "msg", msg, "data", data);
	}

	static <T> T need(T o, String msg) {
		if (o == null) {
			throw new Refuse(404, msg);
		}
		return o;
	}

	static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
	}

	static long num(String s, long def) {
		try {
			return Long.parseLong(trim(s));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	String random(int n, String chars) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(chars.charAt(rnd.nextInt(chars.length())));
		}
		return sb.toString();
	}

	static byte[] png(BufferedImage bi) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", out);
		return out.toByteArray();
	}

	static void form(String s, Map<String, String> p) {
		if (s == null) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
	}

	static void multipart(byte[] body, String ct, Map<String, String> p, Map<String, byte[]> f) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (!bm.find()) {
			return;
		}
		byte[] bd = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int i = indexOf(body, bd, 0);
		while (i >= 0 && i + bd.length + 2 <= body.length && body[i + bd.length] != '-') {
			int hs = i + bd.length + 2, he = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), hs);
			int next = indexOf(body, bd, he + 4);
			if (he < 0 || next < 0) {
				return;
			}
			String head = new String(body, hs, he - hs, StandardCharsets.UTF_8);
			byte[] v = Arrays.copyOfRange(body, he + 4, next - 2);
			Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head), cs = Pattern.compile("charset=([\\w-]+)").matcher(head);
			if (name.find()) {
				if (head.contains("filename=")) {
					f.put(name.group(1), v);
				} else {
					p.put(name.group(1), new String(v, cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8));
				}
			}
			i = next;
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}

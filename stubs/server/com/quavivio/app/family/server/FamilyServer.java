/*
 * Stand-in for the family server: the HTTP API (users, families, positions, alarms, fences, update, cell query,
 * head images) with its state in memory, written from what the app sends and its parsers read; the socket part is
 * SocketServer. Positions come in as BD-09 (fences as WGS-84) and go out as WGS-84.
 */
package com.quavivio.app.family.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FamilyServer implements SocketServer.Listener {
	public static final String HOST = "http://api.tracker.example";
	public static final String DOWNLOAD_URL = HOST + "/download/family.apk";
	/** Quick accounts get the password that the app's registration dialog shows. */
	public static final String FAST_PASSWORD = "666666";
	public static final int SHAKE_RADIUS = 1000;

	public static class Account {
		public String id, password = FAST_PASSWORD, account, userName, sex = "", sign = "", email = "", uHead = "", uType = "";
		/** Per-membership values (qun_remark, qun_phone_num, qun_admin). */
		public String remark = "", phone = "";
		public boolean admin;
		public Family family;
		/** Last position in WGS-84, its fix time; heartTime = last 176/183 (ms). */
		public double lat, lng;
		public long locationTime, heartTime, createTime;
		public int uploads;
	}

	public static class Family {
		public final List<Account> members = new ArrayList<Account>();
		public final List<Fence> fences = new ArrayList<Fence>();
	}

	public static class Fence {
		public String id, name;
		public double lat, lng;
		public int radius;
		/** Member id -> {in_fence, out_fence}. */
		public final Map<String, int[]> flags = new HashMap<String, int[]>();
	}

	public static class Alarm {
		public Account user;
		public int type;
		public double lat, lng;
		public long time;
		public String content, efenceId;
	}

	public static class Invite {
		public String id;
		public Account from, to;
	}

	public final Map<String, Account> users = new LinkedHashMap<String, Account>();
	public final List<Alarm> alarms = new ArrayList<Alarm>();
	public final Map<String, Invite> invites = new HashMap<String, Invite>();
	/** Head image key ("id_n", the uHead's last path part) -> bytes. */
	public final Map<String, byte[]> heads = new HashMap<String, byte[]>();
	/** "mcc,mnc,lac,cid" -> {lat, lng} (WGS-84) for the cell-tower query. */
	public final Map<String, double[]> cells = new HashMap<String, double[]>();
	public String latestVersion = "1.0", description = "";
	public long latestTime = System.currentTimeMillis();
	public byte[] apk = new byte[0];

	private int nextId = 10000, nextNo = 1;
	private long lastAlarm;
	private Set<String> online = new HashSet<String>();
	private final List<Object[]> pushes = new ArrayList<Object[]>();
	private final SocketServer socket = new SocketServer(8824, this);
	private HttpServer http;
	private ExecutorService pool;

	public static void main(String[] args) throws IOException {
		new FamilyServer().start();
		System.out.println("FamilyServer: HTTP on 127.0.0.1:80, socket on 127.0.0.1:8824");
	}

	public void start() throws IOException {
		socket.start();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.setExecutor(pool = Executors.newCachedThreadPool());
		http.start();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		socket.stop();
	}

	public boolean isOnline(String id) {
		return socket.isConnected(id);
	}

	@Override
	public synchronized void onPosition(String uid, double lat, double lng, long time) {
		Account a = users.get(uid);
		if (a != null && time >= a.locationTime) {
			double[] w = toWgs84(lat, lng);
			a.lat = w[0];
			a.lng = w[1];
			a.locationTime = time;
		}
	}

	@Override
	public synchronized void onOnline(String uid) {
		Account a = users.get(uid);
		if (a != null)
			a.heartTime = System.currentTimeMillis();
	}

	/**
	 * The socket is asked (online state, pushes) only outside this object's lock, which its listener calls take.
	 * The path comes from the raw request target, since "//v1/..." would read as an authority.
	 */
	private void serve(HttpExchange ex) throws IOException {
		List<String> ids;
		synchronized (this) {
			ids = new ArrayList<String>(users.keySet());
		}
		Set<String> on = new HashSet<String>();
		for (String id : ids)
			if (socket.isConnected(id))
				on.add(id);
		String u = ex.getRequestURI().toString();
		int qi = u.indexOf('?') < 0 ? u.length() : u.indexOf('?');
		String path = u.substring(0, qi).replaceAll("/+", "/");
		byte[] body = ex.getRequestBody().readAllBytes();
		Object r;
		List<Object[]> out;
		synchronized (this) {
			online = on;
			try {
				r = route(path, query(u.substring(Math.min(qi + 1, u.length()))), ex.getRequestHeaders().getFirst("User-Id"), body,
						ex.getRequestHeaders().getFirst("Content-Type"));
			} catch (RuntimeException e) {
				e.printStackTrace();
				r = fail(String.valueOf(e));
			}
			out = new ArrayList<Object[]>(pushes);
			pushes.clear();
		}
		for (Object[] p : out)
			socket.push((String) p[0], json(p[1]));
		byte[] b = r instanceof String ? ((String) r).getBytes("UTF-8") : r == null ? "not found".getBytes() : (byte[]) r;
		ex.getResponseHeaders().set("Content-Type", r instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(r == null ? 404 : 200, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** Returns the JSON or text reply, the bytes of a file, or null for an unknown path. */
	private Object route(String path, Map<String, String> q, String uid, byte[] body, String type) {
		if (path.startsWith("/head/"))
			return heads.get(path.substring(6, path.lastIndexOf('_')));
		switch (path) {
		case "/download/family.apk":
			return apk;
		case "/v1/common/checkupdate":
			return ok(map("latest_version", latestVersion, "latest_time", latestTime, "description", description,
					"download_url", DOWNLOAD_URL));
		case "/v1/common/location": {
			String[] p = q.get("lbs").split(";");
			for (int i = 1; i < p.length; i++) {
				String[] c = p[i].split(",");
				double[] ll = cells.get(p[0] + "," + c[0] + "," + c[1]);
				if (ll != null)
					return ok(map("lat", ll[0], "lng", ll[1]));
			}
			return fail("未知基站");
		}
		case "/v1/accounts/fast_create":
			return ok(user(register(s(q, "utype")), true));
		case "/v1/accounts/login": {
			Account a = find(s(q, "userID"));
			if (a == null || !a.password.equals(s(q, "pwd")))
				return fail("帐号或密码错误");
			return ok(map("user", user(a, true)));
		}
		}
		Account me = uid == null ? null : users.get(uid);
		if (me == null)
			return fail("用户不存在");
		Family fam = me.family;
		switch (path) {
		case "/v1/accounts/user_info":
			return ok(map("user", user(me, true)));
		case "/v1/accounts/update": {
			Account o = find(s(q, "account"));
			if (o != null && o != me)
				return fail("该帐号已存在");
			me.userName = s(q, "uname");
			me.account = s(q, "account");
			me.sex = s(q, "sex");
			me.sign = s(q, "sign");
			me.email = s(q, "email");
			return ok(null);
		}
		case "/v1/accounts/modifypwd":
			if (!me.password.equals(s(q, "oldpwd")))
				return fail("原密码错误");
			if (!s(q, "newpwd").equals(s(q, "confirmpwd")))
				return fail("两次输入的密码不一致");
			me.password = s(q, "newpwd");
			return ok(null);
		case "/v1/accounts/upload": {
			String b = "--" + type.substring(type.indexOf("boundary=") + 9), s = new String(body, StandardCharsets.ISO_8859_1);
			int from = s.indexOf("\r\n\r\n", s.indexOf(b)) + 4;
			String key = me.id + "_" + ++me.uploads;
			heads.put(key, Arrays.copyOfRange(body, from, s.indexOf("\r\n" + b, from)));
			me.uHead = HOST + "/head/" + key;
			return ok(user(me, true));
		}
		case "/GetUserService": {
			Account f = member(fam, s(q, "friendID"));
			if (f != null)
				f.remark = s(q, "friendMemo");
			return String.valueOf(f != null);
		}
		case "/v1/family/list":
		case "/v1/family/tracking": {
			List<Object> l = new ArrayList<Object>();
			for (Account a : fam.members)
				if (path.endsWith("list"))
					l.add(entry(a));
				else if (a != me)
					l.add(track(a));
			return ok(l);
		}
		case "/v1/family/member_gps": {
			Account a = member(fam, s(q, "member_id"));
			return a == null ? fail("不是家人") : ok(track(a));
		}
		case "/v1/family/search": {
			List<Object> l = new ArrayList<Object>();
			String key = s(q, "key");
			for (Account a : users.values())
				if (a.id.equals(key) || a.account.equals(key))
					l.add(entry(a));
			return ok(l);
		}
		case "/v1/family/shake": {
			final double[] p = toWgs84(d(q, "lat"), d(q, "lng"));
			List<Account> near = new ArrayList<Account>();
			for (Account a : users.values())
				if (a.family != fam && a.locationTime > 0 && distance(p[0], p[1], a.lat, a.lng) <= SHAKE_RADIUS)
					near.add(a);
			Collections.sort(near, new Comparator<Account>() {
				@Override
				public int compare(Account a, Account b) {
					return Double.compare(distance(p[0], p[1], a.lat, a.lng), distance(p[0], p[1], b.lat, b.lng));
				}
			});
			List<Object> l = new ArrayList<Object>();
			for (Account a : near)
				l.add(entry(a));
			return ok(l);
		}
		case "/v1/family/add_member": {
			Account a = users.get(s(q, "memberId"));
			if (a == null)
				return fail("用户不存在");
			if (a.family == fam)
				return fail("已经是家人");
			Invite inv = new Invite();
			inv.id = String.valueOf(nextNo++);
			inv.from = me;
			inv.to = a;
			invites.put(inv.id, inv);
			push(a, 9, name(me) + "邀请您加入家庭", me, "msgId", inv.id);
			return ok(null);
		}
		case "/v1/family/agree_add_member":
		case "/v1/family/refuse_add_member": {
			Invite inv = invites.get(s(q, "msgId"));
			if (inv == null || inv.to != me)
				return fail("请求已失效");
			invites.remove(inv.id);
			if (path.contains("refuse_"))
				push(inv.from, 10, name(me) + "拒绝了您的家庭邀请", me);
			else if (inv.from.family != fam)
				move(me, inv.from.family, me);
			return ok(null);
		}
		case "/v1/family/delMember": {
			Account a = member(fam, s(q, "memberId"));
			if (a == null)
				return fail("不是家人");
			move(a, new Family(), me);
			if (a != me)
				push(a, 8, "您已被移出家庭", me);
			return ok(null);
		}
		case "/v1/family/modify_user": {
			Account a = member(fam, s(q, "member_id"));
			if (a == null)
				return fail("不是家人");
			a.remark = s(q, "name");
			a.phone = s(q, "phone_num");
			return ok(null);
		}
		case "/v1/family/send_alarm": {
			Alarm al = new Alarm();
			al.user = me;
			al.type = (int) d(q, "alarm_info");
			double[] w = toWgs84(d(q, "lat"), d(q, "lng"));
			al.lat = w[0];
			al.lng = w[1];
			al.time = lastAlarm = Math.max(System.currentTimeMillis(), lastAlarm + 1);
			al.efenceId = s(q, "efence_id");
			Fence f = fence(fam, al.efenceId);
			String n = f == null ? "" : f.name;
			al.content = name(me) + (al.type == 9 ? "发出紧急求救!" : al.type == 14 ? "报平安" : al.type == 5 ? "进入安全区域" + n
					: al.type == 6 ? "离开安全区域" + n : "报警");
			alarms.add(al);
			for (Account a : fam.members)
				if (a != me)
					push(a, 3, al.content, me, "alarmId", al.type, "lat", al.lat, "lng", al.lng, "time", al.time);
			return ok(null);
		}
		case "/v1/family/list_msg": {
			List<Object> l = new ArrayList<Object>();
			boolean older = s(q, "pageflag").equals("1");
			long t = (long) d(q, "pagetime");
			for (int i = alarms.size() - 1; i >= 0 && l.size() < d(q, "reqnum"); i--) {
				Alarm al = alarms.get(i);
				if (al.user.family == fam && (!older || al.time < t))
					l.add(map("lat", al.lat, "lng", al.lng, "content", al.content, "alarm_type", al.type, "sysTime", al.time,
							"user", user(al.user, false)));
			}
			return ok(l);
		}
		case "/v1/family/get_efence":
		case "/v1/family/my_efence": {
			List<Object> l = new ArrayList<Object>();
			for (Fence f : fam.fences) {
				Map<String, Object> m = fence(f);
				if (path.contains("my_")) {
					int[] fl = flags(f, me);
					m.put("in_fence", fl[0]);
					m.put("out_fence", fl[1]);
				}
				l.add(m);
			}
			return ok(l);
		}
		case "/v1/family/build_efence":
		case "/v1/family/modify_efence": {
			Fence f = path.contains("build_") ? new Fence() : fence(fam, s(q, "efence_id"));
			if (f == null)
				return fail("安全区域不存在");
			if (f.id == null) {
				f.id = String.valueOf(nextNo++);
				fam.fences.add(f);
			}
			f.name = s(q, "name");
			f.lat = d(q, "lat");
			f.lng = d(q, "lng");
			f.radius = (int) d(q, "radius");
			fenceChanged(fam, me);
			return ok(fence(f));
		}
		case "/v1/family/del_efence": {
			Fence f = fence(fam, s(q, "efence_id"));
			if (f == null)
				return fail("安全区域不存在");
			fam.fences.remove(f);
			fenceChanged(fam, me);
			return ok(null);
		}
		case "/v1/family/efence_member": {
			Fence f = fence(fam, s(q, "efence_id"));
			if (f == null)
				return fail("安全区域不存在");
			List<Object> l = new ArrayList<Object>();
			for (Account a : fam.members) {
				int[] fl = flags(f, a);
				l.add(map("in_fence", fl[0], "out_fence", fl[1], "user", user(a, false)));
			}
			return ok(l);
		}
		case "/v1/family/use_efence": {
			Fence f = fence(fam, s(q, "efence_id"));
			String[] p = s(q, "efence_info").split(",");
			Account a = member(fam, p[0]);
			if (f == null || a == null || p.length < 3)
				return fail("参数错误");
			f.flags.put(a.id, new int[] { Integer.parseInt(p[1]), Integer.parseInt(p[2]) });
			push(a, 5, "安全区域变更", me);
			return ok(null);
		}
		}
		return null;
	}

	/** fast_create: a new account alone in its own family, of which it is the admin. */
	public synchronized Account register(String utype) {
		Account a = new Account();
		a.id = a.account = a.userName = String.valueOf(nextId++);
		a.uType = utype;
		a.createTime = System.currentTimeMillis();
		users.put(a.id, a);
		move(a, new Family(), a);
		return a;
	}

	/** Moves a into family to; both families' other members (not by) are told with msgtype 8. */
	private void move(Account a, Family to, Account by) {
		boolean moved = a.family != null;
		if (moved) {
			a.family.members.remove(a);
			for (Fence f : a.family.fences)
				f.flags.remove(a.id);
			if (!a.family.members.isEmpty())
				a.family.members.get(0).admin = true;
			for (Account m : a.family.members)
				if (m != by)
					push(m, 8, "家庭成员变更", a);
		}
		a.admin = to.members.isEmpty();
		a.remark = "";
		for (Account m : to.members)
			if (m != by)
				push(m, 8, "家庭成员变更", a);
		to.members.add(a);
		a.family = to;
		// the member who moved is told too; a removed member gets its own message
		if (moved && a == by)
			push(a, 8, "家庭成员变更", a);
	}

	private void fenceChanged(Family fam, Account me) {
		for (Account m : fam.members)
			if (m != me)
				push(m, 5, "安全区域变更", me);
	}

	/** Queues a 193 push to "to": msgtype, msg, uid and user of "from", time, then the extra key/value pairs. */
	private void push(Account to, int type, String msg, Account from, Object... extra) {
		Map<String, Object> m = map("msgtype", type, "msg", msg, "uid", from.id, "time", System.currentTimeMillis(),
				"user", user(from, false));
		m.putAll(map(extra));
		pushes.add(new Object[] { to.id, m });
	}

	private Account find(String key) {
		for (Account a : users.values())
			if (a.id.equals(key) || a.account.equals(key))
				return a;
		return null;
	}

	private static Account member(Family fam, String id) {
		for (Account a : fam.members)
			if (a.id.equals(id))
				return a;
		return null;
	}

	private static Fence fence(Family fam, String id) {
		for (Fence f : fam.fences)
			if (f.id.equals(id))
				return f;
		return null;
	}

	private static int[] flags(Fence f, Account a) {
		int[] fl = f.flags.get(a.id);
		return fl == null ? new int[2] : fl;
	}

	private static String name(Account a) {
		return a.remark.length() > 0 ? a.remark : a.userName;
	}

	/** The password only goes to the user itself. */
	private Map<String, Object> user(Account a, boolean self) {
		Map<String, Object> m = map("id", a.id, "userName", a.userName, "qun_remark", a.remark, "qun_phone_num", a.phone,
				"qun_admin", a.admin, "account", a.account, "sex", a.sex, "sign", a.sign, "email", a.email, "uHead", a.uHead,
				"lat", a.lat, "lng", a.lng, "location_time", a.locationTime, "online", online.contains(a.id) ? 1 : 0,
				"createTime", a.createTime, "u_type", a.uType);
		if (self)
			m.put("password", a.password);
		return m;
	}

	private Map<String, Object> entry(Account a) {
		return map("user", user(a, false), "heart_time", a.heartTime);
	}

	private Map<String, Object> track(Account a) {
		Map<String, Object> m = entry(a);
		m.put("server_time", System.currentTimeMillis());
		return m;
	}

	private static Map<String, Object> fence(Fence f) {
		return map("id", f.id, "name", f.name, "lat", f.lat, "lng", f.lng, "radius", f.radius);
	}

	private static String ok(Object data) {
		Map<String, Object> m = map("success", true, "msg", "", "errcode", "");
		if (data != null)
			m.put("data", data);
		return json(m);
	}

	private static String fail(String msg) {
		return json(map("success", false, "msg", msg, "errcode", "1"));
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (sb.charAt(sb.length() - 1) != '{')
					sb.append(',');
				write(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			for (Object e : (List<?>) o) {
				if (sb.charAt(sb.length() - 1) != '[')
					sb.append(',');
				write(sb, e);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			sb.append('"');
			for (char c : String.valueOf(o).toCharArray())
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			sb.append('"');
		}
	}

	/** Query values are URL-encoded UTF-8 ('+' a space); a value that does not decode is kept raw. */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		for (String p : raw.split("&")) {
			int i = p.indexOf('=');
			q.put(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String s(Map<String, String> q, String k) {
		String v = q.get(k);
		return v == null ? "" : v;
	}

	private static double d(Map<String, String> q, String k) {
		try {
			return Double.parseDouble(s(q, k));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.sin(Math.toRadians(lat2 - lat1) / 2), b = Math.sin(Math.toRadians(lng2 - lng1) / 2);
		return 2 * 6378137 * Math.asin(Math.sqrt(a * a + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * b * b));
	}

	/** BD-09 -> WGS-84 {lat, lng}: inverts toBd09 by iteration. */
	public static double[] toWgs84(double lat, double lng) {
		double[] w = { lat, lng };
		for (int i = 0; i < 6; i++) {
			double[] b = toBd09(w[0], w[1]);
			w[0] += lat - b[0];
			w[1] += lng - b[1];
		}
		return w;
	}

	/** WGS-84 -> GCJ-02 (Krasovsky ellipsoid) -> BD-09, the standard public formulas. */
	static double[] toBd09(double lat, double lng) {
		double pi = Math.PI, a = 6378245.0, ee = 0.00669342162296594323, xpi = pi * 3000 / 180;
		double x = lng - 105, y = lat - 35, w = (20 * Math.sin(6 * x * pi) + 20 * Math.sin(2 * x * pi)) * 2 / 3;
		double dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + w
				+ (20 * Math.sin(y * pi) + 40 * Math.sin(y / 3 * pi)) * 2 / 3 + (160 * Math.sin(y / 12 * pi) + 320 * Math.sin(y * pi / 30)) * 2 / 3;
		double dLng = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + w
				+ (20 * Math.sin(x * pi) + 40 * Math.sin(x / 3 * pi)) * 2 / 3 + (150 * Math.sin(x / 12 * pi) + 300 * Math.sin(x / 30 * pi)) * 2 / 3;
		double r = lat / 180 * pi, m = 1 - ee * Math.sin(r) * Math.sin(r), sm = Math.sqrt(m);
		double gLat = lat + dLat * 180 / (a * (1 - ee) / (m * sm) * pi), gLng = lng + dLng * 180 / (a / sm * Math.cos(r) * pi);
		double z = Math.sqrt(gLng * gLng + gLat * gLat) + 0.00002 * Math.sin(gLat * xpi), t = Math.atan2(gLat, gLng) + 0.000003 * Math.cos(gLng * xpi);
		return new double[] { z * Math.sin(t) + 0.006, z * Math.cos(t) + 0.0065 };
	}
}

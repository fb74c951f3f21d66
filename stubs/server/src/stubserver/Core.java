// Stand-in for the CSV club's server, which cannot be had: the machinery (HTTP, store, XML, paging, auth).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/** Store, request parsing, envelopes and paging shared by every handler. */
abstract class Core {
  /** A record: field name to string value. */
  static final class M extends LinkedHashMap<String, String> {
    String g(String k) { String v = get(k); return v == null ? "" : v; }
    M with(String... kv) { for (int i = 0; i < kv.length; i += 2) put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]); return this; }
  }

  static final int PAGE = 10;
  static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
  final Map<String, List<M>> db = new LinkedHashMap<>();
  final M sms = new M();
  final Map<String, byte[]> files = new HashMap<>();
  private final Map<String, Object[]> routes = new HashMap<>(), actions = new HashMap<>();
  HttpServer http;
  int port, seq = 1000;

  interface H { Object h(Req r) throws Exception; }

  /** One request: path, params (query string plus multipart text parts), uploaded files, the signed-in member. */
  static final class Req {
    String path, query = "";
    final M p = new M();
    final M files = new M(); // param name -> stored file key
    M me;
    String p(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
    String user() { return me == null ? "" : me.get("user"); }
    boolean has(String file) { return files.containsKey(file); }
    String f(String file) { return files.g(file); }
  }

  /** Thrown by checks; its XML is the answer. */
  static final class Fail extends RuntimeException {
    final X x;
    Fail(X x) { super(null, null, false, false); this.x = x; }
  }

  /** A binary answer (images, uploaded files, the APK). */
  static final class Bin {
    final String type, name; final byte[] b;
    Bin(String type, byte[] b, String name) { this.type = type; this.b = b; this.name = name; }
  }

  /** A tiny XML tree: leaf text or attributes and children, never mixed. */
  static final class X {
    final String n; final M a = new M(); final List<X> c = new ArrayList<>(); String t;
    X(String n) { this.n = n; }
    X add(String n) { X x = new X(n); c.add(x); return x; }
    X at(String path) { // get or create along a/b/c
      X x = this;
      for (String s : path.split("/")) { X f = null; for (X k : x.c) if (k.n.equals(s)) f = k; x = f != null ? f : x.add(s); }
      return x;
    }
    X leaf(String n, Object v) { add(n).t = v == null ? "" : v.toString(); return this; }
    X leafs(M m) { m.forEach(this::leaf); return this; }
    X attr(String k, String v) { a.put(k, v == null ? "" : v); return this; }
    X set(String path, String v) { at(path).t = v == null ? "" : v; return this; }
    X items(String path, List<M> rows) { X l = at(path); for (M m : rows) l.add("item").leafs(m); return this; }
    void w(StringBuilder b) {
      b.append('<').append(n);
      a.forEach((k, v) -> b.append(' ').append(k).append("=\"").append(esc(v)).append('"'));
      if (c.isEmpty() && t == null) { b.append("/>"); return; }
      b.append('>');
      if (t != null) b.append(esc(t));
      for (X x : c) x.w(b);
      b.append("</").append(n).append('>');
    }
  }

  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // ---- envelopes ----
  static X tag(String type, String value) {
    X s = new X("s2m");
    s.at("body/tag").attr("type", type).attr("value", value);
    return s;
  }
  static X ok(String v) { return tag("success", v); }
  static X err(String v) { return tag("error", v); }
  static X data() { X d = new X("data"); d.set("menu/mproxyurl", ""); return d; }

  /** "name:label" specs: the first blank param fails with the error the screen shows. */
  static void need(Req r, String... specs) {
    for (String s : specs) {
      String[] kv = s.split(":");
      if (r.p(kv[0]).isEmpty()) throw new Fail(err("请填写" + (kv.length > 1 ? kv[1] : kv[0])));
    }
  }
  static <T> T must(T v, String msg) { if (v == null) throw new Fail(err(msg)); return v; }
  static void check(boolean ok, String msg) { if (!ok) throw new Fail(err(msg)); }
  static List<M> rev(List<M> l) { List<M> c = new ArrayList<>(l); Collections.reverse(c); return c; }
  /** Copies the named params into m. */
  static M take(M m, Req r, String... keys) { for (String k : keys) m.put(k, r.p(k)); return m; }
  static String plusYears(String date, int n) { return (num(date.substring(0, 4)) + n) + date.substring(4); }

  /** Puts one page of rows under path/item and the next-page url (empty on the last page) in menu/mproxyurl. */
  X page(Req r, X d, String path, List<M> rows) {
    int pg = Math.max(1, num(r.p("page"))), from = Math.min(rows.size(), (pg - 1) * PAGE), to = Math.min(rows.size(), from + PAGE);
    d.items(path, rows.subList(from, to));
    String q = r.query.replaceAll("(^|&)page=[^&]*", "").replaceAll("^&", "");
    d.set("menu/mproxyurl", to < rows.size() ? abs(r.path + "?" + (q.isEmpty() ? "" : q + "&") + "page=" + (pg + 1)) : "");
    return d;
  }
  X list(Req r, String path, List<M> rows) { return page(r, data(), path, rows); }

  // ---- store ----
  List<M> all(String c) { return db.computeIfAbsent(c, k -> new ArrayList<>()); }
  /** Records of c whose fields equal the given key/value pairs. */
  List<M> find(String c, String... kv) {
    List<M> out = new ArrayList<>();
    for (M m : all(c)) {
      boolean ok = true;
      for (int i = 0; i < kv.length; i += 2) ok &= kv[i + 1].equals(m.g(kv[i]));
      if (ok) out.add(m);
    }
    return out;
  }
  M one(String c, String... kv) { List<M> l = find(c, kv); return l.isEmpty() ? null : l.get(0); }
  M add(String c, String... kv) {
    M m = new M();
    m.put("id", String.valueOf(++seq));
    all(c).add(m.with(kv));
    return m;
  }
  /** A copy of m with the given key/value pairs put on top. */
  static M view(M m, String... kv) {
    M v = new M();
    if (m != null) v.putAll(m);
    return v.with(kv);
  }
  /** Only the named fields of m (missing ones as ""). */
  static M pick(M m, String... keys) {
    M v = new M();
    for (String k : keys) v.put(k, m == null ? "" : m.g(k));
    return v;
  }
  static String g(M m, String k) { return m == null ? "" : m.g(k); }
  static List<M> picks(List<M> l, String... keys) {
    List<M> out = new ArrayList<>();
    for (M m : l) out.add(pick(m, keys));
    return out;
  }

  void load(File f) throws Exception {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) continue;
      Element e = (Element) n;
      M m = new M();
      m.put("id", String.valueOf(++seq));
      NamedNodeMap at = e.getAttributes();
      for (int i = 0; i < at.getLength(); i++) m.put(at.item(i).getNodeName(), at.item(i).getNodeValue());
      String text = e.getTextContent().trim();
      if (!text.isEmpty()) m.put("content", text.replaceAll("\\s*\n\\s*", "\n"));
      all(e.getTagName()).add(m);
    }
  }

  // ---- http ----
  void on(String path, boolean member, H h) { routes.put(path, new Object[]{member, h}); }
  void act(String name, boolean member, H h) { actions.put(name, new Object[]{member, h}); }

  /** The single dispatcher behind every action servlet: picks the handler by the action param. */
  Object action(Req r) throws Exception {
    Object[] a = actions.get(r.p("action"));
    if (a == null) return err("未知操作:" + r.p("action"));
    if ((Boolean) a[0] && r.me == null) return err("请先登录");
    return ((H) a[1]).h(r);
  }

  synchronized void handle(HttpExchange ex) throws IOException {
    Req r = new Req();
    Object out;
    try {
      URI u = ex.getRequestURI();
      r.path = u.getRawPath();
      r.query = u.getRawQuery() == null ? "" : u.getRawQuery();
      parseQuery(r.query, r.p);
      byte[] body = ex.getRequestBody().readAllBytes();
      String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
      if (ct.startsWith("multipart/")) multipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), r);
      else if (ct.startsWith("application/x-www-form-urlencoded")) parseQuery(new String(body, UTF8), r.p);
      r.me = auth(ex.getRequestHeaders().getFirst("Authorization"));
      Object[] rt = routes.get(r.path);
      if (rt == null) rt = routes.get(r.path.substring(0, r.path.lastIndexOf('/') + 1) + "*");
      if (rt == null) out = new Bin("text/plain; charset=UTF-8", ("没有这个地址: " + r.path).getBytes(UTF8), null);
      else if ((Boolean) rt[0] && r.me == null) out = err(ex.getRequestHeaders().containsKey("Authorization") ? "用户名或密码错误" : "请先登录");
      else out = ((H) rt[1]).h(r);
    } catch (Fail f) {
      out = f.x;
    } catch (Exception e) {
      e.printStackTrace();
      out = err("服务器错误:" + e);
    }
    byte[] b; String type;
    if (out instanceof X) {
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      ((X) out).w(sb);
      b = sb.toString().getBytes(UTF8); type = "text/xml; charset=UTF-8";
    } else if (out instanceof Bin) {
      Bin bin = (Bin) out; b = bin.b; type = bin.type;
      if (bin.name != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename*=utf-8 " + enc(bin.name));
    } else { b = String.valueOf(out).getBytes(UTF8); type = "text/html; charset=UTF-8"; }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(out instanceof Bin && ((Bin) out).type.startsWith("text/plain") ? 404 : 200, b.length);
    try (OutputStream o = ex.getResponseBody()) { o.write(b); }
  }

  /** Bare Base64 of user:password (whitespace stripped, optional "Basic "), matched against the members. */
  M auth(String h) {
    if (h == null) return null;
    try {
      String s = h.trim();
      if (s.regionMatches(true, 0, "Basic ", 0, 6)) s = s.substring(6);
      String up = new String(Base64.getDecoder().decode(s.replaceAll("\\s", "")), UTF8);
      int i = up.indexOf(':');
      return i < 0 ? null : one("member", "user", up.substring(0, i), "password", up.substring(i + 1));
    } catch (IllegalArgumentException e) { return null; }
  }

  static void parseQuery(String q, M p) {
    for (String kv : q.split("&")) {
      if (kv.isEmpty()) continue;
      int i = kv.indexOf('=');
      p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
    }
  }

  /** multipart/form-data: text parts become params, file parts are kept in files and named in r.files. */
  void multipart(byte[] b, String boundary, Req r) {
    String s = new String(b, StandardCharsets.ISO_8859_1), bd = "--" + boundary;
    int i = s.indexOf(bd);
    while (i >= 0 && !s.startsWith("--", i + bd.length())) {
      int st = i + bd.length() + 2, he = s.indexOf("\r\n\r\n", st), next = s.indexOf("\r\n" + bd, he);
      if (he < 0 || next < 0) break;
      String head = new String(s.substring(st, he).getBytes(StandardCharsets.ISO_8859_1), UTF8);
      String name = between(head, "name=\""), fn = between(head, "filename=\"");
      byte[] v = Arrays.copyOfRange(b, he + 4, next);
      if (fn == null) r.p.put(name, new String(v, UTF8));
      else r.files.put(name, store(fn, v));
      i = next + 2;
    }
  }
  static String between(String s, String start) {
    int i = s.indexOf(start);
    return i < 0 ? null : s.substring(i + start.length(), s.indexOf('"', i + start.length()));
  }
  /** Keeps an upload; its key ends with the file's extension and is served at /csv/file/KEY. */
  String store(String filename, byte[] v) {
    String key = "f" + (++seq) + (filename.contains(".") ? filename.substring(filename.lastIndexOf('.')) : "");
    files.put(key, v);
    return key;
  }

  // ---- small helpers ----
  String abs(String path) { return "http://localhost:" + port + path; }
  /** Image url for a stored upload key or a seed image name (drawn as a solid PNG). */
  String pic(String ref) {
    if (ref == null || ref.isEmpty()) return "";
    return files.containsKey(ref) ? abs("/csv/file/" + ref) : abs("/csv/img/" + enc(ref) + ".png");
  }
  static String enc(String s) { return URLEncoder.encode(s, UTF8); }
  static String dec(String s) { return URLDecoder.decode(s, UTF8); }
  static int num(String s) { try { return (int) Double.parseDouble(s.trim()); } catch (Exception e) { return 0; } }
  static double dbl(String s) { try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; } }
  static String money(double d) { return String.format("%.2f", d); }
  static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }
  static String today() { return now().substring(0, 10); }
  static String md5(String s) {
    try {
      StringBuilder b = new StringBuilder();
      for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) b.append(String.format("%02x", x));
      return b.toString();
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  /** A solid PNG whose colour comes from the name: 16x16, or a 48x16 banner for a survey picture. */
  static byte[] png(String name) {
    try {
      int w = name.startsWith("survey") ? 48 : 16;
      java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
      for (int i = 0; i < w * 16; i++) img.setRGB(i % w, i / w, name.hashCode() & 0x7f7f7f | 0x404040);
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      javax.imageio.ImageIO.write(img, "png", o);
      return o.toByteArray();
    } catch (IOException e) { throw new UncheckedIOException(e); }
  }
}

// Stand-in for the CSV club's server, which cannot be had: every url_* of the app, answered from
// the seed data (stubs/server/data.xml) and from what earlier calls stored. Plain JDK only.
package stubserver;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;

/** The club server stand-in: public API, user, payment and forum calls (the rest is in Business). */
public class StubServer extends Business {

  // ---- public API (tests and main) ----
  /** Starts on 127.0.0.1:port (0 = any free port), seeded afresh from stubs/server/data.xml (or the file in -Dstubserver.data). */
  public static StubServer start(int port) {
    try {
      StubServer s = new StubServer();
      s.load(new File(System.getProperty("stubserver.data", "stubs/server/data.xml")));
      s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      s.http.createContext("/", s::handle);
      s.http.start();
      s.port = s.http.getAddress().getPort();
      return s;
    } catch (Exception e) { throw new IllegalStateException("stub server failed to start: " + e, e); }
  }

  /** Arguments: [port, default 18080] [data file]. */
  public static void main(String[] a) {
    if (a.length > 1) System.setProperty("stubserver.data", a[1]);
    System.out.println("stand-in server on " + start(a.length > 0 ? Integer.parseInt(a[0]) : 18080).abs("/"));
  }

  public void stop() { http.stop(0); }
  public int port() { return port; }
  /** The records of a collection (member, topic, reply, order, payment, apply, mating, booking, dog, ...): a copied list of the live records. */
  public synchronized List<Map<String, String>> records(String collection) { return new ArrayList<>(all(collection)); }
  /** The live record of a member by user name (balance, phone, nickname, membertype, expire, ...), or null. */
  public synchronized Map<String, String> member(String user) { return mem(user); }
  /** The last SMS code sent to this phone, or null. */
  public synchronized String lastSmsCode(String phone) { return sms.get(phone); }

  StubServer() {
    pages(); user(); pay(); bbs(); dogs(); breed(); more();
    for (String p : List.of("EditCsvClient", "EditCsvClient/header", "SendMobileCode", "Register", "ErrorLog", "Pay", "Recharge", "AllServlet",
        "BbsCard", "BbsCheck", "BreedVideo", "BreedForeign", "Nearby", "MatchApply")) on("/servlet/" + p, false, this::action); // each dispatches on "action"
  }

  // ---- 2.1 user, register, settings, update ----
  static final String[] PROFILE = {"sex", "name", "birthdate", "card", "province", "city", "district", "address", "zip", "email"};

  void user() {
    on("/csv/user/info", true, r -> {
      X d = data();
      M info = view(pick(r.me, "membertype", "isSearch", "upgrade", "balance", "membernumber", "expire"),
          "name", nick(r.user()), "img", avatar(r.user()), "approvephone", r.me.g("phone"), "title", r.me.g("kennel"), "username", r.user());
      if (r.me.g("phone").isEmpty()) info.remove("approvephone"); // left out, as a value the server doesn't have
      d.at("info").leafs(info);
      d.at("mybbs").add("item").leafs(counts(r.user()));
      return d;
    });
    on("/csv/user/message", true, r -> {
      List<M> l = new ArrayList<>(find("message", "member", r.user()));
      l.removeIf(m -> !m.g("type").startsWith(r.p("type")));
      return list(r, "list", rev(l)).set("info/mnum", "" + l.stream().filter(m -> !"1".equals(m.g("read"))).count());
    });
    on("/csv/user/registermember", true, r -> {
      X d = data().items("catalog", picks(all("membertype"), "catalogId", "catalogName")).items("csvclub", picks(all("club"), "csvclubId", "csvclubName"));
      d.at("info").leafs(view(pick(r.me, PROFILE), "mobile", r.me.g("phone")));
      return d;
    });
    on("/csv/user/detail", true, r -> {
      X d = data(), i = d.at("info");
      if (r.me.g("phone").isEmpty()) i.attr("type", "error").attr("value", "请先绑定手机号");
      else i.leafs(view(pick(r.me, PROFILE), "id", r.me.g("id"), "membernumber", r.me.g("membernumber"), "mobile", r.me.g("phone")));
      return d;
    });
    on("/csv/user/level", true, r -> withEl("info", view(pick(r.me, "id", "name", "membernumber"), "housename", r.me.g("kennel"),
        "status", r.me.g("levelStatus").isEmpty() ? "正常" : r.me.g("levelStatus"), "type", "犬舍会员".equals(r.me.g("membertype")) ? "0" : "1")));
    on("/csv/setting", false, r -> {
      X d = data();
      all("page").stream().filter(p -> !p.g("setting").isEmpty()).sorted(Comparator.comparing(p -> p.g("setting")))
          .forEach(p -> d.add("item").leaf("title", p.g("title")).leaf("url", abs("/csv/page/" + p.g("name"))));
      return d;
    });
    on("/csv/setting/update", false, r -> {
      M v = Collections.max(all("version"), Comparator.comparing(x -> String.format("%4s%4s%4s", (Object[]) (x.g("version") + "..").split("\\.", 3))));
      return data().leaf("version", v.g("version")).leaf("url", abs("/csv/download/csv-" + v.g("version") + ".apk")).leaf("info", v.g("content")).leaf("date", v.g("date"));
    });
    act("errorLog", true, r -> {
      check(r.has("logfile"), "没有日志文件");
      add("errorlog", "member", r.user(), "file", r.f("logfile"), "date", now());
      return ok("上传成功");
    });
    act("sendMobile", false, r -> {
      String mobile = r.p("mobile"), code = String.format("%06d", new Random().nextInt(1000000));
      check(mobile.matches("1\\d{10}"), "请输入正确的手机号");
      sms.put(mobile, code);
      System.out.println("[SMS] " + mobile + " 验证码 " + code);
      X s = ok("验证码已发送");
      s.at("body/tag/list/item").attr("id", md5(code));
      return s;
    });
    act("memberValidation", false, r -> {
      need(r, "member:用户名");
      return mem(r.p("member")) != null ? err("用户名已存在") : ok("用户名可用");
    });
    act("register", false, r -> {
      need(r, "member:用户名", "password:密码", "firstname:姓名", "card:身份证号", "sex:性别", "approvePhone:手机号");
      check(r.p("member").matches("(?=.*[A-Za-z])[A-Za-z0-9]{6,}"), "用户名只能是字母或字母和数字混合，6位以上");
      check(r.p("password").length() >= 6, "密码至少6位");
      check(mem(r.p("member")) == null, "用户名已存在");
      take(add("member", "user", r.p("member"), "name", r.p("firstname"), "nickname", r.p("firstname"), "phone", r.p("approvePhone"), "balance", "0.00",
          "membertype", "网络会员", "upgrade", "是", "isSearch", "否", "moderator", "0"), r, "password", "card", "sex", "province", "city", "district", "address");
      return ok("注册成功");
    });
    act("updatenickname", true, r -> {
      need(r, "nickname:昵称");
      r.me.put("nickname", r.p("nickname"));
      return ok("修改成功");
    });
    act("updatePhoto", true, r -> {
      check(r.has("photo"), "请选择头像");
      r.me.put("img", r.f("photo"));
      return ok("上传成功");
    });
    act("houseCValidation", true, r -> {
      need(r, "doghouseC:犬舍名");
      return kennelTaken(r) ? err("犬舍名已被使用") : ok("犬舍名可用");
    });
    act("upgradeMember", true, r -> {
      need(r, "catalogId:会员类型", "firstname:姓名", "card:身份证号", "sex:性别", "birthdate:出生日期", "address:地址");
      M type = must(one("membertype", "catalogId", r.p("catalogId")), "会员类型不存在");
      if (r.p("catalogId").equals("70")) {
        need(r, "doghouseC:犬舍中文名");
        check(!kennelTaken(r), "犬舍名已被使用");
      }
      take(r.me, r, "birthdate", "card", "sex", "province", "city", "district", "address", "zip", "email", "introducer", "csvclubId", "catalogId", "mobile")
          .with("name", r.p("firstname"), "kennel", r.p("doghouseC"), "membertype", type.g("catalogName"), "upgrade", "否");
      order(r, type, dbl(type.g("fee")), "入会申请:" + type.g("catalogName"), "会员入会费");
      return ok("提交成功");
    });
    act("memberPhoto", true, r -> {
      check(r.p("type").matches("front|back|inch"), "照片类型不正确");
      check(r.has("photo"), "请选择照片");
      r.me.put("photo_" + r.p("type"), r.f("photo"));
      if (!r.p("type").equals("front")) return ok("上传成功");
      r.me.with("issuanceDate", today(), "expirationDate", plusYears(today(), 10)); // stands in for reading the ID card
      return withEl("info", pick(r.me, "issuanceDate", "expirationDate"));
    });
    act("updateMember", true, r -> {
      need(r, "province:省份", "city:城市", "address:地址", "mobile:手机号");
      take(r.me, r, "province", "city", "district", "address", "zip", "email").put("phone", r.p("mobile"));
      return ok("更新成功");
    });
    act("passwordValidation", true, r -> r.me.g("password").equals(r.p("password")) ? ok("验证通过") : err("密码不正确"));
    H bind = r -> {
      check(r.p("mobile").matches("1\\d{10}"), "请输入正确的手机号");
      check(all("member").stream().noneMatch(m -> m != r.me && m.g("phone").equals(r.p("mobile"))), "该手机号已被其他会员绑定");
      r.me.put("phone", r.p("mobile"));
      return ok("绑定成功");
    };
    act("bindingPhone", true, bind);
    act("unbundlingPhone", true, bind);
    on("/csv/user/card", true, r -> withEl("info", view(pick(r.me, "membernumber", "name", "membertype", "balance"), "validdate", r.me.g("expire"))));
    act("uploadInfo", true, r -> { // InfoActivity: a document with its photo
      need(r, "title:资料名称");
      check(r.has("photo"), "请选择资料照片");
      add("document", "member", r.user(), "title", r.p("title"), "info", r.p("info"), "photo", r.f("photo"), "date", now());
      return ok("上传成功");
    });
    on("/jsp/csvclub/csvclient/me/delivery.jsp", true, r -> list(r, "list", rev(picks(find("delivery", "member", r.user()), "title", "company", "number", "date", "state"))));
    act("updatePassword", true, r -> {
      need(r, "oldpassword:原密码", "password:新密码");
      check(r.me.g("password").equals(r.p("oldpassword")), "原密码不正确");
      check(r.p("password").length() >= 6, "密码至少6位");
      r.me.put("password", r.p("password"));
      return ok("修改成功");
    });
    act("destroyMember", true, r -> {
      all("member").remove(r.me);
      return ok("账户已注销");
    });
    act("memberRegisterFee", true, r -> withItem(payRecord(must(find("order", "member", r.user(), "state", "待支付").stream()
        .filter(o -> one("membertype", "catalogId", o.g("catalogId")) != null).findFirst().orElse(null), "没有待缴的会费"))));
    act("memberLevelChange", true, r -> {
      check(!"已申请".equals(r.me.g("levelStatus")), "已提交过申请，请等待工作人员联系");
      r.me.put("levelStatus", "已申请");
      tellStatus(r.user(), "会员级别变更申请", "已收到您的申请，工作人员会尽快与您联系。");
      return ok("提交成功");
    });
  }

  boolean kennelTaken(Req r) { return all("member").stream().anyMatch(m -> m != r.me && m.g("kennel").equals(r.p("doghouseC"))); }

  // ---- 2.2 recharge, pay, orders ----
  void pay() {
    on("/csv/pay/list", true, r -> list(r, "list", rev(picks(find("payment", "member", r.user()), "td", "money", "date", "changetype", "state"))));
    on("/csv/pay/before", true, r -> {
      String no = payNo();
      X d = data().leaf("alipayId", no).leaf("validBalance", r.me.g("balance"));
      for (M f : find("fee", "action", "pay")) d.at("list").add("item").leafs(view(pick(f, "catalogId", "catalogName", "balance"),
          "alipaynotify", notify(no, "alipay") + "&catalogId=" + f.g("catalogId"), "wxpaynotify", notify(no, "wxpay") + "&catalogId=" + f.g("catalogId")));
      return d;
    });
    for (String a : List.of("recharge", "commonpay", "paying", "accountpay", "appointmentPay", "applysale", "applySaleOrderPay")) act(a, true, this::pay);
    on("/csv/pay/notify", false, r -> { // the payment gateway's callback (alipaynotify / wxpaynotify)
      M p = one("payment", "td", r.p("no")), o = one("order", "alipayId", r.p("no"));
      if (p == null) add("payment", "member", must(o, "支付单不存在").g("member"), "td", r.p("no"), "money", o.g("balance"), "date", now(),
          "changetype", o.g("catalogName"), "state", "待支付", "catalogId", o.g("catalogId"));
      settle(r.p("no"));
      return ok("success");
    });
    on("/servlet/WxPrepay", true, r -> { // stands in for WeChat's unified order: a prepay id for a registered payment
      M p = must(one("payment", "td", r.p("no"), "member", r.user()), "支付单不存在");
      return withItem(new M().with("prepayid", "wx" + md5(p.g("td")).substring(0, 20), "no", p.g("td"), "price", p.g("money")));
    });
    on("/csv/user/renew", true, r -> {
      check(!r.me.g("expire").isEmpty(), "请先成为正式会员");
      M f = one("fee", "kind", "renew");
      String no = payNo(), exp = r.me.g("expire");
      X d = data();
      d.at("list").add("item").leafs(view(pick(f, "catalogId", "catalogName"), "date", exp, "year", plusYears(exp, 1).substring(0, 4), "yearnum", "1",
          "balance", r.me.g("balance"), "paycost", f.g("balance"), "money", f.g("balance"), "isaccount", "是", "alipayId", no,
          "alipaynotify", notify(no, "alipay"), "wxpaynotify", notify(no, "wxpay")));
      return d;
    });
    on("/csv/order/list", true, r -> list(r, "list", rev(find("order", "member", r.user()).stream().map(this::orderView).toList())));
    on("/csv/order/view", true, r -> withItem(orderView(must(own(r, "order", "id"), "订单不存在"))));
    on("/csv/order/pay", true, r -> withItem(payRecord(must(own(r, "order", "id"), "订单不存在"))));
    on("/csv/order/submit", true, r -> {
      M o = must(own(r, "order", "id"), "订单不存在");
      check("点击确认订单".equals(o.g("state")), "该订单无需确认");
      o.put("state", "已完成");
      return ok("已确认");
    });
    act("verifyOrder", true, r -> { // errors go in data/item, as the signing screen reads them
      M o = own(r, "order", "id");
      String msg = o == null ? "订单不存在" : !r.has("photo") ? "请先签字" : null;
      if (msg == null) {
        o.with("signStatus", "已签字", "signature", r.f("photo"));
        if (o.g("state").contains("签字")) o.put("state", "待支付");
      }
      X d = data();
      d.at("item").attr("type", msg == null ? "success" : "error").attr("value", msg == null ? "签字成功" : msg);
      return d;
    });
  }

  M orderView(M o) {
    String id = o.g("id");
    return view(pick(o, "id", "title", "catalogId", "catalogName", "balance", "date", "state", "info", "signStatus"), "applytype", "在线申请",
        "url", abs("/csv/order/view?id=" + id), "payurl", abs("/csv/order/pay?id=" + id), "submit", abs("/csv/order/submit?id=" + id));
  }

  /** Registers the payment of alipayId (paymentType 1 支付宝, 2 微信, 3 账户余额); action accountpay then takes it from the account balance. */
  X pay(Req r) {
    need(r, "alipayId:支付单号");
    String no = r.p("alipayId"), act = r.p("action"), years = r.p("yearnum");
    M o = one("order", "alipayId", no), p = one("payment", "td", no);
    check(o == null || o.g("member").equals(r.user()), "订单不存在");
    check(p == null || !p.g("state").equals("已支付"), "该订单已支付");
    check(o == null || o.g("state").equals("待支付"), o == null || o.g("state").contains("签字") ? "请先签字" : "该订单无需支付");
    M fee = one("fee", "catalogId", o != null ? o.g("catalogId") : p != null ? p.g("catalogId") : r.p("catalogId"));
    M goods = act.equals("applysale") ? one("goods", "no", r.p("no")) : null;
    String kind = fee == null ? "" : fee.g("kind");
    if (years.isEmpty()) years = "" + Math.max(1, num(r.p("year")) - num((r.me.g("expire") + today()).substring(0, 4))); // "year" = paid up to
    // the server's own price where it has one: the order, the registered payment, the yearly fee, the goods
    double amt = o != null ? dbl(o.g("balance")) : p != null ? dbl(p.g("money")) : kind.equals("renew") ? Math.max(1, num(years)) * dbl(fee.g("balance"))
        : goods != null ? Math.max(1, num(r.p("num"))) * dbl(goods.g("hyj")) : dbl(r.p("balance").isEmpty() ? r.p("money") : r.p("balance"));
    check(amt > 0, "请输入正确的金额");
    boolean account = act.equals("accountpay");
    check(!account || !kind.equals("topup"), "充值不能使用账户余额支付");
    check(!account || dbl(r.me.g("balance")) >= amt, "账户余额不足");
    if (p == null) p = add("payment", "member", r.user(), "td", no, "money", money(amt), "date", now(), "state", "待支付",
        "changetype", o != null ? o.g("catalogName") : fee != null ? fee.g("catalogName") : r.p("info"),
        "catalogId", o != null ? o.g("catalogId") : r.p("catalogId"), "action", act, "years", years, "info", r.p("info"));
    p.put("paymentType", r.p("paymentType"));
    if (!account) return ok("提交成功");
    r.me.put("balance", money(dbl(r.me.g("balance")) - amt));
    settle(no);
    return ok("支付成功");
  }

  /** Marks a payment paid and applies it: top-up, membership years, entry fee, or the order and what hangs on it. */
  void settle(String no) {
    M p = one("payment", "td", no);
    if (p == null || "已支付".equals(p.g("state"))) return;
    p.put("state", "已支付");
    M m = mem(p.g("member")), fee = one("fee", "catalogId", p.g("catalogId")), o = one("order", "alipayId", no);
    String kind = fee == null ? "" : fee.g("kind");
    if (m != null && kind.equals("topup")) m.put("balance", money(dbl(m.g("balance")) + dbl(p.g("money"))));
    if (m != null && kind.equals("renew")) m.put("expire", plusYears(m.g("expire").isEmpty() ? today() : m.g("expire"), Math.max(1, num(p.g("years")))));
    if (m != null && m.g("expire").isEmpty() && one("membertype", "catalogId", p.g("catalogId")) != null) // entry fee paid: a formal member now
      m.with("expire", plusYears(today(), 1), "membernumber", "CSV" + today().substring(0, 4) + (++seq));
    if (o != null) o.put("state", "已支付");
    for (String c : List.of("apply", "booking", "mating", "entry")) for (M x : find(c, "alipayId", no)) x.put("states", "已支付，待审核");
    tellStatus(p.g("member"), "支付成功", p.g("changetype") + " 已支付 ￥" + p.g("money"));
  }

  void tellStatus(String member, String title, String content) {
    add("message", "member", member, "type", "3", "title", title, "content", content, "date", now(), "read", "0");
  }

  // ---- 2.3 forum ----
  /** Topics of a column and/or member (null = any), pinned first then newest, filtered by title / cardnickname; only approved ones except in one's own list. */
  List<M> topics(Req r, String column, String member) {
    return all("topic").stream().filter(t -> (column == null || t.g("column").equals(column)) && (member == null || t.g("member").equals(member))
            && (t.g("isShow").equals("1") || r.user().equals(member)) && t.g("name").contains(r.p("title")) && nick(t.g("member")).contains(r.p("cardnickname")))
        .sorted(Comparator.comparing((M t) -> yes(t.g("pinned").equals("1")) + t.g("date")).reversed()).map(t -> topicView(t, r)).toList();
  }

  /** What every forum tab reads: menu rights, counters, the survey banner, and the topics under both top/item and list/item. */
  X forum(Req r, List<M> rows, boolean create) {
    X d = page(r, page(r, data(), "top", rows), "list", rows);
    d.set("menu/iscreate", yes(create && r.me != null)).set("menu/ischeck", yes(mod(r)));
    d.at("mybbs").add("item").leafs(counts(r.user()));
    for (M s : all("survey")) d.at("survey").add("item").leafs(view(pick(s, "type", "parameter", "isShow"), "url", abs(s.g("url")), "img", pic(s.g("img"))));
    return d;
  }

  M fan(String user) {
    String info = abs("/csv/bbs/member?member=" + enc(user));
    return new M().with("id", user, "nickname", nick(user), "img", avatar(user), "memberConcern", user, "fansnum", n(find("follow", "target", user)),
        "cardnum", n(find("topic", "member", user, "isShow", "1")), "concernnum", n(find("follow", "member", user)), "url", info, "urlinfo", info);
  }

  /** Adds the row if missing, removes it if there; true when added. */
  boolean toggle(String c, String... kv) {
    M m = one(c, kv);
    if (m == null) add(c, kv);
    else all(c).remove(m);
    return m == null;
  }

  /** A forum message to a member (not to oneself). */
  void tell(String to, Req r, String card, String reply, String content) {
    if (!to.equals(r.user()) && mem(to) != null) add("bbsmsg", "to", to, "from", r.user(), "card", card, "reply", reply, "content", content, "date", now());
  }

  String uploads(Req r) {
    StringJoiner j = new StringJoiner(",");
    for (int i = 1; i <= 9; i++) if (r.has("photo" + i)) j.add(r.f("photo" + i));
    return j.toString();
  }

  M topic(Req r, String key) { return must(one("topic", "id", r.p(key)), "帖子不存在"); }

  void bbs() {
    on("/csv/bbs/board", false, r -> { // columns in list/item, the first column's topics in top/item
      List<M> cols = all("column").stream().sorted(Comparator.comparing(c -> num(c.g("ord")))).toList();
      X d = forum(r, topics(r, cols.get(0).g("id"), null), true);
      d.at("list").c.clear();
      d.items("list", cols.stream().map(c -> new M().with("id", c.g("id"), "name", c.g("name"), "url", columnUrl(c.g("id")), "img", pic(c.g("img")))).toList());
      for (M b : all("banner")) d.at("images").add("image").leaf("image", pic(b.g("image"))).leaf("url", abs(b.g("url"))).leaf("title", b.g("title"));
      return d;
    });
    on("/jsp/csvclub/csvclient/me/bbs/card.jsp", false, r -> forum(r, topics(r, must(one("column", "id", r.p("id")), "栏目不存在").g("id"), null), true));
    on("/csv/bbs/mine", true, r -> forum(r, topics(r, null, r.user()), false));
    on("/csv/bbs/member", true, r -> {
      String u = must(mem(r.p("member")), "会员不存在").g("user");
      X d = list(r, "list", topics(r, null, u).stream().filter(t -> t.g("isShow").equals("1")).toList());
      d.at("mybbs").add("item").leafs(view(pick(counts(u), "fans", "likes"), "img", avatar(u), "nickname", nick(u)));
      return d;
    });
    on("/csv/bbs/check", true, r -> {
      check(mod(r), "没有审核权限");
      return list(r, "list", find("topic", "isShow", "0").stream().map(t -> topicView(t, r)).toList());
    });
    on("/csv/bbs/at", true, r -> list(r, "list", all("member").stream().filter(m -> m != r.me).map(m -> pick(fan(m.g("user")), "id", "nickname", "img")).toList()));
    on("/csv/bbs/concern", true, r -> list(r, "list", find("follow", "member", r.user()).stream().map(f -> fan(f.g("target"))).toList()));
    on("/csv/bbs/favorite", true, r -> list(r, "list", find("favorite", "member", r.user()).stream().map(f -> one("topic", "id", f.g("card")))
        .filter(Objects::nonNull).map(t -> topicView(t, r)).toList()));
    on("/csv/bbs/message", true, r -> list(r, "list", rev(find("bbsmsg", "to", r.user()).stream().map(m -> new M().with("id", m.g("id"),
        "nickname", nick(m.g("from")), "img", avatar(m.g("from")), "name", g(one("topic", "id", m.g("card")), "name"), "content", m.g("content"),
        "date", m.g("date"), "replyMessageId", m.g("reply"), "isdelete", "1")).toList())));
    act("bbsliked", true, r -> ok(toggle("like", "member", r.user(), "card", topic(r, "objectId").g("id")) ? "点赞成功" : "已取消点赞"));
    act("bbscollection", true, r -> { // removing works for deleted topics too
      check(one("topic", "id", r.p("cardId")) != null || one("favorite", "member", r.user(), "card", r.p("cardId")) != null, "帖子不存在");
      return ok(toggle("favorite", "member", r.user(), "card", r.p("cardId")) ? "收藏成功" : "已取消收藏");
    });
    H top = r -> {
      M t = topic(r, "cardId");
      check(mod(r), "没有置顶权限");
      t.put("pinned", yes(r.p("action").equals("topcard")));
      return ok("操作成功");
    };
    act("topcard", true, top);
    act("notopcard", true, top);
    act("deletecard", true, r -> {
      M t = topic(r, "cardId");
      check(t.g("member").equals(r.user()) || mod(r), "只能删除自己的帖子");
      all("topic").remove(t);
      all("reply").removeAll(find("reply", "card", t.g("id")));
      return ok("删除成功");
    });
    act("addreplyMessage", true, r -> {
      need(r, "cardId:帖子", "content:回复内容");
      M t = topic(r, "cardId"), rep = add("reply", "card", t.g("id"), "member", r.user(), "date", now(), "parent", "", "imgs", uploads(r), "content", r.p("content"));
      for (String to : new LinkedHashSet<>(List.of(t.g("member"), r.p("noticeMember")))) tell(to, r, t.g("id"), rep.g("id"), r.p("content"));
      return ok("回复成功");
    });
    act("addSecondReplyMessage", true, r -> {
      need(r, "objectId:回复", "content:回复内容");
      M p = must(one("reply", "id", r.p("objectId")), "该回复已删除");
      add("reply", "card", p.g("card"), "member", r.user(), "date", now(), "parent", p.g("id"), "imgs", "", "content", r.p("content"));
      for (String to : new LinkedHashSet<>(List.of(p.g("member"), r.p("noticeMember")))) tell(to, r, p.g("card"), p.g("id"), r.p("content"));
      return ok("回复成功");
    });
    act("deletereplyMessage", true, r -> {
      M p = must(one("reply", "id", r.p("replyId")), "该回复已删除");
      check(p.g("member").equals(r.user()) || mod(r), "只能删除自己的回复");
      all("reply").remove(p);
      all("reply").removeAll(find("reply", "parent", p.g("id")));
      return ok("删除成功");
    });
    act("bbsconcern", true, r -> {
      String m = must(mem(r.p("memberConcern")), "会员不存在").g("user");
      check(!m.equals(r.user()), "不能关注自己");
      return ok(toggle("follow", "member", r.user(), "target", m) ? "关注成功" : "已取消关注");
    });
    act("checkcard", true, r -> {
      M t = topic(r, "cardId");
      check(mod(r), "没有审核权限");
      check(r.p("isShow").matches("[12]"), "请选择审核结果");
      t.put("isShow", r.p("isShow"));
      tell(t.g("member"), r, t.g("id"), "", "您的帖子《" + t.g("name") + "》" + (r.p("isShow").equals("1") ? "已通过审核" : "未通过审核"));
      return ok("审核完成");
    });
    act("addcard", true, r -> { // posting a topic (the app's ReplyActivity); it waits for review
      need(r, "columnId:栏目", "title:标题", "content:内容");
      must(one("column", "id", r.p("columnId")), "栏目不存在");
      add("topic", "column", r.p("columnId"), "member", r.user(), "name", r.p("title"), "content", r.p("content"), "date", now(),
          "isShow", "0", "videoPath", r.has("video") ? r.f("video") : r.f("videofile"), "videoImg", r.f("videoImg"), "imgs", uploads(r));
      X x = ok("发布成功，请等待审核");
      x.at("body/tag").attr("isShow", "0"); // the app announces the review when the tag says isShow="0"
      return x;
    });
  }
}

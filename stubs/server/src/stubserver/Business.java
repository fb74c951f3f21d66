// Stand-in for the CSV club's server, which cannot be had: dogs, breeding business, matches, mall, media and nearby.
package stubserver;

import java.util.*;
import java.util.function.*;
import java.util.regex.*;

/** Dog records and rankings, the breeding-business forms, matches, mall and survey, magazine, news, videos, nearby kennels. */
abstract class Business extends Pages {
  static final List<String> TABS = List.of("bloodurl", "match", "prove", "posterity", "tongtai", "xuexi", "jinqin", "tongfu", "tongmu", "tongfm");
  static final String[] REASON = {"遗失", "损坏", "其他原因"}, REASON2 = {"无", "遗失", "损坏", "其他原因"}, HUANFA = {"无", "补做新证书", "白证换粉证"};

  // ---- 2.4 dogs, pedigree, rankings ----
  M dog(String blood) { return blood.isEmpty() ? null : one("dog", "blood", blood); }
  /** The dog of blood whose ear number is earid, or null. */
  M dogEar(String blood, String earid) { M g = dog(blood); return g != null && g.g("earid").equals(earid) ? g : null; }
  String dogUrl(String blood) { return abs("/jsp/csvclub/csvclient/search/csvdogprove.jsp?blood=" + enc(blood)); }
  String dogImg(M g) { return pic(g.g("img").isEmpty() ? "dog-" + g.g("blood") : g.g("img")); }

  M dogRow(M g) {
    return view(pick(g, "blood", "cname", "ename", "earid", "chipid", "status", "sex", "birthdate"), "member", name(g.g("owner")),
        "img", dogImg(g), "zticon", pic("zt-" + g.g("status")), "url", dogUrl(g.g("blood")));
  }
  /** The dog page's baseinfo; owner and breeder are members (or plain names). */
  M base(M g) {
    M o = mem(g.g("owner"));
    return view(pick(g, "cname", "ename", "earid", "blood", "chipid", "sex", "birthdate", "dna", "hip", "examgrade", "fblood", "color", "dogcheck",
            "dogtype", "dogscore", "offspringdogscore", "latitude", "longitude", "xxname"), "img", dogImg(g), "member", name(g.g("owner")),
        "breedpeople", name(g.g("breeder")), "address", o == null ? g.g("address") : o.g("city") + o.g("address"), "phone", o == null ? g.g("phone") : o.g("phone"));
  }
  List<M> dogs(Predicate<M> p) {
    return all("dog").stream().filter(p).map(g -> view(pick(g, "blood", "sex", "dna", "earid", "dogscore"), "name", g.g("cname"), "date", g.g("birthdate"))).toList();
  }
  /** Ancestors within depth generations: blood number to the nearest generation (1 = parent). */
  Map<String, Integer> ancestors(M g, int depth) {
    Map<String, Integer> s = new HashMap<>();
    for (String k : List.of(g.g("fblood"), g.g("mblood"))) {
      if (k.isEmpty()) continue;
      s.merge(k, 1, Math::min);
      if (depth > 1 && dog(k) != null) ancestors(dog(k), depth - 1).forEach((a, n) -> s.merge(a, n + 1, Math::min));
    }
    return s;
  }
  /** The mating records of a dog as sire or dam. */
  List<M> proves(String b) {
    return all("mating").stream().filter(x -> x.g("fblood").equals(b) || x.g("mblood").equals(b)).map(x -> view(pick(x, "fblood", "mblood", "birthdate", "nums"),
        "hostf", name(g(dog(x.g("fblood")), "owner")), "hostm", name(x.g("member")), "provenums", x.g("provenum"), "fmprovetime", x.g("date"))).toList();
  }
  M result(M x) {
    M m = one("match", "id", x.g("match"));
    return view(pick(x, "zubie", "jibie", "num", "isShow", "isTrophy"), "videoUrl", x.g("videoUrl").isEmpty() ? "" : abs(x.g("videoUrl")), "name", g(m, "title"), "date", g(m, "date"),
        "img", pic(x.g("img")), "matchurl", abs("/csv/dog/matchresult?blood=" + enc(x.g("blood"))));
  }

  /** One document per tab: baseinfo, the urls of all tabs, and the data of the catalog asked for. */
  X dogPage(Req r) {
    M g = must(dog(r.p("blood")), "没有找到该犬只");
    String b = g.g("blood"), f = g.g("fblood"), m = g.g("mblood"), cat = r.p("catalog").isEmpty() ? "bloodurl" : r.p("catalog");
    X d = data();
    d.at("baseinfo").leafs(base(g));
    for (String t : TABS) d.set("urls/" + t, dogUrl(b) + "&catalog=" + t);
    Predicate<M> other = x -> x != g && !f.isEmpty();
    List<M> l = switch (cat) {
      case "bloodurl", "xuexi" -> null;
      case "match" -> find("result", "blood", b).stream().map(this::result).toList();
      case "prove" -> proves(b);
      case "posterity" -> dogs(x -> x.g("fblood").equals(b) || x.g("mblood").equals(b));
      case "tongtai" -> dogs(other.and(x -> x.g("fblood").equals(f) && x.g("mblood").equals(m) && x.g("birthdate").equals(g.g("birthdate"))));
      case "tongfm" -> dogs(other.and(x -> x.g("fblood").equals(f) && x.g("mblood").equals(m)));
      case "tongfu" -> dogs(other.and(x -> x.g("fblood").equals(f)));
      case "tongmu" -> dogs(x -> x != g && !m.isEmpty() && x.g("mblood").equals(m));
      case "jinqin" -> dogs(x -> x != g && !Collections.disjoint(ancestors(g, 2).keySet(), ancestors(x, 2).keySet())); // sharing an ancestor within two generations
      default -> throw new Fail(err("没有这一项:" + cat));
    };
    if (cat.equals("xuexi")) d.at("list/baseinfo").leafs(base(g));
    if (cat.equals("bloodurl")) for (String k : List.of("finfo", "minfo")) {
      M p = dog(k.equals("finfo") ? f : m);
      d.at(k).leafs(p == null ? new M().with("img", "", "cname", "", "ename", "", "blood", k.equals("finfo") ? f : m, "url", "")
          : view(pick(p, "cname", "ename", "blood"), "img", dogImg(p), "url", dogUrl(p.g("blood"))));
    }
    return l == null ? d : page(r, d, "list", l);
  }

  /** Stud dogs (males) ranked by a count. */
  X rank(Req r, String el, String label, ToIntFunction<M> score) {
    List<M> l = new ArrayList<>();
    find("dog", "sex", "公").stream().filter(g -> score.applyAsInt(g) > 0).sorted(Comparator.comparingInt(score).reversed())
        .forEach(g -> l.add(new M().with("no", "" + (l.size() + 1), "title", g.g("cname") + " " + g.g("blood"), "summary", label + score.applyAsInt(g),
            "date", g.g("birthdate"), "url", dogUrl(g.g("blood")))));
    return list(r, el, l);
  }

  void dogs() {
    on("/csv/dog/breed", true, r -> list(r, "list", find("dog", "breeder", r.user()).stream().map(this::dogRow).toList()));
    on("/csv/dog/mine", true, r -> list(r, "list", find("dog", "owner", r.user()).stream()
        .filter(g -> g.g(r.p("checktype").equals("2") ? "earid" : "blood").contains(r.p("name"))).map(this::dogRow).toList()));
    on("/jsp/csvclub/csvclient/search/csvdogprove.jsp", false, this::dogPage);
    on("/csv/dog/matchresult", false, r -> list(r, "list", find("result", "blood", r.p("blood")).stream().map(this::result).toList()));
    on("/csv/rank/slph", false, r -> rank(r, "slph", "配犬数量：", g -> find("mating", "fblood", g.g("blood")).size()));
    on("/csv/rank/hdsl", false, r -> rank(r, "hdslph", "后代数量：", g -> find("dog", "fblood", g.g("blood")).size()));
    on("/csv/rank/hdph", false, r -> rank(r, "hjph", "后代获奖：", g -> find("dog", "fblood", g.g("blood")).stream().mapToInt(c -> find("result", "blood", c.g("blood")).size()).sum()));
    on("/csv/rank/kwph", false, r -> rank(r, "kongph", "空窝数量：", g -> find("mating", "fblood", g.g("blood"), "nums", "0").size()));
    on("/jsp/csvclub/csvclient/me/dogcertificate.jsp", true, r -> list(r, "list", find("dog", "owner", r.user()).stream().map(g -> new M().with("name", g.g("cname"),
        "blood", g.g("blood"), "date", g.g("birthdate"), "img", pic("cert-" + g.g("blood")), "url", pic("cert-" + g.g("blood")))).toList()));
    on("/jsp/csvclub/csvclient/search/provequery.jsp", true, r -> list(r, "list", proves(r.p("blood"))));
    on("/jsp/csvclub/csvclient/search/dogquery.jsp", false, r -> { // checktype 1-5: blood number, English name, breeder, ear number, chip number
      String k = of(new String[]{"blood", "ename", "breeder", "earid", "chipid"}, "" + (num(r.p("checktype")) - 1)), q = r.p("name").toLowerCase();
      check(!q.isEmpty(), "请输入查询条件");
      return list(r, "list", all("dog").stream().filter(g -> (k.equals("breeder") ? name(g.g(k)) : g.g(k)).toLowerCase().contains(q)).map(this::dogRow).toList());
    });
    on("/jsp/csvclub/csvclient/search/mnjp.jsp", false, r -> { // simulated mating: the pair's common ancestors (four generations) and Wright's inbreeding coefficient
      M s = must(dog(r.p("fblood")), "没有找到种公犬"), d = must(dog(r.p("mblood")), "没有找到种母犬");
      Map<String, Integer> fa = ancestors(s, 4), ma = ancestors(d, 4);
      fa.put(s.g("blood"), 0);
      ma.put(d.g("blood"), 0);
      Set<String> common = new HashSet<>(fa.keySet()), behind = new HashSet<>(); // behind: ancestors of another common ancestor
      common.retainAll(ma.keySet());
      for (String c : common) if (dog(c) != null) behind.addAll(ancestors(dog(c), 4).keySet());
      List<M> l = new ArrayList<>();
      double f = 0;
      for (String a : common) {
        if (!behind.contains(a)) f += Math.pow(0.5, fa.get(a) + ma.get(a) + 1);
        l.add(new M().with("blood", a, "name", g(dog(a), "cname"), "generation", "父系第" + fa.get(a) + "代，母系第" + ma.get(a) + "代", "url", dogUrl(a)));
      }
      return list(r, "list", l).set("info/fblood", s.g("blood")).set("info/fname", s.g("cname")).set("info/mblood", d.g("blood"))
          .set("info/mname", d.g("cname")).set("info/coefficient", String.format("%.2f%%", f * 100)).set("info/summary", l.isEmpty() ? "四代内无共同祖先" : "共同祖先" + l.size() + "个");
    });
    act("queryNasalis", false, r -> withItem(base(must(one("dog", "chipid", r.p("chipid")), "没有找到该犬只"))));
  }

  // ---- 2.5 breeding business ----
  /** Stores an application with its unpaid order; answers with the payment record under data/item. */
  X apply(Req r, String kind, M fee, double amount, String title, String... kv) {
    M o = order(r, fee, amount, title, r.p("info").isEmpty() ? title : r.p("info"));
    add("apply", "kind", kind, "member", r.user(), "title", title, "catalogName", fee.g("catalogName"), "date", today(), "states", "待支付",
        "alipayId", o.g("alipayId")).with(kv);
    return withItem(payRecord(o));
  }
  X apply(Req r, String kind, String title, String... kv) { M f = fee(kind); return apply(r, kind, f, dbl(f.g("balance")), title, kv); }
  X applies(Req r, String kind, String... keys) { return list(r, "list", rev(picks(find("apply", "kind", kind, "member", r.user()), keys))); }
  static String of(String[] names, String i) { int n = num(i); return n >= 0 && n < names.length ? names[n] : names[names.length - 1]; }
  M checkDog(Req r) {
    need(r, "blood:血统证书号", "earid:耳号");
    return must(dogEar(r.p("blood"), r.p("earid")), "血统证书号与耳号不符");
  }

  /** An application about one of the member's own dogs (blood and ear number), paid by its fee. */
  X ownDog(Req r, String kind, String title, String... kv) {
    M g = checkDog(r);
    check(g.g("owner").equals(r.user()), "犬只" + g.g("blood") + "不是您的犬只");
    String[] a = Arrays.copyOf(kv, kv.length + 2);
    a[kv.length] = "blood";
    a[kv.length + 1] = g.g("blood");
    return apply(r, kind, title + g.g("blood"), a);
  }

  void breed() {
    on("/csv/breed/menu", true, r -> {
      X d = data();
      for (M b : all("business")) d.add("item").leafs(pick(b, "type", "title", "shows"));
      return d;
    });
    on("/csv/breed/peiquan", true, r -> list(r, "list", rev(find("mating", "member", r.user()).stream().map(x -> view(pick(x, "id", "fblood", "mblood", "date", "apptime"),
        "title", x.g("provenum"), "summary", x.g("states"), "url", abs("/csv/breed/peiquan/view?no=" + x.g("id")))).toList())));
    on("/csv/breed/peiquan/view", true, r -> {
      M x = must(own(r, "mating", "no"), "记录不存在");
      return withItem(view(x, "video", pic(x.g("video")), "videoImg", pic(x.g("videoImg"))));
    });
    on("/csv/breed/provenum", true, r -> list(r, "list", rev(find("apply", "kind", "provenumapply", "member", r.user()).stream() // one row per number
        .flatMap(a -> Arrays.stream(a.g("provenum").split(",")).map(n -> view(pick(a, "title", "date", "states"), "provenum", n))).toList())));
    on("/csv/breed/changmao", true, r -> applies(r, "bloodMakeUp", "title", "blood", "date", "states"));
    on("/csv/breed/xinsheng", true, r -> list(r, "list", rev(find("mating", "member", r.user()).stream().filter(x -> !x.g("birthdate").isEmpty())
        .map(x -> view(pick(x, "fblood", "mblood", "birthdate", "nums", "states"), "title", x.g("provenum"))).toList())));
    on("/csv/breed/buzfyzs", true, r -> applies(r, "makeUpBreed", "title", "blood", "date", "states"));
    on("/csv/breed/buzxtzs", true, r -> applies(r, "makeUpBlood", "title", "blood", "oldblood", "date", "states"));
    on("/csv/breed/guowai", true, r -> applies(r, "foreignProveNum", "title", "provenum", "date", "states"));
    on("/csv/breed/other", true, r -> applies(r, "otherProcess", "title", "catalogName", "date", "states").items("mtype/list",
        find("fee", "action", "otherProcess").stream().map(f -> new M().with("id", f.g("catalogId"), "name", f.g("catalogName"), "balance", f.g("balance"))).toList()));
    on("/csv/breed/exam", true, r -> list(r, "list", find("exam", "member", r.user()).stream().map(x -> view(pick(dog(x.g("blood")), "cname", "ename", "birthdate", "sex", "earid"))
        .with("name", x.g("name"), "title", x.g("title"), "blood", x.g("blood"), "date", x.g("date"), "states", x.g("states"), "mobile", x.g("mobile"),
            "member", name(r.user()), "url", x.g("states").equals("待确认") ? abs("/csv/breed/exam/confirm?no=" + x.g("id")) : "")).toList())
        .items("officials/list", picks(all("official"), "id", "name", "mobile")));
    on("/csv/breed/exam/confirm", true, r -> {
      M x = must(own(r, "exam", "no"), "记录不存在");
      check(x.g("states").equals("待确认"), "该记录无需确认");
      x.put("states", "已确认");
      return ok("已确认");
    });
    act("provenumapply", true, r -> {
      int n = num(r.p("nums"));
      check(n >= 1 && n <= 50, "请填写正确的数量");
      StringJoiner nos = new StringJoiner(",");
      for (int i = 0; i < n; i++) nos.add("PZ" + today().substring(0, 4) + (++seq));
      M f = fee("provenumapply");
      return apply(r, "provenumapply", f, n * dbl(f.g("balance")), "配犬证明申请" + n + "份", "nums", "" + n, "provenum", nos.toString());
    });
    act("makeUpBreed", true, r -> {
      checkDog(r);
      return apply(r, "makeUpBreed", "补做繁育证书（" + of(REASON, r.p("mendwhys")) + "）", "blood", r.p("blood"));
    });
    act("makeUpBlood", true, r -> {
      checkDog(r);
      check(num(r.p("mendwhys")) >= 1, "请选择补做原因");
      return apply(r, "makeUpBlood", "补做血统证书（" + of(REASON2, r.p("mendwhys")) + "，" + of(HUANFA, r.p("huanfa")) + "）",
          "blood", r.p("blood"), "oldblood", r.p("blood"));
    });
    act("foreignProveNum", true, r -> {
      need(r, "date:配种日期", "fletter:公犬首字母", "mletter:母犬首字母");
      check((r.p("fletter") + r.p("mletter")).matches("[A-Z]{2}"), "首字母应为A-Z");
      return apply(r, "foreignProveNum", "国外配犬证明转换", "provenum", "GW" + r.p("fletter") + r.p("mletter") + r.p("date").replace("-", ""));
    });
    act("foreignBlood", true, r -> {
      need(r, "blood:国外证书号", "earid:耳号或芯片号");
      return apply(r, "foreignBlood", "国外证书转发", "blood", r.p("blood"));
    });
    act("otherProcess", true, r -> {
      need(r, "catalogId:业务类型", "money:金额");
      M f = must(one("fee", "action", "otherProcess", "catalogId", r.p("catalogId")), "业务类型不存在");
      check(dbl(r.p("money")) > 0, "请填写正确的金额");
      return apply(r, "otherProcess", f, dbl(r.p("money")), f.g("catalogName"));
    });
    act("bloodApply", true, r -> ownDog(r, "bloodApply", "血统证书申请 "));
    act("dna", true, r -> ownDog(r, "dna", "DNA检测 "));
    act("quanzhubiangeng", true, r -> {
      need(r, "newmember:新犬主会员号");
      M m = must(one("member", "membernumber", r.p("newmember")), "新犬主会员号不存在");
      check(!m.g("user").equals(r.user()), "新犬主不能是本人");
      return ownDog(r, "quanzhubiangeng", "犬主变更（" + m.g("name") + "） ", "newmember", m.g("user"));
    });
    act("breedExam", true, r -> {
      need(r, "officialId:繁育官员", "date:考试日期");
      M o = must(one("official", "id", r.p("officialId")), "繁育官员不存在"), g = checkDog(r);
      check(g.g("owner").equals(r.user()), "犬只" + g.g("blood") + "不是您的犬只");
      add("exam", "member", r.user(), "blood", g.g("blood"), "name", o.g("name"), "mobile", o.g("mobile"), "title", "繁育考试申请", "date", r.p("date"), "states", "待确认");
      return ok("提交成功");
    });
    act("verifyProvenumApplyAndInfo", true, r -> { // checks the pair (and a paid, unused proof number), keeps it for the video upload
      need(r, "Datetimes:配犬日期", "blood1:公犬血统证书号", "earid1:公犬耳号", "blood2:母犬血统证书号", "earid2:母犬耳号");
      M s = dogEar(r.p("blood1"), r.p("earid1")), d = dogEar(r.p("blood2"), r.p("earid2"));
      check(s != null && s.g("sex").equals("公"), "公犬血统证书号或耳号不正确");
      check(d != null && d.g("sex").equals("母"), "母犬血统证书号或耳号不正确");
      String no = r.p("provenum");
      check(r.p("isProve").equals("0") || one("mating", "provenum", no) == null && find("apply", "kind", "provenumapply", "member", r.user()).stream()
          .anyMatch(a -> !a.g("states").equals("待支付") && List.of(a.g("provenum").split(",")).contains(no)), "配犬证明编号无效或已使用");
      M v = take(add("verify", "member", r.user()), r, "provenum", "isProve", "Datetimes", "blood1", "blood2");
      return withItem(new M().with("id", v.g("id"), "url", abs("/csv/page/peiquan"), "content", "公犬" + s.g("cname") + "（" + s.g("blood") + "）与母犬"
          + d.g("cname") + "（" + d.g("blood") + "）于" + r.p("Datetimes") + "配种。请阅读配种视频录制要求，确认后录制配种视频。"));
    });
    act("provenumApplyAndInfo", true, r -> {
      M v = must(own(r, "verify", "verifyNum"), "请先验证配犬信息");
      check(r.has("videofile") && r.has("videoImg"), "请上传配种视频");
      all("verify").remove(v);
      M x = add("mating", "member", r.user(), "provenum", v.g("provenum").isEmpty() ? "PZ" + today().substring(0, 4) + (++seq) : v.g("provenum"),
          "fblood", v.g("blood1"), "mblood", v.g("blood2"), "date", v.g("Datetimes"), "apptime", now(), "states", "待审核",
          "video", r.f("videofile"), "videoImg", r.f("videoImg"), "nums", "", "birthdate", "");
      if (!v.g("isProve").equals("0")) return ok("提交成功");
      M f = fee("peiquanxinxi"), o = order(r, f, dbl(f.g("balance")), "配犬信息登记 " + x.g("provenum"), "配犬信息登记"); // no proof number: pay for one
      x.with("states", "待支付", "alipayId", o.g("alipayId"));
      return withItem(payRecord(o));
    });
    act("verifyProveInfo", true, r -> { // the dam's latest approved mating, for the puppy-birth video
      need(r, "blood:母犬血统证书号", "earid:母犬耳号");
      must(dogEar(r.p("blood"), r.p("earid")), "母犬血统证书号或耳号不正确");
      List<M> l = find("mating", "mblood", r.p("blood"), "states", "已审核");
      check(!l.isEmpty(), "没有找到该母犬已审核的配犬记录");
      M x = l.get(l.size() - 1);
      return withItem(view(pick(x, "id", "date", "fblood", "mblood"), "title", x.g("provenum"), "fearid", g(dog(x.g("fblood")), "earid"),
          "mearid", r.p("earid"), "birthVideoNum", "" + (find("birthvideo", "provenum", x.g("provenum")).size() + 1),
          "content", "请在小犬出生后录制出生视频，视频需完整展示母犬与全部小犬。", "url", abs("/csv/page/birth")));
    });
    act("proveVideo", true, r -> {
      need(r, "provenum:配犬证明编号");
      must(one("mating", "provenum", r.p("provenum")), "配犬证明编号不存在");
      check(r.has("videofile") && r.has("videoImg"), "请上传出生视频");
      take(add("birthvideo", "member", r.user(), "video", r.f("videofile"), "videoImg", r.f("videoImg"), "date", now()), r, "provenum", "birthVideoNum");
      return ok("上传成功");
    });
    on("/csv/book/list", true, r -> list(r, "list", find("dog", "owner", r.user()).stream().map(g -> view(dogRow(g),
            "status", pick(last(find("booking", "blood", g.g("blood"), "member", r.user())), "states").g("states").replaceAll("^$", "可预约"),
            "url", abs("/csv/book/view?blood=" + enc(g.g("blood"))))).toList())
        .items("mtype/list", picks(all("servicetype"), "id", "name", "info", "balance")));
    on("/csv/book/view", true, r -> {
      M g = must(dog(r.p("blood")), "没有找到该犬只"), b = last(find("booking", "blood", g.g("blood"), "member", r.user()));
      if (b == null) b = new M().with("title", "暂无预约", "states", "可预约");
      return withItem(view(pick(g, "cname", "ename", "earid", "blood", "chipid", "sex", "birthdate"), "title", b.g("title"), "date", b.g("date"),
          "catalogName", b.g("title"), "balance", b.g("balance"), "state", b.g("states"), "info", b.g("info")));
    });
    act("appointment", true, r -> { // one booking per dog, one order for all
      need(r, "typeId:服务类型", "bloods:犬只");
      M t = must(one("servicetype", "id", r.p("typeId")), "服务类型不存在");
      String[] bl = r.p("bloods").split("\\s*,\\s*");
      for (String b : bl) must(one("dog", "blood", b, "owner", r.user()), "犬只" + b + "不是您的犬只");
      M o = order(r, new M().with("catalogId", t.g("catalogId"), "catalogName", t.g("name")), bl.length * dbl(t.g("balance")), t.g("name") + bl.length + "只", "预约服务");
      for (String b : bl) add("booking", "member", r.user(), "blood", b, "title", t.g("name"), "date", today(), "balance", t.g("balance"),
          "states", "待支付", "info", t.g("info"), "alipayId", o.g("alipayId"));
      X d = data().leaf("alipayId", o.g("alipayId"));
      d.at("list").add("item").leafs(payRecord(o));
      return d;
    });
  }

  static M last(List<M> l) { return l.isEmpty() ? null : l.get(l.size() - 1); }

  // ---- 2.6 - 2.9 matches, mall, magazine, news, videos, nearby ----
  M matchRow(M m) { return view(pick(m, "id", "title", "date", "time", "addr", "state", "groups"), "image", pic(m.g("img")), "url", abs("/csv/article?no=" + m.g("id")),
      "fee", g(fee("matchApply"), "balance")); }
  List<M> matches(String... kv) { return find("match", kv).stream().map(this::matchRow).toList(); }
  M goodsRow(M g) { return view(pick(g, "id", "title", "no", "kc", "cjl", "scjg", "hyj", "date", "level"), "image", pic(g.g("img")), "url", abs("/csv/mall/item?no=" + enc(g.g("no")))); }
  String menuOf(String c) { return String.join(";", all(c).stream().map(s -> s.g("id") + "," + s.g("title")).toList()); }
  /** The string value of "key":"value" (or a bare number) inside one JSON object's text. */
  static String field(String json, String key) {
    Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
    return m.find() ? m.group(1).trim() : "";
  }
  static List<String> objects(String json) { return Pattern.compile("\\{[^}]*\\}").matcher(json).results().map(MatchResult::group).toList(); }
  M place(M k, String type, String name, String img) {
    return new M().with("id", k.g("id"), "type", type, "name", name, "address", k.g("city") + k.g("address"), "phone", k.g("phone"), "linkman", k.g("linkman"),
        "longitude", k.g("longitude"), "latitude", k.g("latitude"), "img", pic(img));
  }

  void more() {
    on("/csv/match/index", false, r -> data().items("inland", matches("area", "inland")).items("outland", matches("area", "outland")));
    on("/csv/match/report", false, r -> list(r, "match", matches()));
    on("/csv/match/apply", false, r -> list(r, "match", matches("state", "报名中")));
    act("matchApply", true, r -> {
      need(r, "id:赛事", "blood:犬只", "zubie:组别");
      M m = must(one("match", "id", r.p("id")), "赛事不存在");
      check(m.g("state").equals("报名中"), "该赛事不在报名期");
      M g = must(one("dog", "blood", r.p("blood"), "owner", r.user()), "犬只" + r.p("blood") + "不是您的犬只");
      check(one("entry", "match", m.g("id"), "blood", g.g("blood")) == null, "该犬已报名");
      M f = fee("matchApply"), o = order(r, f, dbl(f.g("balance")), m.g("title") + " " + g.g("cname"), "参赛报名");
      add("entry", "member", r.user(), "match", m.g("id"), "blood", g.g("blood"), "zubie", r.p("zubie"), "states", "待支付", "alipayId", o.g("alipayId"));
      return withItem(payRecord(o));
    });
    on("/jsp/csvclub/csvclient/match/mymatch.jsp", true, r -> list(r, "list", rev(find("entry", "member", r.user()).stream().map(x -> view(pick(one("match", "id", x.g("match")), "title", "date", "addr"),
        "blood", x.g("blood"), "cname", g(dog(x.g("blood")), "cname"), "zubie", x.g("zubie"), "state", x.g("states"))).toList())));
    on("/csv/match/result", true, r -> { // per dog and match: group/score, one per ring
      X d = data(), l = d.at("list");
      for (M g : find("dog", "owner", r.user())) {
        Map<String, X> groups = new LinkedHashMap<>();
        for (M x : find("result", "blood", g.g("blood"))) groups.computeIfAbsent(x.g("match"), k -> l.add("item").leafs(view(pick(one("match", "id", k), "title", "date"),
                "blood", g.g("blood"), "earid", g.g("earid"), "name", g.g("cname"))).add("group"))
            .add("score").leafs(view(pick(x, "ss", "place", "placenum", "isShow"), "zb", x.g("zubie"), "img", pic(x.g("img"))));
      }
      return d;
    });
    on("/csv/mall/goods", false, r -> list(r, "goods", all("goods").stream().filter(g -> r.p("speciesId").isEmpty() || g.g("species").equals(r.p("speciesId"))).map(this::goodsRow).toList())
        .set("menu/speciesId", menuOf("species")));
    on("/csv/mall/item", false, r -> {
      M g = must(one("goods", "no", r.p("no")), "商品不存在"), f = fee("applysale");
      String no = payNo();
      X d = data();
      d.at("list").add("item").leafs(view(goodsRow(g), "info", g.g("content"), "saleCode", g.g("no"), "balance", g.g("hyj"), "catalogId", f.g("catalogId"),
          "catalogName", f.g("catalogName"), "alipayId", no, "alipaynotify", notify(no, "alipay"), "wxpaynotify", notify(no, "wxpay")));
      return d;
    });
    on("/csv/survey/goods", false, r -> data().set("menu/speciesId", menuOf("brand")).items("goods", all("product").stream()
        .map(p -> view(pick(p, "title", "no", "scjg", "hyj"), "info", p.g("content"), "image", pic(p.g("img")), "speciesId", p.g("brand"))).toList()));
    act("applySaleOrder", true, r -> { // group order from the survey: priced here, paid later
      double total = 0;
      StringJoiner info = new StringJoiner("；");
      for (String o : objects(r.p("orderList"))) {
        M p = must(one("product", "no", field(o, "commodityCode")), "商品" + field(o, "commodityCode") + "不存在");
        int n = num(field(o, "num"));
        if (n < 1) continue;
        total += n * dbl(p.g("hyj"));
        info.add(p.g("title") + "×" + n);
      }
      check(total > 0, "没有选择商品");
      M f = fee("applySaleOrder"), o = order(r, f, total, "团购订单", info.toString());
      return withEl("baseinfo", new M().with("aliPayCode", o.g("alipayId"), "catalogId", f.g("catalogId"), "balance", o.g("balance"), "id", o.g("id"),
          "name", f.g("catalogName"), "alipaynotify", notify(o.g("alipayId"), "alipay"), "wxpaynotify", notify(o.g("alipayId"), "wxpay")));
    });
    on("/csv/magazine", false, r -> {
      TreeSet<String> years = new TreeSet<>();
      all("magazine").forEach(m -> years.add(m.g("year")));
      String y = r.p("years").isEmpty() ? years.last() : r.p("years");
      return list(r, "list", find("magazine", "year", y).stream().map(m -> new M().with("id", m.g("id"), "name", m.g("name"), "img", pic("mag-" + m.g("id") + "-1"),
          "url", abs("/csv/magazine/pages?no=" + m.g("id")))).toList()).set("menu/years", String.join(",", years));
    });
    on("/csv/magazine/pages", false, r -> {
      M m = must(one("magazine", "id", r.p("no")), "期刊不存在");
      X d = data();
      for (int i = 1; i <= num(m.g("pages")); i++) d.at("list").add("item").leaf("img", pic("mag-" + m.g("id") + "-" + i));
      return d;
    });
    on("/csv/news", false, r -> list(r, "list", all("news").stream().map(n -> view(pick(n, "id", "title", "date"),
        "summary", n.g("content").replaceAll("(?s)^(.{30}).+", "$1…"), "url", abs("/csv/article?no=" + n.g("id")))).toList()));
    on("/csv/video/list", false, r -> list(r, "video", all("video").stream().map(v -> view(pick(v, "id", "title", "date", "cbdw", "addr"),
        "image", pic(v.g("img")), "url", abs("/csv/video/play?" + enc(abs("/csv/media/" + v.g("id") + ".mp4"))))).toList()));
    on("/csv/nearby/kennel", true, r -> {
      M k = one("kennel", "member", r.user());
      X d = withEl("baseinfo", view(pick(k, "name", "linkman", "phone", "address", "longitude", "latitude", "province", "city"), "img", k == null ? "" : pic(k.g("img"))));
      return d.items("list", k == null ? List.of() : find("kenneldog", "kennel", k.g("id")).stream().map(x -> {
        M g = dog(x.g("blood"));
        return view(pick(g, "blood", "sex"), "id", x.g("id"), "img", g == null ? "" : dogImg(g), "name", g(g, "cname"), "date", g(g, "birthdate"), "money", x.g("money"));
      }).toList());
    });
    on("/csv/nearby/list", false, r -> { // kennels, clubs and stud dogs for sale (type = quanshe|club|dog), nearest first from latitude/longitude
      List<M> l = new ArrayList<>();
      for (M k : all("kennel")) l.add(place(k, "quanshe", k.g("name"), k.g("img")));
      for (M c : all("club")) l.add(place(c, "club", c.g("csvclubName"), "club-" + c.g("csvclubId")).with("id", c.g("csvclubId")));
      for (M x : all("kenneldog")) {
        M k = one("kennel", "id", x.g("kennel")), g = dog(x.g("blood"));
        if (k != null && g != null && g.g("sex").equals("公") && dbl(x.g("money")) > 0)
          l.add(place(k, "dog", g.g("cname"), "dog-" + g.g("blood")).with("id", x.g("id"), "blood", g.g("blood"), "money", x.g("money"), "url", dogUrl(g.g("blood"))));
      }
      l.removeIf(m -> !m.g("type").startsWith(r.p("type")));
      double la = dbl(r.p("latitude")), lo = dbl(r.p("longitude"));
      if (la != 0) l.forEach(m -> m.put("distance", String.format("%.1f", Math.hypot(dbl(m.g("latitude")) - la, (dbl(m.g("longitude")) - lo) * Math.cos(la / 57.3)) * 111.2)));
      if (la != 0) l.sort(Comparator.comparingDouble(m -> dbl(m.g("distance"))));
      return list(r, "list", l);
    });
    act("addAndEditCsvNearbyHouse", true, r -> { // the member's one kennel: added, or edited
      need(r, "name:犬舍名称", "linkman:联系人", "phone:联系电话", "address:地址", "longitude:位置", "latitude:位置");
      M k = one("kennel", "member", r.user());
      String msg = k == null ? "添加成功" : "修改成功";
      take(k == null ? add("kennel", "member", r.user()) : k, r, "name", "linkman", "phone", "address", "longitude", "latitude", "province", "city")
          .with("img", r.has("photo") ? r.f("photo") : g(k, "img"));
      return ok(msg);
    });
    act("addCsvNearbyHouseDog", true, r -> {
      M k = must(one("kennel", "member", r.user()), "请先添加犬舍");
      List<String> dogs = objects(r.p("dogjs"));
      check(!dogs.isEmpty(), "请选择犬只");
      for (String o : dogs) must(one("dog", "blood", field(o, "blood"), "owner", r.user()), "犬只" + field(o, "blood") + "不是您的犬只");
      for (String o : dogs) {
        M x = one("kenneldog", "kennel", k.g("id"), "blood", field(o, "blood"));
        (x == null ? add("kenneldog", "kennel", k.g("id"), "blood", field(o, "blood")) : x).put("money", money(dbl(field(o, "money"))));
      }
      return ok("添加成功");
    });
    act("deleteCsvNearbyHouseDog", true, r -> {
      M k = must(one("kennel", "member", r.user()), "请先添加犬舍");
      all("kenneldog").remove(must(one("kenneldog", "id", r.p("id"), "kennel", k.g("id")), "犬只不存在"));
      return ok("删除成功");
    });
  }
}

// Stand-in for the CSV club's server, which cannot be had: web pages, images, files and the shared views.
package stubserver;

import java.util.*;

/** What the WebViews load (html), images and downloads, and the member/forum views both layers use. */
abstract class Pages extends Core {

  // ---- shared views ----
  M mem(String user) { return user.isEmpty() ? null : one("member", "user", user); }
  /** A member's display name, or the text itself for people who are no members. */
  String name(String user) { M m = mem(user); return m == null ? user : m.g("name"); }
  String nick(String user) { M m = mem(user); return m == null ? user : m.g("nickname").isEmpty() ? m.g("name") : m.g("nickname"); }
  String avatar(String user) { M m = mem(user); return pic(m == null || m.g("img").isEmpty() ? "avatar-" + user : m.g("img")); }
  static boolean mod(Req r) { return r.me != null && "1".equals(r.me.g("moderator")); }
  String topicUrl(String id) { return abs("/csv/bbs/topic?id=" + id); }
  String columnUrl(String id) { return abs("/jsp/csvclub/csvclient/me/bbs/card.jsp?id=" + id); }
  static String yes(boolean b) { return b ? "1" : "0"; }

  static String n(List<?> l) { return "" + l.size(); }
  /** The forum counters shown on the mine page and the forum tabs. */
  M counts(String u) {
    return new M().with("message", n(find("bbsmsg", "to", u)), "concern", n(find("follow", "member", u)), "fans", n(find("follow", "target", u)),
        "collection", n(find("favorite", "member", u)), "likes", "" + find("topic", "member", u).stream().mapToInt(t -> find("like", "card", t.g("id")).size()).sum());
  }

  /** A topic as every forum list shows it, with the viewer's own flags. */
  M topicView(M t, Req r) {
    String id = t.g("id"), u = r.user(), au = t.g("member"), c = t.g("content");
    List<M> reps = find("reply", "card", id);
    String[] im = (t.g("imgs") + ",,,").split(",", -1);
    return view(pick(t, "id", "name", "date", "isShow"), "isEssential", t.g("isEssential").equals("是") ? "是" : "否", "looknum", "" + num(t.g("looknum")),
        "nickname", nick(au), "orderNo", yes(t.g("pinned").equals("1")), "type", g(one("column", "id", t.g("column")), "name"),
        "updateMember", reps.isEmpty() ? "" : nick(reps.get(reps.size() - 1).g("member")), "num", n(find("reply", "card", id, "parent", "")),
        "isReply", yes(one("reply", "card", id, "member", u) != null), "isdelete", yes(u.equals(au) || mod(r)), "istop", yes(mod(r)),
        "img", avatar(au), "url", topicUrl(id), "likesnum", n(find("like", "card", id)), "summary", c.replaceAll("(?s)^(.{40}).+", "$1…"),
        "isVideo", yes(!t.g("videoPath").isEmpty()), "videoImg", pic(t.g("videoImg")), "videoPath", pic(t.g("videoPath")),
        "imgpathone", pic(im[0]), "imgpathtwo", pic(im[1]), "imgpaththree", pic(im[2]), "member", au,
        "myCollection", yes(one("favorite", "member", u, "card", id) != null), "myConcern", yes(one("follow", "member", u, "target", au) != null),
        "mylike", yes(one("like", "member", u, "card", id) != null));
  }

  // ---- orders and payment records (every paid business makes one) ----
  String payNo() { return "P" + System.currentTimeMillis() % 100000000 + (++seq); }
  String notify(String no, String via) { return abs("/csv/pay/notify?no=" + no + "&via=" + via); }
  M fee(String action) { return one("fee", "action", action); }
  M own(Req r, String c, String key) { return one(c, "id", r.p(key), "member", r.user()); }
  X withEl(String el, M m) { X d = data(); d.at(el).leafs(m); return d; }
  X withItem(M m) { return withEl("item", m); }

  /** A new unpaid order of the member; fee is a record with catalogId and catalogName. */
  M order(Req r, M fee, double amount, String title, String info) {
    return add("order", "member", r.user(), "title", title, "catalogId", fee.g("catalogId"), "catalogName", fee.g("catalogName"), "balance", money(amount),
        "date", now(), "state", "待支付", "info", info, "alipayId", payNo());
  }
  /** What the pay screens need to pay an order. */
  M payRecord(M o) {
    String no = o.g("alipayId");
    return view(pick(o, "id", "title", "alipayId", "catalogId", "catalogName", "balance"), "alipaynotify", notify(no, "alipay"),
        "wxpaynotify", notify(no, "wxpay"), "isaccount", "是", "actionType", o.g("catalogId"), "action", "commonpay");
  }

  // ---- pages ----
  void pages() {
    on("/csv/img/*", false, r -> new Bin("image/png", png(dec(tail(r)).replaceAll("\\.png$", "")), null));
    on("/csv/file/*", false, r -> {
      byte[] b = files.get(tail(r));
      return b == null ? new Bin("text/plain", "没有这个文件".getBytes(UTF8), null) : new Bin(tail(r).endsWith(".mp4") ? "video/mp4" : "image/jpeg", b, null);
    });
    on("/csv/media/*", false, r -> new Bin("video/mp4", ("stand-in video " + tail(r)).getBytes(UTF8), null));
    on("/csv/download/*", false, r -> new Bin("application/vnd.android.package-archive", ("stand-in APK " + tail(r)).getBytes(UTF8), tail(r)));
    on("/csv/page/*", false, r -> {
      M p = one("page", "name", tail(r));
      return p == null ? html("没有这个页面", "<p>没有这个页面</p>") : html(p.g("title"), "<h3>" + esc(p.g("title")) + "</h3>" + para(p.g("content")));
    });
    on("/csv/article", false, r -> {
      M a = one("news", "id", r.p("no"));
      if (a == null) a = one("match", "id", r.p("no"));
      return a == null ? html("没有这篇文章", "<p>没有这篇文章</p>")
          : html(a.g("title"), "<h3>" + esc(a.g("title")) + "</h3><p class=m>" + esc(a.g("date")) + " " + esc(a.g("addr")) + "</p>" + para(a.g("content")));
    });
    on("/csv/bbs/topic", false, this::topicPage);
    on("/csv/bbs/reply", false, r -> {
      M rep = one("reply", "id", r.p("id"));
      if (rep == null) return html("回复", "<p>该回复已删除</p>");
      StringBuilder b = new StringBuilder(replyHtml(rep, false) + "<h4>全部回复</h4>");
      for (M c : find("reply", "parent", rep.g("id"))) b.append(replyHtml(c, false));
      return html("回复", b.toString());
    });
    on("/csv/bbs/fans", false, r -> {
      if (r.me == null) return html("粉丝", "<p>请先登录</p>");
      StringBuilder b = new StringBuilder("<h3>我的粉丝</h3>");
      for (M f : find("follow", "target", r.user()))
        b.append("<div class=r><img width=32 src=\"").append(avatar(f.g("member"))).append("\"> ").append(esc(nick(f.g("member")))).append("</div>");
      return html("粉丝", b + (find("follow", "target", r.user()).isEmpty() ? "<p>还没有粉丝</p>" : ""));
    });
    on("/jsp/csvclub/csvclient/fxcardinfo.jsp", false, r -> {
      M t = one("topic", "id", r.p("id"));
      return t == null ? html("分享", "<p>帖子不存在</p>") : html(t.g("name"), "<h3>" + esc(t.g("name")) + "</h3>" + para(t.g("content")));
    });
    on("/jsp/csvclub/csvclient/me/sale_alipay_info.jsp", false, r -> {
      M g = one("goods", "no", r.p("id"));
      return g == null ? html("商品", "<p>商品不存在</p>")
          : html(g.g("title"), "<h3>" + esc(g.g("title")) + "</h3><p>编号 " + esc(g.g("no")) + "，会员价 ￥" + esc(g.g("hyj")) + "</p>" + para(g.g("content")));
    });
    on("/csv/video/play", false, r -> html("视频播放", "<video id=v controls autoplay playsinline style=\"width:100%\"></video><script>"
        + "function ready(f){if(window.WebViewJavascriptBridge)f();else document.addEventListener('WebViewJavascriptBridgeReady',f,false);}"
        + "var v=document.getElementById('v'),src=decodeURIComponent(location.search.substring(1).replace(/\\+/g,' '));v.src=src;"
        + "v.onplay=function(){ready(function(){WebViewJavascriptBridge.callHandler('playStarted',src,function(){})})};"
        + "v.onended=function(){ready(function(){WebViewJavascriptBridge.callHandler('playEnded',src,function(){})})};"
        + "v.onerror=function(){ready(function(){WebViewJavascriptBridge.callHandler('errorOnPlay',src,function(){})})};</script>"));
  }

  /** The topic page: the post, its pictures and the replies; tapping a reply's count calls the app's "reply" handler. */
  Object topicPage(Req r) {
    M t = one("topic", "id", r.p("id"));
    if (t == null) return html("帖子", "<p>帖子不存在或已删除</p>");
    t.put("looknum", "" + (num(t.g("looknum")) + 1));
    StringBuilder b = new StringBuilder("<h3>" + esc(t.g("name")) + "</h3><p class=m>" + esc(nick(t.g("member"))) + " " + esc(t.g("date"))
        + " 浏览" + t.g("looknum") + "</p>" + para(t.g("content")));
    for (String i : t.g("imgs").split(",")) if (!i.isEmpty()) b.append("<img src=\"").append(pic(i)).append("\">");
    if (!t.g("videoPath").isEmpty()) b.append("<video controls style=\"width:100%\" poster=\"").append(pic(t.g("videoImg"))).append("\" src=\"").append(pic(t.g("videoPath"))).append("\"></video>");
    b.append("<h4>回复</h4>");
    for (M rep : find("reply", "card", t.g("id"), "parent", "")) b.append(replyHtml(rep, true));
    return html(t.g("name"), b + "<script>function reply(id){var s=JSON.stringify({id:id});"
        + "if(window.WebViewJavascriptBridge)WebViewJavascriptBridge.callHandler('reply',s,function(){});}</script>");
  }

  String replyHtml(M rep, boolean link) {
    StringBuilder b = new StringBuilder("<div class=r><img width=32 src=\"" + avatar(rep.g("member")) + "\"> <b>" + esc(nick(rep.g("member")))
        + "</b> <span class=m>" + esc(rep.g("date")) + "</span>" + para(rep.g("content")));
    for (String i : rep.g("imgs").split(",")) if (!i.isEmpty()) b.append("<img src=\"").append(pic(i)).append("\">");
    int n = find("reply", "parent", rep.g("id")).size();
    if (link) b.append("<p><a href=\"javascript:void(0)\" onclick=\"reply('").append(rep.g("id")).append("')\">回复(").append(n).append(")</a></p>");
    return b + "</div>";
  }

  static String tail(Req r) { return r.path.substring(r.path.lastIndexOf('/') + 1); }
  static String para(String s) { return "<p>" + esc(s).replace("\n", "</p><p>") + "</p>"; }
  static String html(String title, String body) {
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>"
        + esc(title) + "</title><style>img{max-width:100%}.r{border-top:1px solid #ddd}.m{color:#888}</style></head><body>" + body + "</body></html>";
  }
}

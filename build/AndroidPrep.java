import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (maven-antrun-plugin, phase generate-sources) as a single-file Java program:
 *   java build/AndroidPrep.java key=value ...
 * 1. unzips every .aar in aarsMain to work/<name>/ (res/, AndroidManifest.xml, R.txt) and patches res/values*.xml
 *    so that aapt v1 accepts it;
 * 2. extracts classes.jar (+ libs/*.jar) of each main aar into classesDir (= target/classes, which is on the
 *    compile and test classpath), and of each test-only aar (in aarsAll but not aarsMain) into testClassesDir;
 * 3. runs aapt v1 once: app res first, then every aar res dir as an overlay, generating R.java for the app package,
 *    for extraPackages and for the package of every aar that has an R.txt, plus the resource apk for Robolectric.
 */
public class AndroidPrep {
  static Map<String, String> a = new HashMap<>();

  public static void main(String[] args) throws Exception {
    // Each argument splits at its first '=', so values may contain '='. An argument without '='
    // throws StringIndexOutOfBoundsException.
    for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
    Path aarsMain = p("aarsMain"), aarsAll = p("aarsAll"), work = p("work");
    Path classes = p("classesDir"), testClasses = p("testClassesDir");
    Set<String> exclude = new HashSet<>(list("excludePackages"));
    List<String> extra = new ArrayList<>(list("extraPackages"));
    List<String> resDirs = new ArrayList<>();
    // The app's res dir must stay first; every dir added after it becomes a later -S argument.
    resDirs.add(a.get("res"));

    Set<String> mainNames = new HashSet<>();
    for (Path aar : aars(aarsMain)) {
      // "foo.aar" becomes "foo". This name is both the work subdir and the key that tells
      // test-only aars from main ones.
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      mainNames.add(name);
      Path dir = work.resolve(name);
      unzipAar(aar, dir);
      extractClasses(aar, classes);
      Path res = dir.resolve("res");
      // A res tree holding no regular file is skipped. Patching happens here, before writeAllIds
      // reads the same files.
      if (Files.isDirectory(res) && hasFiles(res)) { patchValues(res); resDirs.add(res.toString()); }
      Path rtxt = dir.resolve("R.txt");
      String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
      // Each package is added once. Excluded packages are not added here, and are removed again
      // before the call.
      if (pkg != null && Files.exists(rtxt) && Files.size(rtxt) > 0 && !exclude.contains(pkg) && !extra.contains(pkg)) extra.add(pkg);
    }
    for (Path aar : aars(aarsAll)) { // test-only aars
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      // An aar in both folders goes only to classesDir.
      if (!mainNames.contains(name)) extractClasses(aar, testClasses);
    }

    // aapt v1 does not resolve forward references (@id/x used before the @+id/x that declares it, e.g. in material's
    // layouts): declare every @+id of every res dir up front in a generated values file, added as the last overlay.
    Path ids = work.resolve("_all-ids/res/values/ids.xml");
    // Runs after every aar res dir is collected, and before its own dir is added.
    writeAllIds(resDirs, ids);
    // The parent of the parent is work/_all-ids/res, the res root aapt expects.
    resDirs.add(ids.getParent().getParent().toString());

    Path gen = p("genDir"), apk = p("apk");
    Files.createDirectories(gen); Files.createDirectories(apk.getParent());
    // aapt falls back to the one on PATH. A missing manifest or framework key makes List.of throw
    // NullPointerException.
    List<String> cmd = new ArrayList<>(List.of(a.getOrDefault("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay",
        "-M", a.get("manifest"), "-I", a.get("framework"), "-J", gen.toString(), "-F", apk.toString()));
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    if (a.containsKey("assets") && Files.isDirectory(Paths.get(a.get("assets")))) { cmd.add("-A"); cmd.add(a.get("assets")); }
    // This also drops excluded packages that came in through extraPackages.
    extra.removeAll(exclude);
    if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
    System.out.println("[android-prep] " + String.join(" ", cmd));
    Process pr = new ProcessBuilder(cmd).inheritIO().start();
    int rc = pr.waitFor();
    // A non-zero exit fails the Maven step.
    if (rc != 0) throw new IllegalStateException("aapt failed with exit code " + rc);
  }

  /**
   * Returns null for a missing key. aars() accepts null; work, classesDir and genDir do not.
   */
  static Path p(String k) { return a.containsKey(k) ? Paths.get(a.get(k)) : null; }

  static List<String> list(String k) {
    String v = a.getOrDefault(k, "").trim();
    // Splits on ':', ',' or whitespace: "a.b, c.d:e" gives [a.b, c.d, e]. A blank or missing value
    // gives an empty list.
    return v.isEmpty() ? List.of() : Arrays.asList(v.split("[:,\\s]+"));
  }

  static List<Path> aars(Path dir) throws IOException {
    if (dir == null || !Files.isDirectory(dir)) return List.of();
    // Sorted by name, and later copies replace earlier ones, so for a duplicate class the last aar
    // in name order wins.
    try (Stream<Path> s = Files.list(dir)) { return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
  }

  static boolean hasFiles(Path d) throws IOException {
    try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void unzipAar(Path aar, Path dir) throws IOException {
    try (ZipFile z = new ZipFile(aar.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        if (e.isDirectory() || !(n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"))) continue;
        Path out = dir.resolve(n).normalize();
        // Skips entries whose normalized path leaves dir, such as "../x".
        if (!out.startsWith(dir)) continue;
        Files.createDirectories(out.getParent());
        try (InputStream in = z.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
      }
    }
  }

  /** Copies the class files of classes.jar and libs/*.jar inside the aar into dest (no META-INF). */
  static void extractClasses(Path aar, Path dest) throws IOException {
    try (ZipFile z = new ZipFile(aar.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        if (!(n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) continue;
        try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) {
          for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
            // META-INF entries of different jars would land on the same paths in dest.
            if (c.isDirectory() || c.getName().startsWith("META-INF/")) continue;
            Path out = dest.resolve(c.getName()).normalize();
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            // Copies only the current nested entry; jar must stay open for the next one.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
  }

  static void writeAllIds(List<String> resDirs, Path out) throws IOException {
    // Only quoted @+id/ values made of letters, digits, '_' and '.' match, so the names need no
    // XML escaping.
    Pattern plusId = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)\"");
    // The TreeSet removes duplicates and keeps the output in a stable order.
    TreeSet<String> names = new TreeSet<>();
    for (String r : resDirs) try (Stream<Path> s = Files.walk(Paths.get(r))) {
      for (Path f : s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList())) {
        Matcher m = plusId.matcher(Files.readString(f, StandardCharsets.UTF_8));
        while (m.find()) names.add(m.group(1));
      }
    }
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    for (String n : names) sb.append("  <item type=\"id\" name=\"").append(n).append("\"/>\n");
    Files.createDirectories(out.getParent());
    Files.writeString(out, sb.append("</resources>\n").toString(), StandardCharsets.UTF_8);
  }

  static String manifestPackage(Path m) throws IOException {
    if (!Files.exists(m)) return null;
    // The first package="..." wins; returns null when there is none.
    Matcher x = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(m));
    return x.find() ? x.group(1) : null;
  }

  /**
   * <id name="x"/> becomes <item type="id" name="x"/>. Only self-closing tags match.
   */
  static final Pattern ID_TAG = Pattern.compile("<id(\\s[^>]*?)/>");
  /**
   * Only <attr> tags whose name starts with "android:" match.
   */
  static final Pattern ANDROID_ATTR_WITH_FORMAT = Pattern.compile("<attr(\\s[^>]*?name=\"android:[^\"]+\"[^>]*?)>");
  static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");

  /** aapt v1 (from AGP's aapt2-era aars): rewrites <id name=x/> and drops format= on re-declared android: attrs. */
  static void patchValues(Path res) throws IOException {
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(res, "values*")) {
      for (Path vd : ds) try (DirectoryStream<Path> xs = Files.newDirectoryStream(vd, "*.xml")) {
        for (Path x : xs) {
          String s = Files.readString(x, StandardCharsets.UTF_8), t = ID_TAG.matcher(s).replaceAll("<item type=\"id\"$1/>");
          Matcher m = ANDROID_ATTR_WITH_FORMAT.matcher(t);
          StringBuilder sb = new StringBuilder();
          while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement("<attr" + FORMAT.matcher(m.group(1)).replaceAll("") + ">"));
          m.appendTail(sb);
          t = sb.toString();
          // A file is rewritten only when a pattern changed it.
          if (!t.equals(s)) Files.writeString(x, t, StandardCharsets.UTF_8);
        }
      }
    }
  }
}

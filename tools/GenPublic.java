/*
 * Reads R.java into a map of type to (field name to hex id), then scans each res folder into a
 * second map of what actually exists, keyed the same way, and writes the two XML files by walking
 * the first map. Folders outside values count by file name; values files are matched by regex over
 * their raw text. Both maps are LinkedHashMaps, so the output follows R.java's order.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: pins the resources that exist in the given res folders to the ids the committed
 * R.java gives them (values/public.xml), and declares every id of R.java (values/ids.xml), so
 * that aapt packages them under the same numbers the code was compiled with.
 * Usage: java tools/GenPublic.java R.java outValuesDir resDir...
 */
public class GenPublic {
	public static void main(String[] args) throws IOException {
		Map<String, Map<String, String>> r = new LinkedHashMap<>();
		String type = null;
		Matcher m;
		for (String line : Files.readAllLines(Path.of(args[0]))) {
			// Each int field is filed under the most recent class header, so fields must follow a
			// header; e.g. "static final int app_name=0x7f0b0001;" inside class string gives
			// string → app_name → 0x7f0b0001 (lowercase hex, no spaces around '=').
			if ((m = Pattern.compile("static final class (\\w+)").matcher(line)).find()) type = m.group(1);
			else if ((m = Pattern.compile("static final int (\\w+)=(0x[0-9a-f]+);").matcher(line)).find()
					&& !type.equals("styleable"))
				r.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(m.group(1), m.group(2));
		}
		// what exists: type -> (R name -> resource name)
		Map<String, Map<String, String>> have = new LinkedHashMap<>();
		// Names containing a colon are not matched, and group 2 keeps the attributes before name
		// so an item's type can be read from it.
		Pattern value = Pattern.compile("<(string-array|integer-array|string|color|dimen|style|attr|bool|integer|array|drawable|item)\\b([^>]*?)\\bname=\"([^\":]+)\"");
		Pattern itemType = Pattern.compile("type=\"(\\w+)\"");
		for (int i = 2; i < args.length; i++) {
			Path res = Path.of(args[i]);
			if (!Files.isDirectory(res)) continue;
			try (Stream<Path> dirs = Files.list(res)) {
				for (Path dir : (Iterable<Path>) dirs::iterator) {
					// Qualifiers are cut off, so "drawable-hdpi" and "values-zh" count as
					// "drawable" and "values".
					String t = dir.getFileName().toString().split("-")[0];
					try (Stream<Path> files = Files.list(dir)) {
						for (Path f : (Iterable<Path>) files::iterator) {
							String name = f.getFileName().toString();
							if (!t.equals("values")) {
								// The name is cut at the first dot, so "icon.9.png" gives "icon".
								add(have, t, name.substring(0, name.indexOf('.')));
								continue;
							}
							m = value.matcher(Files.readString(f));
							while (m.find()) {
								String vt = m.group(1);
								// An item counts only with a type attribute, e.g. type="id"; both
								// array kinds are filed under "array", like R's array class.
								if (vt.equals("item")) {
									Matcher it = itemType.matcher(m.group(2));
									if (!it.find()) continue;
									vt = it.group(1);
								} else if (vt.endsWith("array")) vt = "array";
								add(have, vt, m.group(3));
							}
						}
					}
				}
			}
		}
		StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (Map.Entry<String, Map<String, String>> e : r.entrySet()) {
			Map<String, String> exists = have.getOrDefault(e.getKey(), Map.of());
			for (Map.Entry<String, String> res : e.getValue().entrySet()) {
				String name = res.getKey();
				// Every R id gets an ids.xml entry and a public entry even if unseen; other types
				// need a match and use the real name, e.g. Theme_App becomes "Theme.App".
				if (e.getKey().equals("id")) ids.append("\t<item type=\"id\" name=\"").append(name).append("\"/>\n");
				else if (exists.containsKey(name)) name = exists.get(name);
				else continue;
				pub.append("\t<public type=\"").append(e.getKey()).append("\" name=\"").append(name)
						.append("\" id=\"").append(res.getValue()).append("\"/>\n");
			}
		}
		Path out = Path.of(args[1]);
		Files.createDirectories(out);
		Files.writeString(out.resolve("public.xml"), pub.append("</resources>\n"));
		Files.writeString(out.resolve("ids.xml"), ids.append("</resources>\n"));
	}

	static void add(Map<String, Map<String, String>> have, String type, String name) {
		// Keys use underscores like R fields, and values keep the dots.
		have.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(name.replace('.', '_'), name);
	}
}

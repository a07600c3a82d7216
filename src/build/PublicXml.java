import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Build step: copies src/main/res to the packaging folder and pins the ids of R.java there, so
 * that aapt gives every resource the id that the code was compiled with.
 * Usage: java PublicXml.java R.java src/main/res target/res
 */
public class PublicXml {
	public static void main(String[] args) throws IOException {
		Path rJava = Paths.get(args[0]), src = Paths.get(args[1]), out = Paths.get(args[2]);
		copy(src, out);

		// type -> name -> id, as R.java declares them
		Map<String, Map<String, Integer>> ids = new LinkedHashMap<>();
		String type = null;
		for (String line : Files.readAllLines(rJava)) {
			Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
			Matcher f = Pattern.compile("static final int (\\w+) = (\\d+);").matcher(line);
			if (c.find()) type = c.group(1);
			else if (f.find() && !type.equals("styleable"))
				ids.computeIfAbsent(type, k -> new TreeMap<>()).put(f.group(1), Integer.parseInt(f.group(2)));
		}

		Set<String> defined = definedNames(out);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		// Every id of R.java is declared, since a layout's @+id alone can't be made public.
		for (String name : ids.getOrDefault("id", Map.of()).keySet()) {
			xml.append("\t<item type=\"id\" name=\"").append(name).append("\"/>\n");
			defined.add("id/" + name);
		}
		for (Map.Entry<String, Map<String, Integer>> t : ids.entrySet())
			for (Map.Entry<String, Integer> e : t.getValue().entrySet())
				if (defined.contains(t.getKey() + "/" + e.getKey()))
					xml.append(String.format("\t<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", t.getKey(), e.getKey(), e.getValue()));
		xml.append("</resources>\n");
		Files.createDirectories(out.resolve("values"));
		Files.writeString(out.resolve("values/public.xml"), xml);
	}

	/** "type/name" of every resource that the res folder defines. */
	static Set<String> definedNames(Path res) throws IOException {
		Set<String> names = new HashSet<>();
		Pattern value = Pattern.compile("<(string|color|dimen|style|attr|string-array|integer-array|array|bool|integer|plurals|item)\\s([^>]*)>");
		Pattern nameAttr = Pattern.compile("name=\"([^\"]+)\"");
		Pattern itemType = Pattern.compile("type=\"(\\w+)\"");
		try (Stream<Path> files = Files.walk(res)) {
			for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				String dir = p.getParent().getFileName().toString().split("-")[0];
				String file = p.getFileName().toString();
				if (!dir.equals("values")) {
					names.add(dir + "/" + file.replaceFirst("\\..*$", ""));
					continue;
				}
				Matcher m = value.matcher(Files.readString(p));
				while (m.find()) {
					String tag = m.group(1), t = tag;
					Matcher n = nameAttr.matcher(m.group(2));
					if (!n.find()) continue;
					if (tag.endsWith("array")) t = "array";
					if (tag.equals("item")) {
						Matcher it = itemType.matcher(m.group(2));
						if (!it.find()) continue;
						t = it.group(1);
					}
					names.add(t + "/" + n.group(1).replace('.', '_'));
				}
			}
		}
		return names;
	}

	static void copy(Path src, Path out) throws IOException {
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : files.collect(Collectors.toList())) {
				Path target = out.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}

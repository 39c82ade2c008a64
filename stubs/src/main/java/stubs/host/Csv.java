// Part of the stand-in host's runner: reads and writes CSV (comma separated, "..." quoting with "" inside).
package stubs.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Parses UTF-8 CSV text into rows of fields and joins fields into one line; quoted fields may hold
 * commas, line breaks and doubled quotes; null writes as empty.
 */
final class Csv {
	private Csv() {
	}

	static List<List<String>> read(Path file) throws IOException {
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		List<List<String>> lines = new ArrayList<>();
		List<String> line = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					value.append(c);
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					value.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				line.add(value.toString());
				value.setLength(0);
			} else if (c == '\n' || c == '\r') {
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				line.add(value.toString());
				value.setLength(0);
				lines.add(line);
				line = new ArrayList<>();
			} else {
				value.append(c);
			}
		}
		if (value.length() > 0 || !line.isEmpty()) {
			line.add(value.toString());
			lines.add(line);
		}
		return lines;
	}

	static String line(List<String> values) {
		return values.stream().map(Csv::quote).collect(Collectors.joining(","));
	}

	private static String quote(String value) {
		if (value == null) {
			return "";
		}
		boolean needsQuotes = value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r");
		return needsQuotes ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
	}
}

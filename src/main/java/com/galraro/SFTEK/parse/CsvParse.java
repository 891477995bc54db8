package com.galraro.SFTEK.parse;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads a UTF-8 CSV file one record (line) at a time. Fields are split on commas; a quoted field
 * may hold commas, and "" inside it stands for one quote.
 */
public class CsvParse {
	private BufferedReader reader;
	private Vector<String> vContent;

	public CsvParse(String path) throws IOException {
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
	}

	/**
	 * Moves to the next record; false at the end of the file, which is then closed.
	 */
	public boolean readCSVNextRecord() throws IOException {
		String line = reader.readLine();
		if (line == null) {
			reader.close();
			vContent = null;
			return false;
		}
		vContent = line.isEmpty() ? null : split(line);
		return true;
	}

	/**
	 * The current record's fields, or null for an empty line.
	 */
	public Vector<String> getVContent() {
		return vContent;
	}

	/**
	 * The external storage path when it is mounted, else null.
	 */
	public static String getSDPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * A cell as the exports write it: quoted, its quotes doubled, when it holds a comma, quote or
	 * line break, the same quoting that split reads.
	 */
	public static String quote(String cell) {
		if (cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
			return "\"" + cell.replace("\"", "\"\"") + "\"";
		}
		return cell;
	}

	private static Vector<String> split(String line) {
		Vector<String> fields = new Vector<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}
}

import app.records.TextCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the books (/prop/props, /bl, /b/i0..2, /b/m0..2) and the text pages (/a, /prop/about)
 * from the UTF-8 texts in tools/books (paths relative to the project directory), as glyph codes of
 * TextCodec. Line format of book0.txt .. book2.txt (blank lines are skipped):
 * <pre>
 *   = title         the book's title, shown in the book list
 *   # title         a chapter
 *   ## title        a section: starts a new page, headed "chapter - section"
 *   ^ text          a centred heading (one paragraph)
 *   other lines     one paragraph each
 * </pre>
 * Inside a paragraph {rrggbb:words} shows the words in colour rrggbb (hex); phrases may nest, and
 * the words after an inner phrase take the outer colour again. a.txt (the help page /a) and about.txt
 * (/prop/about) hold plain paragraphs only.
 */
public class MakeBooks {

	private static final Pattern COLOUR = Pattern.compile("\\{([0-9a-fA-F]{6}):");

	public static void main(String[] args) throws Exception {
		write(new File("src/main/resources"));
	}

	public static void write(File resourcesDir) throws Exception {
		ByteArrayOutputStream props = new ByteArrayOutputStream();
		List<byte[]> titles = new ArrayList<>();
		for (int n = 0; n < 3; n++) {
			String title = null;
			String chapter = null;
			List<byte[]> chapters = new ArrayList<>();
			List<Integer> starts = new ArrayList<>();
			List<List<byte[]>> sections = new ArrayList<>();
			List<byte[]> headers = new ArrayList<>();
			List<ByteArrayOutputStream> texts = new ArrayList<>();
			boolean afterHeading = false;
			for (String line : lines("book" + n + ".txt")) {
				if (line.startsWith("= ")) {
					title = line.substring(2);
				} else if (line.startsWith("## ")) {
					sections.get(sections.size() - 1).add(codes(line.substring(3)));
					headers.add(codes(chapter + " - " + line.substring(3)));
					texts.add(new ByteArrayOutputStream());
					afterHeading = false;
				} else if (line.startsWith("# ")) {
					chapter = line.substring(2);
					chapters.add(codes(chapter));
					starts.add(texts.size() + 1);
					sections.add(new ArrayList<>());
				} else {
					ByteArrayOutputStream text = texts.get(texts.size() - 1);
					boolean heading = line.startsWith("^ ");
					// 254 then the alignment value: 2 centres, 0 justifies again after a heading
					if (heading || afterHeading) {
						text.write(254);
						text.write(heading ? 2 : 0);
					}
					paragraph(text, heading ? line.substring(2) : line);
					afterHeading = heading;
				}
			}
			titles.add(codes(title));
			props.write(texts.size() >> 8);
			props.write(texts.size());

			// index: chapter count, start pages, offsets from here, then record 0 and the chapters
			List<byte[]> records = new ArrayList<>();
			List<Integer> codes = new ArrayList<>();
			for (int c = 1; c <= chapters.size(); c++) {
				codes.add(c);
			}
			records.add(record(codes, chapters));
			int page = 1;
			for (List<byte[]> list : sections) {
				codes = new ArrayList<>();
				for (int i = 0; i < list.size(); i++) {
					codes.add(99000 + page++);
				}
				records.add(record(codes, list));
			}
			ByteArrayOutputStream index = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(index);
			out.writeByte(starts.size());
			for (int start : starts) {
				out.writeShort(start);
			}
			int offset = records.size() * 4;
			for (byte[] r : records) {
				out.writeInt(offset);
				offset += r.length;
			}
			for (byte[] r : records) {
				out.write(r);
			}
			save(resourcesDir, "b/i" + n, index.toByteArray());

			// pages: absolute offsets, then header length, text length, header, text per page
			ByteArrayOutputStream book = new ByteArrayOutputStream();
			out = new DataOutputStream(book);
			offset = texts.size() * 4;
			for (int p = 0; p < texts.size(); p++) {
				out.writeInt(offset);
				offset += 4 + headers.get(p).length + texts.get(p).size();
			}
			for (int p = 0; p < texts.size(); p++) {
				out.writeShort(headers.get(p).length);
				out.writeShort(texts.get(p).size());
				out.write(headers.get(p));
				out.write(texts.get(p).toByteArray());
			}
			save(resourcesDir, "b/m" + n, book.toByteArray());
		}
		save(resourcesDir, "prop/props", props.toByteArray());

		// book list: one offset from the file start, then one record of books 0, 1, 2
		List<Integer> books = List.of(0, 1, 2);
		byte[] list = record(books, titles);
		ByteArrayOutputStream bl = new ByteArrayOutputStream();
		new DataOutputStream(bl).writeInt(4);
		bl.write(list);
		save(resourcesDir, "bl", bl.toByteArray());

		save(resourcesDir, "a", textPage("a.txt"));
		save(resourcesDir, "prop/about", textPage("about.txt"));
	}

	/** Two length bytes hi, lo (hi * 255 + lo), then the paragraphs. */
	private static byte[] textPage(String name) throws Exception {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (String line : lines(name)) {
			paragraph(text, line);
		}
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		page.write(text.size() / 255);
		page.write(text.size() % 255);
		text.writeTo(page);
		return page.toByteArray();
	}

	/** A record: item count, byte size of the items, then per item its code, length and glyphs. */
	private static byte[] record(List<Integer> codes, List<byte[]> texts) throws Exception {
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(items);
		for (int i = 0; i < codes.size(); i++) {
			out.writeInt(codes.get(i));
			out.writeShort(texts.get(i).length);
			out.write(texts.get(i));
		}
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		out = new DataOutputStream(record);
		out.writeShort(codes.size());
		out.writeShort(items.size());
		items.writeTo(record);
		return record.toByteArray();
	}

	/** The paragraph's glyphs, each coloured phrase inside 252 r g b ... 253, then 241. */
	private static void paragraph(ByteArrayOutputStream out, String line) throws Exception {
		StringBuilder plain = new StringBuilder();
		List<int[]> marks = new ArrayList<>();
		for (int i = 0; i < line.length(); i++) {
			Matcher m = COLOUR.matcher(line).region(i, line.length());
			if (m.lookingAt()) {
				marks.add(new int[] {plain.length(), Integer.parseInt(m.group(1), 16)});
				i = m.end() - 1;
			} else if (line.charAt(i) == '}') {
				marks.add(new int[] {plain.length(), -1});
			} else {
				plain.append(line.charAt(i));
			}
		}
		byte[] codes = codes(plain.toString());
		int k = 0;
		for (int i = 0; i <= codes.length; i++) {
			for (; k < marks.size() && marks.get(k)[0] == i; k++) {
				int rgb = marks.get(k)[1];
				if (rgb < 0) {
					out.write(253);
				} else {
					out.write(252);
					out.write(rgb >> 16);
					out.write(rgb >> 8);
					out.write(rgb);
				}
			}
			if (i < codes.length) {
				out.write(codes[i]);
			}
		}
		out.write(241);
	}

	/** Glyph codes of s; fails on a character that normalize would turn into a space. */
	private static byte[] codes(String s) {
		String normal = TextCodec.normalize(s);
		for (int i = 0; i < s.length(); i++) {
			if (normal.charAt(i) == ' ' && s.charAt(i) != ' ') {
				throw new IllegalArgumentException("no glyph for U+" + Integer.toHexString(s.charAt(i)) + " in: " + s);
			}
		}
		return TextCodec.encode(normal.toCharArray());
	}

	/** The file's non-blank lines, trimmed, with runs of white space made one space. */
	private static List<String> lines(String name) throws Exception {
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of("tools/books", name), StandardCharsets.UTF_8)) {
			line = line.trim().replaceAll("\\s+", " ");
			if (!line.isEmpty()) {
				lines.add(line);
			}
		}
		return lines;
	}

	private static void save(File dir, String name, byte[] bytes) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}
}

/*
 * Builds the program's resource files under src/main/resources. The DejaVu TrueType faces are
 * rendered into bitmap fonts whose glyphs are indexed by TextCodec's one-byte codes, using the
 * character table from codeTable. It also writes a small file of three encoded names and
 * solid-colour placeholder PNGs. It then calls MakeBooks.write through reflection. Every output
 * goes through write or image, both of which resolve paths against RES and create missing folders
 * first.
 */
import app.records.TextCodec;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the bitmap fonts and the placeholder images under src/main/resources, then the books
 * through MakeBooks.write when that class is on the class path. Run by hand from the project
 * root, as the README says.
 */
public class MakeResources {

	static final File RES = new File("src/main/resources");
	/**
	 * The position in this array is the form index. codeTable keys each presentation form by base
	 * letter plus index, and a code's index is its distance from the first code of the same
	 * letter: a letter on codes 200..203 gives code 202 index 2, which is INITIAL.
	 */
	static final String[] FORMS = {"ISOLATED", "FINAL", "INITIAL", "MEDIAL"};

	public static void main(String[] args) throws Exception {
		// The faces are read from a fixed system path, and Font.createFont throws IOException if a
		// file cannot be read.
		Font[] faces = {dejaVu("Sans"), dejaVu("SansCondensed"), dejaVu("SansMono")};
		String codes = codeTable();
		writeFont("i0", faces[0], 20, codes);
		writeFont("i1", faces[0], 26, codes);
		int[] sizes = {18, 22, 29};
		for (int face = 0; face < 3; face++) {
			for (int size = 0; size < 3; size++) {
				// The file names are two digits, face then size index, so "12" is SansCondensed at
				// a height of 29.
				writeFont("" + face + size, faces[face], sizes[size], codes);
			}
		}
		// Font E: a pen mark (drawn beside the note row), then a few signs for page text.
		writeFont("e", faces[0], 20, "\u270e\u2605\u25cf\u2666");
		ByteArrayOutputStream names = new ByteArrayOutputStream();
		// Each name is written as one length byte and then its glyph codes; write(int) keeps only
		// the low 8 bits of the length.
		for (String name : new String[] {"\u0633\u0627\u062f\u0647", "\u0628\u0627\u0631\u06cc\u06a9", "\u062b\u0627\u0628\u062a"}) {
			byte[] text = TextCodec.encode(name.toCharArray());
			names.write(text.length);
			names.write(text);
		}
		write("fonts/1/fi", names.toByteArray());

		// name, width, height, colour
		Object[] images = {
			"in.png", 120, 160, 0x2a6ba8, "h", 32, 32, 0xf5f7f9, "h2", 228, 600, 0xdce6f0,
			"book.png", 96, 128, 0x8fb3d9,
			"main/00", 24, 37, 0x0d3b66, "main/01", 24, 37, 0x0d3b66, "main/02", 8, 37, 0x0d3b66,
			"main/03", 2, 21, 0x6f9bc8, "main/04", 10, 23, 0x0d3b66, "main/05", 44, 24, 0x245c8f,
			"main/al", 20, 20, 0x438dc0, "main/ar", 20, 20, 0x438dc0,
			"main/indexb", 20, 16, 0x3f7cb5, "main/indexf", 20, 16, 0x5a9e5a, "main/indexp", 20, 16, 0x8c8c8c,
			"main/i07", 20, 16, 0xc0504d, "main/i07s", 20, 16, 0xe88a3a,
			"main/ihb", 18, 18, 0x4a7fb0, "main/ihn", 18, 18, 0xc98a2e,
			"main/sif", 28, 25, 0xbfd8f0, "main/sib", 36, 40, 0xbfd8f0,
			"main/k", 18, 14, 0x6b7b8c, "main/kd", 16, 11, 0x7a4a10, "main/ks", 12, 15, 0x7a4a10,
			"main/kl", 12, 9, 0x7a4a10, "main/kr", 12, 9, 0x7a4a10, "main/ke", 24, 15, 0x7a4a10,
			"main/tbl", 80, 27, 0x3d75a8, "main/tab", 80, 30, 0x3d75a8,
			"m/ib", 10, 30, 0x2f6fa3, "m/ibs", 10, 30, 0xf2c14e};
		// The array is flat, in groups of four (name, width, height, colour), so the index steps
		// by 4.
		for (int i = 0; i < images.length; i += 4) {
			image((String) images[i], (Integer) images[i + 1], (Integer) images[i + 2], (Integer) images[i + 3]);
		}
		// Header titles and icons, and the menu's labels and icons (plain, selected).
		for (String t : new String[] {"tam", "tb", "tf", "th", "ti", "tin", "tmm", "tn", "ts"}) {
			image("main/" + t, 80, 22, 0x3d75a8);
		}
		for (String i : new String[] {"iab", "iam", "ib", "ibl", "if", "ih2", "ii", "iif", "iin", "in", "is"}) {
			image("main/" + i, 24, 24, 0x8db6dc);
		}
		for (String m : new String[] {"f", "s", "go", "b", "n", "am", "ab", "r", "e"}) {
			image("m/" + m, 110, 20, 0xffffff);
			image("m/" + m + "i", 39, 30, 0x5b95c8);
			image("m/" + m + "is", 39, 30, 0xffe29a);
		}

		try {
			// Calling by reflection lets this class compile and run without MakeBooks. Only
			// ClassNotFoundException is caught, so a failure inside write arrives as
			// InvocationTargetException and ends main.
			Class.forName("MakeBooks").getMethod("write", File.class).invoke(null, RES);
		} catch (ClassNotFoundException e) {
			System.out.println("MakeBooks not found: books not written");
		}
	}

	static Font dejaVu(String face) throws Exception {
		return Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVu" + face + ".ttf"));
	}

	/**
	 * The character drawn for each glyph code 0..243: a letter's contextual form (Arabic
	 * presentation forms), Persian digits, brackets mirrored for right-to-left text (not < and >,
	 * which drawText lays out left to right), a space at 242 and 0 where the code has no glyph.
	 */
	static String codeTable() {
		Map<String, Character> forms = new HashMap<>();
		// The scan covers the Arabic presentation-form blocks. NFKC maps each form to its base
		// letter, and putIfAbsent keeps the lowest code point found for each letter and form pair.
		for (char c = '\ufb50'; c <= '\ufeff'; c++) {
			String name = Character.getName(c);
			String base = Normalizer.normalize("" + c, Normalizer.Form.NFKC);
			for (int f = 0; f < 4; f++) {
				if (name != null && base.length() == 1 && name.endsWith(FORMS[f] + " FORM")) {
					forms.putIfAbsent(base + f, c);
				}
			}
		}
		StringBuilder table = new StringBuilder();
		for (int code = 0; code < 244; code++) {
			char c = letter(code);
			int first = code;
			// Walks back to the first code of this letter's run, but never below FIRST_LETTER, so
			// the run length fixes which form each code gets.
			while (first > TextCodec.FIRST_LETTER && letter(first - 1) == c) {
				first--;
			}
			if (c >= '\u0660' && c <= '\u0669') {
				// Shifts Arabic-Indic digits by 0x90 to the extended (Persian) digits
				// U+06F0..U+06F9.
				c += '\u06f0' - '\u0660';
			} else if ("()[]\u00ab\u00bb".indexOf(c) >= 0) {
				// Index ^ 1 swaps each adjacent pair (0 and 1, 2 and 3, 4 and 5), so '(' becomes
				// ')' and an opening guillemet becomes the closing one.
				c = "()[]\u00ab\u00bb".charAt("()[]\u00ab\u00bb".indexOf(c) ^ 1);
			} else if (code >= TextCodec.FIRST_LETTER && c != ' ') {
				c = forms.get(c + "" + (code - first));
			} else if (c == ' ' || c == '\u200c') {
				// Only the code equal to TextCodec.SPACE (masked to its unsigned byte) keeps a
				// space. Other spaces and ZWNJ become 0, which means no glyph.
				c = code == (TextCodec.SPACE & 0xff) ? ' ' : 0;
			}
			table.append(c);
		}
		return table.toString();
	}

	static char letter(int code) {
		// The cast wraps codes above 127 to negative bytes, but decode still receives the same
		// eight bits.
		return TextCodec.decode(new byte[] {(byte) code}).charAt(0);
	}

	/**
	 * Writes 244 glyphs of table's characters (0: zero-width, ' ': a blank quarter of the height)
	 * at the largest size whose ink fits the height. Each glyph box spans its advance and its ink,
	 * so joined forms reach both edges.
	 */
	static void writeFont(String name, Font face, int height, String table) throws Exception {
		// Tries the requested height as the point size first and shrinks it by 1 until the ink
		// band of all glyphs fits the height.
		for (int size = height; ; size--) {
			Font font = face.deriveFont((float) size);
			BufferedImage[] canvas = new BufferedImage[244];
			int[] left = new int[244], right = new int[244];
			// top and bottom are shared by all glyphs, so they hold the ink band of the whole
			// font, not of one glyph.
			int top = 4 * size, bottom = 0;
			for (int code = 0; code < table.length(); code++) {
				char c = table.charAt(code);
				if (c == ' ') {
					left[code] = 0;
					// A space has no canvas and is height / 4 pixels wide, for example 5 at height
					// 20.
					right[code] = height / 4;
				}
				if (c <= ' ') {
					continue;
				}
				// The canvas is 4 * size square. The glyph is drawn with its origin at (size, 2 *
				// size), leaving room for ink that reaches left of the origin or above and below
				// the baseline.
				canvas[code] = new BufferedImage(4 * size, 4 * size, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = canvas[code].createGraphics();
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setFont(font);
				g.setColor(Color.BLACK);
				g.drawString("" + c, size, 2 * size);
				left[code] = size;
				// The box starts as the advance, from size to size + charWidth, and the ink loop
				// only widens it, so joined forms keep their full advance.
				right[code] = size + g.getFontMetrics().charWidth(c);
				for (int y = 0; y < 4 * size; y++) {
					for (int x = 0; x < 4 * size; x++) {
						if (canvas[code].getRGB(x, y) >>> 24 != 0) {
							left[code] = Math.min(left[code], x);
							right[code] = Math.max(right[code], x + 1);
							top = Math.min(top, y);
							bottom = Math.max(bottom, y + 1);
						}
					}
				}
			}
			if (bottom - top > height) {
				continue;
			}
			// Centres the ink band in the height: height 20 with a band of 16 moves top up by 2.
			top -= (height - (bottom - top)) / 2;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The glyph count is stored as hi * 255 + lo, so 244 is written as 0 and 244, followed
			// by the height.
			out.write(244 / 255);
			out.write(244 % 255);
			out.write(height);
			for (int code = 0; code < 244; code++) {
				int width = right[code] - left[code];
				byte[] alpha = new byte[width * height];
				int first = alpha.length, last = -1;
				// Codes without a canvas (0, a space, or beyond a short table such as font e's
				// four signs) keep an all-zero alpha array.
				for (int i = 0; canvas[code] != null && i < alpha.length; i++) {
					alpha[i] = (byte) (canvas[code].getRGB(left[code] + i % width, top + i / width) >>> 24);
					if (alpha[i] != 0) {
						first = Math.min(first, i);
						last = i;
					}
				}
				// Skips the empty rows above the ink and the zero bytes after the last inked
				// pixel. With width 10, ink from i = 23 to 57 gives row 2 and count 38, and a
				// glyph with no ink gives row 0 and count 0.
				int row = last < 0 ? 0 : first / width;
				int count = last + 1 - row * width;
				out.write(width);
				out.write(row);
				out.write(count / 255);
				out.write(count % 255);
				out.write(alpha, row * width, count);
			}
			write("fonts/1/" + name, out.toByteArray());
			return;
		}
	}

	static void image(String name, int width, int height, int rgb) throws Exception {
		// Each image is one opaque fill. It is PNG data whether or not the name ends in .png, and
		// a slash in the name makes a subfolder.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		File file = new File(RES, "images/" + name);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	static void write(String name, byte[] data) throws Exception {
		File file = new File(RES, name);
		file.getParentFile().mkdirs();
		// An existing file is overwritten.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}
}

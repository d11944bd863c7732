package app.records;

/**
 * Turns text into the glyph codes of the application's bitmap fonts and back. A Persian letter's
 * codes follow one another as isolated, final, initial, medial; a letter with only two forms
 * (isolated, final) never joins the letter after it.
 */
public final class TextCodec {

	/** The letters, each at the index of its isolated glyph code (from 44). */
	private static final String LETTERS =
		"\u067e\0\0\0\u0686\0\0\0\u0698\0\u06a9\0\0\0\u06af\0\0\0\u06cc\0\0\0\u0622\0\u0623\0\u0624\0\u0625\0"
		+ "\u0626\0\0\0\u0627\0\u0628\0\0\0\u0629\0\u062a\0\0\0\u062b\0\0\0\u062c\0\0\0\u062d\0\0\0"
		+ "\u062e\0\0\0\u062f\0\u0630\0\u0631\0\u0632\0\u0633\0\0\0\u0634\0\0\0\u0635\0\0\0\u0636\0\0\0"
		+ "\u0637\0\0\0\u0638\0\0\0\u0639\0\0\0\u063a\0\0\0\u0641\0\0\0\u0642\0\0\0\u0644\0\0\0\u0645\0\0\0"
		+ "\u0646\0\0\0\u0647\0\0\0\u0648\0";

	/** The signs, each at its glyph code (0 to 43); the digits 27 to 36 are U+0660 to U+0669. */
	private static final String SIGNS =
		"!%)(*#+-./:=\"\u00ab\u00bb,;[]_@&'?\u061f\u060c\u061b"
		+ "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669\u200c\0\0\0\0<>";

	public static final int FIRST_LETTER = 44;
	public static final byte SPACE = (byte) 242;

	private TextCodec() {
	}

	/** The code of the isolated form of c, or -1 when c is not a letter. */
	private static int letterCode(char c) {
		int i = c == 0 ? -1 : LETTERS.indexOf(c);
		return i < 0 ? -1 : FIRST_LETTER + i;
	}

	/** True when the letter at code has initial and medial forms, so it joins the next one. */
	private static boolean joinsForward(int code) {
		return code + 2 - FIRST_LETTER < LETTERS.length() && LETTERS.charAt(code + 1 - FIRST_LETTER) == 0
			&& LETTERS.charAt(code + 2 - FIRST_LETTER) == 0;
	}

	/** One glyph code per character; a letter takes the form its neighbours give it. */
	public static byte[] encode(char[] text) {
		byte[] codes = new byte[text.length];
		for (int i = 0; i < text.length; i++) {
			int code = letterCode(text[i]);
			if (code < 0) {
				int sign = text[i] == 0 ? -1 : SIGNS.indexOf(text[i]);
				codes[i] = sign < 0 ? SPACE : (byte) sign;
				continue;
			}
			int previous = i > 0 ? letterCode(text[i - 1]) : -1;
			boolean joinsPrevious = previous >= 0 && joinsForward(previous);
			boolean joinsNext = joinsForward(code) && i + 1 < text.length && letterCode(text[i + 1]) >= 0;
			int form = joinsPrevious ? (joinsNext ? 3 : 1) : (joinsNext ? 2 : 0);
			codes[i] = (byte) (code + form);
		}
		return codes;
	}

	/** Each code back to its character: any form of a letter to the letter, others to a space. */
	public static String decode(byte[] codes) {
		StringBuffer text = new StringBuffer(codes.length);
		for (int i = 0; i < codes.length; i++) {
			int code = codes[i] & 0xff;
			char c = ' ';
			if (code < FIRST_LETTER) {
				c = SIGNS.charAt(code);
			} else if (code - FIRST_LETTER < LETTERS.length()) {
				int at = code - FIRST_LETTER;
				while (LETTERS.charAt(at) == 0) {
					at--;
				}
				c = LETTERS.charAt(at);
			}
			text.append(c == 0 ? ' ' : c);
		}
		return text.toString();
	}

	/**
	 * Makes text encodable without changing its length: Arabic yeh and kaf become Persian ones,
	 * ASCII and Persian digits Arabic-Indic ones, and any other character without a glyph a space.
	 */
	public static String normalize(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == '\u064a' || c == '\u0649') {
				c = '\u06cc';
			} else if (c == '\u0643') {
				c = '\u06a9';
			} else if (c >= '0' && c <= '9') {
				c = (char) (c - '0' + '\u0660');
			} else if (c >= '\u06f0' && c <= '\u06f9') {
				c = (char) (c - '\u06f0' + '\u0660');
			} else if (c == 0 || (letterCode(c) < 0 && SIGNS.indexOf(c) < 0)) {
				c = ' ';
			}
			chars[i] = c;
		}
		return new String(chars);
	}
}

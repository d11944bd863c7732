package app.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextCodecTest {

	private static byte[] codes(int... c) {
		byte[] b = new byte[c.length];
		for (int i = 0; i < c.length; i++) b[i] = (byte) c[i];
		return b;
	}

	@Test
	public void formsFollowNeighbours() {
		// The program's own back and select labels: initial, medial and final forms; a letter
		// after alef (which never joins forward) takes its isolated or initial form.
		assertArrayEquals(codes(82, 79, 112, 60, 121, 87), TextCodec.encode("\u0628\u0627\u0632\u06af\u0634\u062a".toCharArray()));
		assertArrayEquals(codes(78, 164, 89, 105, 79, 80), TextCodec.encode("\u0627\u0646\u062a\u062e\u0627\u0628".toCharArray()));
		// Space and the zero-width non-joiner break joining; a lone letter is isolated.
		assertArrayEquals(codes(80, 242, 80, 37, 80), TextCodec.encode("\u0628 \u0628\u200c\u0628".toCharArray()));
		// Digits are 27..36, the signs the keypads offer keep their codes.
		assertArrayEquals(codes(27, 36, 8, 10, 24, 7), TextCodec.encode("\u0660\u0669.:\u061f-".toCharArray()));
	}

	@Test
	public void normalizeThenDecodeOfEncodeGivesTheText() {
		String text = "\u0643\u064a 09\u06f5A\u0622";
		String n = TextCodec.normalize(text);
		assertEquals("\u06a9\u06cc \u0660\u0669\u0665", n.substring(0, 6));
		assertEquals(text.length(), n.length());
		byte[] c = TextCodec.encode(n.toCharArray());
		assertEquals(n.length(), c.length);
		assertEquals(n, TextCodec.decode(c));
		// Every form of a letter decodes to the letter.
		assertEquals("\u0628\u0628\u0628\u0628", TextCodec.decode(codes(80, 81, 82, 83)));
	}
}

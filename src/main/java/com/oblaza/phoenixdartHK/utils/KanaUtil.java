package com.oblaza.phoenixdartHK.utils;

/**
 * Folds kana so that names can be compared: half-width katakana and hiragana become full-width
 * katakana.
 */
public class KanaUtil {

	// Full-width forms of the half-width katakana U+FF61 to U+FF9F, in order.
	private static final String ZEN_KATA =
			"。「」、・ヲァィゥェォャュョッーアイウエオカキクケコサシスセソタチツテトナニヌネノ"
			+ "ハヒフヘホマミムメモヤユヨラリルレロワン゛゜";

	private static final char HAN_START = '\uFF61';
	private static final char HAN_END = '\uFF9F';
	private static final char HAN_DAKUTEN = '\uFF9E';
	private static final char HAN_HANDAKUTEN = '\uFF9F';

	// Null for null. Voiced marks that follow a half-width kana are joined to it (ｶﾞ to ガ).
	public static String allZenKata(String s) {
		if (s == null)
			return null;

		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= HAN_START && c <= HAN_END) {
				char zen = ZEN_KATA.charAt(c - HAN_START);
				char next = (i + 1 < s.length()) ? s.charAt(i + 1) : 0;
				if (next == HAN_DAKUTEN && canDakuten(zen)) {
					zen = (zen == 'ウ') ? 'ヴ' : (char) (zen + 1);
					i++;
				} else if (next == HAN_HANDAKUTEN && zen >= 'ハ' && zen <= 'ホ' && (zen - 'ハ') % 3 == 0) {
					zen = (char) (zen + 2);
					i++;
				}
				sb.append(zen);
			} else if (c >= '\u3041' && c <= '\u3096') {
				// ぁ to ゖ sit 0x60 below ァ to ヶ.
				sb.append((char) (c + 0x60));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// カ to ト and ハ to ホ take a voiced mark; ウ becomes ヴ.
	private static boolean canDakuten(char c) {
		if (c == 'ウ')
			return true;
		if (c >= 'カ' && c <= 'チ')
			return (c - 'カ') % 2 == 0;
		if (c >= 'ツ' && c <= 'ト')
			return (c - 'ツ') % 2 == 0;
		if (c >= 'ハ' && c <= 'ホ')
			return (c - 'ハ') % 3 == 0;
		return false;
	}
}

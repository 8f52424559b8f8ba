/*
 * Turns Arabic-script text into positional glyph forms and a visual run order. Convert picks each
 * letter's form from arrStruc, based on whether the letters on either side join it. It then merges
 * lam-alef pairs into one ligature char and passes the result to reorderWords, which reverses the
 * order of left-to-right and right-to-left runs.
 */
package pt.rocket.view.utils;

public final class ArabeOrder {
	/**
	 * The initial lam form (row 19 iniGlyph) followed by the final alef form (row 18 endGlyph),
	 * which is the pair Convert produces for lam then alef after a non-joining char. Convert
	 * replaces it with szLa.
	 */
	private static final String szLamAndAlef = Character.toString('\uFEDF')
			+ Character.toString('\uFE8E');
	/**
	 * The same pair with the medial lam form (row 19 midGlyph), produced when lam follows a
	 * joining letter. Convert replaces it with szLaStick.
	 */
	private static final String szLamStickAndAlef = Character.toString('\uFEE0')
			+ Character.toString('\uFE8E');
	private static final String szLa = Character.toString('\uFEFB');
	private static final String szLaStick = Character.toString('\uFEFC');
	private static final String szLamAndAlefWoosim = Character.toString('\u00E1')
			+ Character.toString('\u00BB');
	private static final String szLamStickAndAlefWoosim = Character
			.toString('\u0090') + Character.toString('\u00BB');
	private static final String szLaWoosim = Character.toString('\u00D9');
	private static final String szLaStickWoosim = Character.toString('\u00D9');

	/**
	 * One table row: a base letter and the four forms Convert chooses between by whether its
	 * neighbours join.
	 */
	private static final class struc {
		public final char character;
		public final char endGlyph;
		public final char iniGlyph;
		public final char midGlyph;
		public final char isoGlyph;

		public struc(char character, char endGlyph, char iniGlyph,
				char midGlyph, char isoGlyph) {
			this.character = character;
			this.endGlyph = endGlyph;
			this.iniGlyph = iniGlyph;
			this.midGlyph = midGlyph;
			this.isoGlyph = isoGlyph;
		}
	}

	static final struc[] arrStruc = new struc[] {
			new struc('\u0630', '\uFEAC', '\uFEAB', '\uFEAC', '\uFEAB'),// /0
			new struc('\u062F', '\uFEAA', '\uFEA9', '\uFEAA', '\uFEA9'),// /1
			new struc('\u062C', '\uFE9E', '\uFE9F', '\uFEA0', '\uFE9D'),// /2
			new struc('\u062D', '\uFEA2', '\uFEA3', '\uFEA4', '\uFEA1'),// /3
			new struc('\u062E', '\uFEA6', '\uFEA7', '\uFEA8', '\uFEA5'),// /4
			new struc('\u0647', '\uFEEA', '\uFEEB', '\uFEEC', '\uFEE9'),// /5
			new struc('\u0639', '\uFECA', '\uFECB', '\uFECC', '\uFEC9'),// /6
			new struc('\u063A', '\uFECE', '\uFECF', '\uFED0', '\uFECD'),// /7
			new struc('\u0641', '\uFED2', '\uFED3', '\uFED4', '\uFED1'),// /8
			new struc('\u0642', '\uFED6', '\uFED7', '\uFED8', '\uFED5'),// /9
			new struc('\u062B', '\uFE9A', '\uFE9B', '\uFE9C', '\uFE99'),// /10
			new struc('\u0635', '\uFEBA', '\uFEBB', '\uFEBC', '\uFEB9'),// /11
			new struc('\u0636', '\uFEBE', '\uFEBF', '\uFEC0', '\uFEBD'),// /12
			new struc('\u0637', '\uFEC2', '\uFEC3', '\uFEC4', '\uFEC1'),// /13
			new struc('\u0643', '\uFEDA', '\uFEDB', '\uFEDC', '\uFED9'),// /14
			new struc('\u0645', '\uFEE2', '\uFEE3', '\uFEE4', '\uFEE1'),// /15
			new struc('\u0646', '\uFEE6', '\uFEE7', '\uFEE8', '\uFEE5'),// /16
			new struc('\u062A', '\uFE96', '\uFE97', '\uFE98', '\uFE95'),// /17
			new struc('\u0627', '\uFE8E', '\uFE8D', '\uFE8E', '\uFE8D'),// /18
			new struc('\u0644', '\uFEDE', '\uFEDF', '\uFEE0', '\uFEDD'),// /19
			new struc('\u0628', '\uFE90', '\uFE91', '\uFE92', '\uFE8F'),// /20
			new struc('\u064A', '\uFEF2', '\uFEF3', '\uFEF4', '\uFEF1'),// /21
			new struc('\u0633', '\uFEB2', '\uFEB3', '\uFEB4', '\uFEB1'),// /22
			new struc('\u0634', '\uFEB6', '\uFEB7', '\uFEB8', '\uFEB5'),// /23
			new struc('\u0638', '\uFEC6', '\uFEC7', '\uFEC8', '\uFEC5'),// /24
			new struc('\u0632', '\uFEB0', '\uFEAF', '\uFEB0', '\uFEAF'),// /25
			new struc('\u0648', '\uFEEE', '\uFEED', '\uFEEE', '\uFEED'),// /26
			new struc('\u0629', '\uFE94', '\uFE93', '\uFE94', '\uFE93'),// /27
			new struc('\u0649', '\uFEF0', '\uFEEF', '\uFEF0', '\uFEEF'),// /28
			new struc('\u0631', '\uFEAE', '\uFEAD', '\uFEAE', '\uFEAD'),// /29
			new struc('\u0624', '\uFE86', '\uFE85', '\uFE86', '\uFE85'),// /30
			new struc('\u0621', '\uFE80', '\uFE80', '\uFE80', '\uFE80'),// /31
			new struc('\u0626', '\uFE8A', '\uFE8B', '\uFE8C', '\uFE89'),// /32
			new struc('\u0623', '\uFE84', '\uFE83', '\uFE84', '\uFE83'),// /33
			new struc('\u0622', '\uFE82', '\uFE81', '\uFE82', '\uFE81'),// /34
			new struc('\u0625', '\uFE88', '\uFE87', '\uFE88', '\uFE87'),// /35		
			new struc('\u067E', '\uFB57', '\uFB58', '\uFB59', '\uFB56'),// /36 	'پ';
			new struc('\u0686', '\uFB7B', '\uFB7C', '\uFB7D', '\uFB7A'),// /37	'چ';
			new struc('\u0698', '\uFB8B', '\uFB8A', '\uFB8B', '\uFB8A'),// /38	'ژ';
			new struc('\u06A9', '\uFB8F', '\uFB90', '\uFB91', '\uFB8E'),// /39	'ک';
			new struc('\u06AF', '\uFB93', '\uFB94', '\uFB95', '\uFB92'),// /40	'گ';
			new struc('\u06CC', '\uFBFD', '\uFEF3', '\uFEF4', '\uFBFC'),// /41	'ی';
			new struc('\u06C0', '\uFBA5', '\uFBA4', '\uFBA5', '\uFBA4') // /42	'ۀ';			
	};
	static struc[] arrStrucWoosim = new struc[] {
			new struc('\u0630', '\u00b5', '\u0082', '\u00b5', '\u0082'),// /0
			new struc('\u062f', '\u00b4', '\u0081', '\u00b4', '\u0081'),// /1
			new struc('\u062c', '\u009b', '\u00b1', '\u00f9', '\u00bf'),// /2
			new struc('\u062d', '\u009c', '\u00b2', '\u00fa', '\u00c0'),// /3
			new struc('\u062e', '\u009d', '\u00b3', '\u00fe', '\u00c1'),// /4
			new struc('\u0647', '\u00ac', '\u00e4', '\u0093', '\u00d5'),// /5
			new struc('\u0639', '\u00c9', '\u00d3', '\u008b', '\u00a4'),// /6
			new struc('\u063a', '\u00ca', '\u00dd', '\u008c', '\u00a5'),// /7
			new struc('\u0641', '\u00a6', '\u00de', '\u008d', '\u00cc'),// /8
			new struc('\u0642', '\u00a7', '\u00df', '\u008e', '\u00ce'),// /9
			new struc('\u062b', '\u00bd', '\u00af', '\u00ea', '\u0099'),// /10
			new struc('\u0635', '\u00c4', '\u00c8', '\u0087', '\u00a0'),// /11
			new struc('\u0636', '\u00c5', '\u00cb', '\u0088', '\u00a1'),// /12
			new struc('\u0637', '\u00c6', '\u00cd', '\u00cd', '\u00a2'),// /13
			new struc('\u0643', '\u00cf', '\u00e0', '\u008f', '\u00a8'),// /14
			new struc('\u0645', '\u00d2', '\u00e2', '\u0091', '\u00aa'),// /15
			new struc('\u0646', '\u00d4', '\u00e3', '\u0092', '\u00ab'),// /16
			new struc('\u062a', '\u00bd', '\u00af', '\u00ea', '\u0099'),// /17
			new struc('\u0627', '\u00bb', '\u0080', '\u00bb', '\u0080'),// /18
			new struc('\u0644', '\u00d1', '\u00e1', '\u0090', '\u00a9'),// /19
			new struc('\u0628', '\u00bc', '\u00ae', '\u00e9', '\u0098'),// /20
			new struc('\u064a', '\u00dc', '\u00e6', '\u0095', '\u00dc'),// /21
			new struc('\u0633', '\u00c2', '\u00b8', '\u00b8', '\u009e'),// /22
			new struc('\u0634', '\u00c3', '\u00b9', '\u00b9', '\u009f'),// /23
			new struc('\u0638', '\u00c7', '\u00cd', '\u00cd', '\u00c7'),// /24
			new struc('\u0632', '\u00b7', '\u00b7', '\u00b7', '\u00b7'),// /25
			new struc('\u0648', '\u0094', '\u0094', '\u0094', '\u0094'),// /26
			new struc('\u0629', '\u00da', '\u00da', '\u00da', '\u00da'),// /27
			new struc('\u0649', '\u00dc', '\u00e6', '\u0095', '\u00dc'),// /28
			new struc('\u0631', '\u00b6', '\u00b6', '\u00b6', '\u00b6'),// /29
			new struc('\u0624', '\u00e7', '\u00e7', '\u00e7', '\u00e7'),// /30
			new struc('\u0621', '\u00ba', '\u00ba', '\u00ba', '\u00ba'),// /31
			new struc('\u0626', '\u00d7', '\u00e8', '\u0097', '\u00d7'),// /32
			new struc('\u0623', '\u0080', '\u0080', '\u0080', '\u0080'),// /33
			new struc('\u0622', '\u0080', '\u0080', '\u0080', '\u0080'),// /34
			new struc('\u0625', '\u0080', '\u0080', '\u0080', '\u0080'),// /35

			new struc('\u067e', '\u00bc', '\u00ae', '\u00e9', '\u0098'),// /36
			new struc('\u0686', '\u009b', '\u00b1', '\u00f9', '\u00bf'),// /37
			new struc('\u0698', '\u00b7', '\u00b7', '\u00b7', '\u00b7'),// /38
			new struc('\u06a9', '\u00cf', '\u00e0', '\u008f', '\u00a8'),// /39
			new struc('\u06af', '\u00cf', '\u00e0', '\u008f', '\u00a8'),// /40
			new struc('\u06cc', '\u00dc', '\u00e6', '\u0095', '\u00dc'),// /41
			new struc('\u06c0', '\u00ac', '\u00e4', '\u0093', '\u00d5') // /42
	};

	/**
	 * Letters that connect on both sides. A previous letter joins only if it is in this set. A
	 * next letter accepts a join if it is here or in joinsOnlyWithPrevious.
	 */
	private static boolean joinsWithNext(char ch) {
		char[] dualJoiningLetters = new char[] { '\u062C', '\u062D', '\u062E',
				'\u0647', '\u0639', '\u063A', '\u0641', '\u0642', '\u062B',
				'\u0635', '\u0636', '\u0637', '\u0643', '\u0645', '\u0646',
				'\u062a', '\u0644', '\u0628', '\u064A', '\u0633', '\u0634',
				'\u0638', '\u067E', '\u0686', '\u06A9', '\u06AF', '\u06CC',
				'\u0626' };

		for (int i = 0; i < dualJoiningLetters.length; i++) {
			if (ch == dualJoiningLetters[i])
				return true;
		}
		return false;
	}

	/**
	 * Letters that connect only to the letter before them. With joinsWithNext, they decide whether the
	 * next letter can receive a join.
	 */
	private static boolean joinsOnlyWithPrevious(char ch) {
		char[] rightJoiningLetters = new char[] { '\u0627', '\u0623', '\u0625',
				'\u0622', '\u062F', '\u0630', '\u0631', '\u0632', '\u0648',
				'\u0624', '\u0629', '\u0649', '\u0698', '\u06C0' };

		for (int i = 0; i < rightJoiningLetters.length; i++) {
			if (ch == rightJoiningLetters[i])
				return true;
		}
		return false;
	}

	/**
	 * Null gives an empty string. Neighbour checks read inval, the untouched copy, so a letter
	 * already replaced in outval does not change the form chosen for the one after it.
	 */
	public static String Convert(String arabic) {
		if (arabic == null)
			return "";

		char[] outval = arabic.toCharArray();
		char[] inval = arabic.toCharArray();

		for (int i = 0; i < arabic.length(); i++) {

			// Letters of the basic Arabic block plus the seven extra letters in rows 36 to 42.
			// Anything else is copied as it is.
			if ((inval[i] >= '\u0621' && inval[i] <= '\u064A')
					|| inval[i] == '\u067E' || inval[i] == '\u0686'
					|| inval[i] == '\u0698' || inval[i] == '\u06A9'
					|| inval[i] == '\u06AF' || inval[i] == '\u06CC'
					|| inval[i] == '\u06C0') {
				int id = 0;
				for (; id < 43; id++) {
					if (arrStruc[id].character == inval[i])
						break;
				}

				int previousJoins = 0;
				int nextJoins = 0;

				if (i != (arabic.length() - 1)) {
					nextJoins = joinsWithNext(inval[i + 1]) ? 1 : 0;
					nextJoins = joinsOnlyWithPrevious(inval[i + 1]) ? 1 : nextJoins;
				}

				// Only a dual-joining previous letter links backwards, so after alef, dal or a
				// space the letter starts fresh.
				if (i != 0) {
					previousJoins = joinsWithNext(inval[i - 1]) ? 1 : 0;
				}

				if (id < 43) {
					// The four tests cover every pair of flag values, so exactly one form is
					// written.
					if (previousJoins != 0 && nextJoins != 0)
						outval[i] = arrStruc[id].midGlyph;

					if (previousJoins != 0 && nextJoins == 0)
						outval[i] = arrStruc[id].endGlyph;

					if (previousJoins == 0 && nextJoins != 0)
						outval[i] = arrStruc[id].iniGlyph;

					if (previousJoins == 0 && nextJoins == 0)
						outval[i] = arrStruc[id].isoGlyph;
				} else {
					outval[i] = inval[i];
				}
			} else {
				outval[i] = inval[i];
			}
		}

		String str = "";
		for (int i = 0; i < outval.length; i++)
			str += outval[i];

		// A zero width non-joiner is in neither join set, so the letters around it already took
		// unjoined forms. It is then shown as a plain space.
		str = str.replace('\u200C', ' ');

		// Ligatures are merged after shaping, because the pairs only exist once lam and alef hold
		// their positional forms.
		str = str.replace(szLamAndAlef, szLa);
		str = str.replace(szLamStickAndAlef, szLaStick);

		return reorderWords(str);
	}

	/**
	 * Splits the text into runs of one direction and rebuilds it with the runs in reverse order,
	 * each run keeping its own character order. Example: two RTL letters, a space, then ab gives
	 * ab, then the two letters, then the space.
	 */
	private static final String reorderWords(String plainTextWithRTLLTR) {

		String returnStr = "";
		String textToAdd = "";

		/*
		 * 0 = rtl 1 = ltr
		 */
		int state = 0;

		// Any '.', '!' or '(' is dropped from its place, and only the last one seen is written at
		// the very front of the result.
		char lastChar = '\0';
		char[] charArray = plainTextWithRTLLTR.toCharArray();

		for (int i = 0; i < charArray.length; i++) {

			// A change of direction puts the pending run in front of everything built so far.
			// Since state starts at 0, a leading RTL char begins the first run without a flush.
			if (charIsLTR(charArray[i]) && state != 1) {

				state = 1;
				returnStr = textToAdd + returnStr;
				textToAdd = "" + charArray[i];

			} else if (charIsRTL(charArray[i]) && state != 0) {

				state = 0;
				returnStr = textToAdd + returnStr;
				textToAdd = "" + charArray[i];

			} else if (charArray[i] == '.' || charArray[i] == '!'
					|| charArray[i] == '(') {

				lastChar = charArray[i];

			} else if (plainTextWithRTLLTR.contains("%")
					&& charArray[i] == '-') {

				// A hyphen is treated like the marks above only when the whole string contains a
				// percent sign.
				lastChar = charArray[i];

			} else {

				// Spaces, other punctuation and chars of the current direction extend the pending
				// run.
				textToAdd += charArray[i];
			}
		}

		returnStr = lastChar + textToAdd + returnStr;

		return returnStr;
	}

	private static final boolean charIsLTR(char ch) {
		// Covers 65 to 122, so the six symbols between Z and a also count as LTR.
		// Character.isDigit accepts Arabic-Indic digits too, and since this test runs before
		// charIsRTL, those digits count as LTR.
		return ((ch >= 65 & ch <= 122) | Character.isDigit(ch));
	}

	private static final boolean charIsRTL(char ch) {
		return (ch >= 1569);
	}
}

/*
 * Rejects edits that would leave too many digits before or after the decimal point. It does this
 * by matching the text as it would look after the edit against a single compiled pattern.
 */
package abs.ra.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalDigitsInputFilter implements InputFilter {
	Pattern mPattern;
	private int digitsAfterZero;
	public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
		this.digitsAfterZero = digitsAfterZero;
		// With (3, 2) the pattern accepts "-12.34" and "12." but rejects "1234" and "1.234".
		mPattern = Pattern.compile("^-?\\d{0," + digitsBeforeZero + "}(\\.\\d{0,"+ digitsAfterZero + "})?$");
	}
	public int getDigitsAfterZero() {
		return digitsAfterZero;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		if ("-".equals(source.toString()) && dest.length() == 0)
			return null;
		// Splices the input into the old text in place of the replaced range; returning "" drops
		// the input and null keeps it.
		CharSequence current = TextUtils.concat(dest.subSequence(0, dstart), source.subSequence(start, end), dest.subSequence(dend, dest.length()));

		Matcher m = mPattern.matcher(current);
		if (!m.matches())
			return "";
		return null;
	}
}

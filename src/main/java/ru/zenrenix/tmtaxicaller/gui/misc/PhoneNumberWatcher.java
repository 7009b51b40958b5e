/*
 * Input filter that formats typed digits into a phone mask whose '#' marks digit slots. Other mask
 * characters are inserted automatically before and after each digit. setupPhoneEdit installs the
 * filter and a focus handler on a field.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.text.InputFilter;
import android.text.Spanned;

import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class PhoneNumberWatcher implements InputFilter {
	/**
	 * Shared by all instances; filter dereferences it, so setupPhoneEdit must run first.
	 */
	public static String phoneMask = null;

	public static void setupPhoneEdit(final ClearableAutoCompleteTextView phoneEdit) {
		phoneMask = Customization.getPhoneMask();
		phoneEdit.setFilters(new InputFilter[] { new PhoneNumberWatcher() });
		phoneEdit.setGotFocusListener(new ClearableAutoCompleteTextView.GotFocusListener() {
			@Override
			public void onGotFocus() {
				if (phoneEdit.getEditableText().toString().length() == 0){
					// Setting empty text runs the filter with an empty source over an empty range,
					// so the mask's leading literal characters are written into the field.
					phoneEdit.setText("");
				}
				// Posted so the cursor moves to the end after the text change has been applied.
				phoneEdit.post(new Runnable() {
					@Override
					public void run() {
						phoneEdit.setSelection(phoneEdit.getText().toString().length());
					}
				});
			}
		});
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		char[] mask = phoneMask.toCharArray();
		String oldText = dest.toString();
		// Full field: every insertion is replaced by nothing and so rejected.
		if (oldText.length() >= mask.length) {
			return "";
		}
		// A deletion (empty source over a non-empty range) passes through unchanged.
		if (source.length() == 0 && dend - dstart != 0) {
			return "";
		}
		String text = "";
		int i = 0;
		// Positions are taken from the length of the existing text, and input is formatted as if
		// appended at the end. Example with mask "(###)": typing 5 into "" gives "(5"; 1 gives
		// "1"; 2 gives "2)".
		while (i < oldText.length()) {
			mask[i] = oldText.charAt(i);
			i++;
		}
		while (i < mask.length) {
			if (mask[i] == '#') {
				break;
			}
			text += mask[i];
			i++;
		}
		for (int j = start; j < end; j++) {
			while (i < mask.length) {
				if (mask[i] == '#') {
					break;
				}
				text += mask[i];
				i++;
			}
			// Characters that are not digits are not added to the result.
			if ('0' <= source.charAt(j) && source.charAt(j) <= '9') text += source.charAt(j);
			i += 1;
		}
		while (i < mask.length) {
			if (mask[i] == '#') {
				break;
			}
			text += mask[i];
			i++;
		}
		return text;
	}
}

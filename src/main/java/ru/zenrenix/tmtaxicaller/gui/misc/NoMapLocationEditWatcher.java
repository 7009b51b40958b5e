/*
 * Text watcher for an address field used without a map: each edit clears the error mark, shows the
 * clear button while the field has focus, and passes the new text to a callback that holds the
 * current address.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.text.Editable;

public class NoMapLocationEditWatcher extends CustomTextWatcher {
	private ClearableAutoCompleteTextView mEdit;
	private INoMapLocationEditWatcher mLocationRecognizer;

	//--- constructor
	public NoMapLocationEditWatcher(Context context,
									ClearableAutoCompleteTextView edit,
									String initialLocation,
									INoMapLocationEditWatcher locationRecognizer) {
		mEdit = edit;
		mLocationRecognizer = locationRecognizer;
	}

	@Override
	public void afterTextChanged(Editable s) {
		mEdit.setError(null);
		if(mEdit.isFocused()) {
			mEdit.showClearButton();
		}
		String newAddress = s.toString();
		String oldAddress = mLocationRecognizer.onGetAddress();
		// The setter is called only when the text differs from the address the callback already
		// holds.
		if(!newAddress.equals(oldAddress)) {
			mLocationRecognizer.onSetAddress(newAddress);
		}
	}

	//--- service interface
	public interface INoMapLocationEditWatcher {
		String onGetAddress();
		void onSetAddress(String text);
	}
}

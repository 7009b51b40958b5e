/*
 * Shows a taxi office's contact card, taken from a JSON string in the "data" extra or, when that
 * is empty, from OfficeInfoCache. Both paths fill the same text views through setViewText, which
 * hides empty fields. Tap handlers for phone, site and email are then attached. The navigation
 * drawer is enabled only when the cached default data is shown.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.OfficeInfoCache;

public class OfficeInfoActivity extends TaxiCallerActivity {

	private String mData;
	private TextView mNameText;
	private TextView mPhoneText;
	private TextView mSiteText;
	private TextView mEmailText;
	private TextView mDescriptionText;
	private ImageView mIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			mData = getIntent().getStringExtra("data");
			setContentView(R.layout.activity_taxi_info);
			setupControls();
		}
	}

	@Override
	protected boolean isNavigationDrawerEnabled() {
		return StringUtils.isEmpty(mData);
	}

	private void setupControls() {
		mNameText = (TextView) findViewById(R.id.nameText);
		mPhoneText = (TextView) findViewById(R.id.phoneText);
		mSiteText = (TextView) findViewById(R.id.siteText);
		mEmailText = (TextView) findViewById(R.id.emailText);
		mDescriptionText = (TextView) findViewById(R.id.descriptionText);
		mIcon = (ImageView) findViewById(R.id.taxiIcon);

		if (StringUtils.isEmpty(mData))
			loadDefaultData();
		else
			loadCustomData();
	}

	private void loadCustomData() {
		try {
			// Each key is required: a missing one throws JSONException and skips the remaining
			// fields, for example no "phone" leaves every field after the name unfilled.
			// setupHandlers still runs afterwards.
			JSONObject dataObject = new JSONObject(mData);

			// Literal backslash-n sequences in the name become real line breaks.
			setViewText(mNameText, dataObject.getString("name").replace("\\n", "\n"));
			setViewText(mPhoneText, dataObject.getString("phone"));
			setViewText(mSiteText, dataObject.getString("url"));
			setViewText(mEmailText, dataObject.getString("email"));
			setViewText(mDescriptionText, dataObject.getString("descr"));

			String serviceKey = dataObject.getString("key");
			// The icon is looked up by the service key; when there is none, the layout's image
			// stays.
			Bitmap icon = ListActivity.getBitmap(serviceKey);
			if (icon != null)
				mIcon.setImageBitmap(icon);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		setupHandlers();
	}

	private void loadDefaultData() {
		OfficeInfoCache infoProvider = OfficeInfoCache.instance(this);
		// Handlers are attached only inside the callback, so taps before the data arrives do
		// nothing.
		infoProvider.get(false, new ApiWrapper.OfficeInfoListener() {
			@Override
			public void onResult(String name, String phone, String site, String email, String description, String rates, Bitmap icon) {
				// The name is dereferenced here and must be non-null; the other fields may be
				// empty and are then hidden.
				setViewText(mNameText, name.replace("\\n", "\n"));
				setViewText(mPhoneText, phone);
				setViewText(mSiteText, site);
				setViewText(mEmailText, email);
				setViewText(mDescriptionText, description);
				if (icon != null)
					mIcon.setImageBitmap(icon);
				setupHandlers();
			}
		});
	}

	/**
	 * Sets the text first, then hides the view when the text is null or empty.
	 */
	private void setViewText(TextView textView, String data) {
		textView.setText(data);
		ViewUtils.setViewVisible(textView, !StringUtils.isEmpty(data));
	}

	protected void setupHandlers() {
		mPhoneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Calls whatever phone text is currently displayed.
				ActivityUtils.call(OfficeInfoActivity.this, mPhoneText.getText());
			}
		});

		mSiteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String uri = mSiteText.getText().toString();
				if (!uri.startsWith("http"))
					uri = "http://" + uri;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(uri));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// With no app to open the address, a message that includes it is shown
					// instead.
					MessageProvider.showMessage(OfficeInfoActivity.this, R.string.errorNoBrowserFound, uri);
				}
			}
		});

		mEmailText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// EXTRA_EMAIL expects an array, so the single address is wrapped in one; the
				// message/rfc822 type asks for apps that handle email.
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mEmailText.getText().toString() });
				intent.setType("message/rfc822");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					MessageProvider.showMessage(OfficeInfoActivity.this, R.string.errorNoEmailClientFound);
				}
			}
		});
	}

	@Override
	protected int getIgnoredMenuItemId() {
		return R.string.menuAboutOffice;
	}

	@Override
	public boolean isSupportingActivity() {
		return true;
	}

	@Override
	protected int getTitleId() {
		return R.string.menuAboutOffice;
	}

}

/*
 * Screen that shows the office's rates text. It asks the shared office info cache for the office
 * data and puts only the rates string into a single text view.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.OfficeInfoCache;

public class RatesInfoActivity extends TaxiCallerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Layout and loading are skipped when the base onCreate has already started finishing the
		// activity.
		if (!isFinishing()) {
            setContentView(R.layout.activity_rates_info);
            setupInfo();
        } 
    }

	private void setupInfo() {
		final TextView ratesInfo = (TextView)findViewById(R.id.ratesInfo);
		OfficeInfoCache infoProvider = OfficeInfoCache.instance(this);
		// Only the rates argument of the result is used; name, contacts, description and icon are
		// ignored.
		infoProvider.get(false, new ApiWrapper.OfficeInfoListener() {
				@Override
				public void onResult(
					String name, String phone, String site, String email, 
					String description, String rates, Bitmap icon)
				{
					ratesInfo.setText(rates);
				}
			});
	}

	@Override
	protected int getIgnoredMenuItemId() {
		return R.string.menuViewRates;
    }

	@Override
	public boolean isSupportingActivity() {
		return true;
	}

	@Override
	protected int getTitleId() {
		return R.string.title_activity_rates_info;
	}
}

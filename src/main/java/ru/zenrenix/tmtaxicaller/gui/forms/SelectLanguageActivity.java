/*
 * Builds a single-choice list whose rows match mLocales index by index, so a tap maps straight to
 * a locale, or to null for the system language. getCurrentIndex marks the row that matches the
 * application's current language. selectLanguage stores the choice in the application and
 * broadcasts a change that makes each open screen recreate itself.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;

/**
 * Lists the languages the app offers, and the system language when it is one of them, with the
 * current choice marked. A choice is stored, sent to the server and applied to the open screens.
 */
public class SelectLanguageActivity extends TaxiCallerActivity {
    /**
     * The offered locales in list order; null stands for the system language.
     */
    private List<Locale> mLocales = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        setContentView(R.layout.activity_select_language);

        List<String> names = new ArrayList<>();
        // When enabled, the system row comes first, at index 0.
        if (mSettingsProvider.isSystemLanguageEnabled()) {
            mLocales.add(null);
            names.add(getString(R.string.systemLanguage));
        }
        for (Locale locale : mSettingsProvider.getAvailableLocales()) {
            mLocales.add(locale);
            String name = locale.getDisplayLanguage(locale);
            // Each name is shown in its own language with the first letter raised; e.g. "français"
            // becomes "Français".
            names.add(name.substring(0, 1).toUpperCase(locale) + name.substring(1));
        }

        ListView languageList = (ListView) findViewById(R.id.languageList);
        languageList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        languageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // -1 leaves no row checked.
        int currentIndex = getCurrentIndex();
        if (currentIndex >= 0) {
            languageList.setItemChecked(currentIndex, true);
        }
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectLanguage(mLocales.get(position));
            }
        });
    }

    private int getCurrentIndex() {
        TaxiCallerApplication application = (TaxiCallerApplication) getApplication();
        // The system row wins only if it is offered; otherwise the match falls to the locale with
        // the same language code.
        if (application.isCurrentLanguageFromSystem() && mLocales.contains(null)) {
            return mLocales.indexOf(null);
        }
        for (int i = 0; i < mLocales.size(); i++) {
            Locale locale = mLocales.get(i);
            // Only the language code is compared, so a current locale with a country still matches
            // its plain language row.
            if (locale != null && locale.getLanguage().equals(application.getCurrentLocale().getLanguage())) {
                return i;
            }
        }
        return -1;
    }

    private void selectLanguage(Locale locale) {
        TaxiCallerApplication application = (TaxiCallerApplication) getApplication();
        boolean isFromSystem = locale == null;
        // A null row stores the system locale with the from-system flag set.
        application.setCurrentLocale(isFromSystem ? application.getSystemLocale() : locale, isFromSystem);

        // Every open screen, this one included, is built again in the new language.
        sendBroadcast(new Intent(LANGUAGE_CHANGED_ACTION));
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_select_language;
    }

    @Override
    protected int getIgnoredMenuItemId() {
        // Passed to the side menu handler as the item to ignore; it is the same id as this
        // screen's title.
        return R.string.title_activity_select_language;
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }
}

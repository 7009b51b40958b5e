/*
 * Tests the language screen opened from the home drawer. choose clicks a row, waits until the stub
 * records a new options request, and checks the language it sent. The tests then check the stored
 * settings, the screen's title and labels, and the checked row. The first test keeps the home
 * activity alive to confirm that its drawer is re-rendered in the chosen language.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.Session;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.Waits;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import stubs.server.StubControl;

/** J22: the drawer's language item lists the languages; a choice is stored, sent and shown. */
@RunWith(RobolectricTestRunner.class)
public class SelectLanguageActivityTest
{
    /** Rows: the system entry (the host's locale is English), then ru, en, uk, de. */
    private static final int SYSTEM_ROW = 0, GERMAN_ROW = 4;

    @Test
    public void choosingLanguageStoresSendsAndRefreshesScreens()
    {
        // Session.start supplies the intent that the home screen is built from.
        ActivityController<NewOrderMapActivity> home =
                Robolectric.buildActivity(NewOrderMapActivity.class, Session.start()).setup();
        ArrayList<View> found = new ArrayList<>();
        // The drawer is searched for English text because the host's locale is English before any
        // choice.
        drawer(home.get()).findViewsWithText(found, "Language", View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        ActivityController<SelectLanguageActivity> screen =
                Robolectric.buildActivity(SelectLanguageActivity.class, Waits.started(home.get())).setup();
        // With no stored choice, the system entry is the checked row.
        assertEquals(SYSTEM_ROW, list(screen).getCheckedItemPosition());

        choose(screen, GERMAN_ROW, "de");

        SettingsProvider settings = new SettingsProvider(RuntimeEnvironment.getApplication());
        assertEquals("de", settings.getCurrentLocale().getLanguage());
        assertFalse(settings.getIsCurrentLanguageFromSystem());
        // The title and the system-entry label are now German, which shows the screen was rebuilt
        // in the new locale.
        assertEquals("Sprache", screen.get().getSupportActionBar().getTitle());
        assertEquals("Systemsprache", list(screen).getAdapter().getItem(SYSTEM_ROW));
        assertEquals(GERMAN_ROW, list(screen).getCheckedItemPosition());
        found.clear();
        // The home screen's drawer is also re-rendered: exactly one view now reads "Sprache".
        drawer(home.get()).findViewsWithText(found, "Sprache", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void choosingSystemEntryReturnsToSystemLocale()
    {
        Session.start();
        ActivityController<SelectLanguageActivity> screen =
                Robolectric.buildActivity(SelectLanguageActivity.class).setup();
        choose(screen, GERMAN_ROW, "de");

        // Choosing the system entry sends "en", the host's locale, to the server.
        choose(screen, SYSTEM_ROW, "en");

        TaxiCallerApplication application = (TaxiCallerApplication) RuntimeEnvironment.getApplication();
        // After returning to the system entry, the current locale equals the system locale, and
        // the stored flag says the language comes from the system.
        assertEquals(application.getSystemLocale(), application.getCurrentLocale());
        assertTrue(new SettingsProvider(application).getIsCurrentLanguageFromSystem());
        assertEquals("Language", screen.get().getSupportActionBar().getTitle());
        assertEquals(SYSTEM_ROW, list(screen).getCheckedItemPosition());
    }

    /** Clicks a row, waits for the language to reach the server and the screens to be rebuilt. */
    private static void choose(ActivityController<SelectLanguageActivity> screen, int row, String language)
    {
        // The request count is taken before the click so that the wait below matches only the
        // request this click causes.
        final int before = StubControl.requests("options").size();
        shadowOf(list(screen)).performItemClick(row);
        Waits.until(() -> StubControl.requests("options").size() > before);
        assertEquals(language, StubControl.lastRequest("options").getAsJsonObject("body")
                .getAsJsonObject("options").get("language").getAsString());
    }

    private static ListView list(ActivityController<SelectLanguageActivity> screen)
    {
        return (ListView) screen.get().findViewById(R.id.languageList);
    }

    private static View drawer(TaxiCallerActivity activity)
    {
        // The drawer is the fragment with id navigationDrawer in the activity's framework fragment
        // manager.
        return activity.getFragmentManager().findFragmentById(R.id.navigationDrawer).getView();
    }
}

package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resources made by aapt are reached through R under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceSetupTest
{
    @Test
    public void appNameComesThroughR()
    {
        assertEquals("TM Taxi Caller", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}

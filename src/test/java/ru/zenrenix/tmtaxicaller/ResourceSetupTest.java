package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources made by aapt are reached through R under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ResourceSetupTest
{
    @Test
    public void appNameComesThroughR()
    {
        // This value must match the app_name string resource, or the test fails.
        assertEquals("TM Taxi Caller", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}

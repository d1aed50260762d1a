package com.norsatra;

import com.norsatra.activity.HomeActivity;
import com.norsatra.utils.Preferences;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    @Test
    public void rightPasswordStoresSessionAndOpensHome() throws Exception {
        assertEquals(HomeActivity.class.getName(),
                shadowOf(logIn("9000000001", "secret")).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Preferences.getUserId().isEmpty());
    }
}

package com.mirivio.android.usertesting.abtesting;

import com.mirivio.android.usertesting.AnalyticsEventFactory;

import java.util.Collection;
import java.util.Collections;

/**
 * The A/B test that decides who is offered the taste profile. Group 0 of the test is the control
 * group, which is not offered it; without a test configuration everyone is.
 */
public final class TasteProfileABTests {

    private static final String TASTE_PROFILE_TEST_ID = "TasteProfile";
    private static final int CONTROL_GROUP = 0;

    private TasteProfileABTests() {
    }

    public static Collection<String> getRegisteredTests() {
        return Collections.singletonList(TASTE_PROFILE_TEST_ID);
    }

    public static boolean isIncluded() {
        Integer group = AnalyticsEventFactory.getInstance().getCurrentTestGroups().get(TASTE_PROFILE_TEST_ID);
        return group == null || group != CONTROL_GROUP;
    }
}

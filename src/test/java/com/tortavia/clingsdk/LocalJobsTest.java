package com.tortavia.clingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.listener.OnSdkReadyListener;
import com.tortavia.clingsdk.model.DailyGoalModel;
import com.tortavia.clingsdk.model.MinuteData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The jobs that ClingSdk does without its services. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {

    @Test
    public void newFirmwareIsOnlyANewerVersion() {
        assertTrue(ClingSdk.isNewFirmwareAvailable("1.9.2", "1.10.0"));
        assertFalse(ClingSdk.isNewFirmwareAvailable("1.10.0", "1.9.2"));
        assertFalse(ClingSdk.isNewFirmwareAvailable("2.0", "2.0.0"));
        assertFalse(ClingSdk.isNewFirmwareAvailable(null, "2.0"));
    }
}

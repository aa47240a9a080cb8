package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoonActivityTest {

  @Test
  public void startsUnderMoonAppWithItsAppBarAndTheSentTime() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof MoonApp);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoonActivity.class)
        .putExtra(MoonActivity.EXTRA_DATE_TIME, 1700000000000L);
    MoonActivity activity = Robolectric.buildActivity(MoonActivity.class, intent).setup().get();
    Toolbar appBar = activity.findViewById(R.id.app_bar);
    assertEquals(activity.getString(R.string.app_name), appBar.getTitle().toString());
    assertEquals(1700000000000L, activity.getDisplayedTime());
  }
}

package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import android.widget.TextView;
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
    TextView title = activity.findViewById(R.id.app_title);
    assertEquals(activity.getString(R.string.app_title), title.getText().toString());
    assertEquals(1700000000000L, activity.getDisplayedTime());
  }
}

package com.weather.radar.forecast.localdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class AppStartTest extends ServerTest {

    @Test
    public void firstLaunchThenHomeShowsTheForecastOfThisPlace() throws Exception {
        server.setPosition("New York");
        MainActivity home = launchHome();
        TextView title = home.findViewById(R.id.tvTitle);
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("New York"));
    }
}

package com.galraro.SFTEK;

import static org.junit.Assert.*;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsConnectTab() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button b = a.findViewById(R.id.btn_connect);
        assertNotNull(b);
        assertEquals("連線", b.getText().toString());
    }
}

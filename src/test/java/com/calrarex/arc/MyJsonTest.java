/*
 * Checks that each MyJson getter returns the stored value when the key holds one, and returns the
 * caller's default for an empty key, a missing key, or a value of the wrong type.
 */
package com.calrarex.arc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyJsonTest {

    @Test
    public void gettersGiveValueOrDefault() throws JSONException {
        MyJson json = new MyJson("{\"o\":{\"k\":1},\"a\":[1,2],\"s\":\"text\",\"i\":7,\"b\":true,\"d\":1.5,\"l\":9000000000}");
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        // Both keys are absent, so every getter must return its default. assertSame shows that the
        // exact default object is handed back.
        for (String key : new String[]{"", "missing"}) {
            assertSame(object, json.getJSONObject(key, object));
            assertSame(array, json.getJSONArray(key, array));
            assertEquals("def", json.getString(key, "def"));
            assertEquals(-1, json.getInt(key, -1));
            assertEquals(false, json.getBoolean(key, false));
            assertEquals(Double.valueOf(-1.0), json.getDouble(key, -1.0));
            assertEquals(Long.valueOf(-1L), json.getLong(key, -1L));
        }
        assertEquals(1, json.getJSONObject("o", object).getInt("k"));
        assertEquals(2, json.getJSONArray("a", array).length());
        assertEquals("text", json.getString("s", "def"));
        assertEquals(7, json.getInt("i", -1));
        assertEquals(true, json.getBoolean("b", false));
        assertEquals(Double.valueOf(1.5), json.getDouble("d", -1.0));
        // 9000000000 is larger than an int can hold, so this reads it through getLong.
        assertEquals(Long.valueOf(9000000000L), json.getLong("l", -1L));
        // "s" holds text that cannot be read as an int, so the default comes back instead of an
        // exception.
        assertEquals(-1, json.getInt("s", -1));
    }
}

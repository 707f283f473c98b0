/*
 * Tests four groups of SDK helpers against Robolectric's application context: preference round
 * trips through GlossomAdsPreferencesUtil, text, JSON and hash helpers in GlossomAdsUtils, the
 * codes and messages of AdfurikunMovieError, and the decision AdfurikunNetworkMonitoringUtil
 * keeps. Preferences and the monitoring singleton hold state between calls, so within each test
 * the later asserts depend on the earlier writes and decisions. The monitoring test reads and
 * clears the private monitoringEnabled field by reflection to see that decision.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdSdkFilesTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void preferencesAreWrittenAndReadBack() {
    String pref = GlossomAdsConfig.PREF_NAME;
    GlossomAdsPreferencesUtil.setString(context, pref, "userAgent", "ua");
    GlossomAdsPreferencesUtil.setInt(context, pref, "retry", 3);
    GlossomAdsPreferencesUtil.setBoolean(context, pref, "timeout", true);
    GlossomAdsPreferencesUtil.setFloat(context, pref, "ratio", 1.5f);
    GlossomAdsPreferencesUtil.setLong(context, pref, "time", 42L);

    assertEquals("ua", GlossomAdsPreferencesUtil.getString(context, pref, "userAgent", ""));
    assertEquals(3, GlossomAdsPreferencesUtil.getInt(context, pref, "retry", 0));
    assertTrue(GlossomAdsPreferencesUtil.getBoolean(context, pref, "timeout", false));
    assertEquals(1.5f, GlossomAdsPreferencesUtil.getFloat(context, pref, "ratio", 0f), 0f);
    assertEquals(42L, GlossomAdsPreferencesUtil.getLong(context, pref, "time", 0L));
    // The value written under PREF_NAME comes back through getDefaultSharedPreferences, so both
    // calls must open the same store.
    assertEquals("ua", GlossomAdsPreferencesUtil.getDefaultSharedPreferences(context).getString("userAgent", null));

    // A missing key gives the default; a null context or a blank name drops writes, and its
    // reads give the caller's default.
    assertEquals(7, GlossomAdsPreferencesUtil.getInt(context, pref, "absent", 7));
    // A name made only of a space counts as blank, so no SharedPreferences is returned.
    assertNull(GlossomAdsPreferencesUtil.getSharedPreferences(context, " "));
    GlossomAdsPreferencesUtil.setInt(null, pref, "retry", 9);
    // This still reads 3 from the earlier setInt, which shows the write of 9 was dropped.
    assertEquals(3, GlossomAdsPreferencesUtil.getInt(context, pref, "retry", 0));
    assertEquals(5, GlossomAdsPreferencesUtil.getInt(null, pref, "retry", 5));
    assertEquals(2.5f, GlossomAdsPreferencesUtil.getFloat(null, pref, "ratio", 2.5f), 0f);
  }

  @Test
  public void textHelpers() throws Exception {
    // This is form-style URL encoding: the space becomes "+" and "&" becomes "%26".
    assertEquals("a+b%26c", GlossomAdsUtils.encode("a b&c"));
    assertEquals("a b&c", GlossomAdsUtils.decode("a+b%26c"));
    assertEquals("a b&c", GlossomAdsUtils.decode64("YSBiJmM="));
    // Whitespace-only input gives an empty string rather than "+".
    assertEquals("", GlossomAdsUtils.encode(" "));
    assertEquals("", GlossomAdsUtils.decode(null));
    // Input that is not valid Base64 gives an empty string instead of an exception.
    assertEquals("", GlossomAdsUtils.decode64("%%%"));

    HashMap<String, String> params = new HashMap<>();
    // An empty map gives "" rather than "{}".
    assertEquals("", GlossomAdsUtils.getJsonString(params));
    params.put("id", "7");
    params.put("type", "info");
    // The result is parsed back and checked key by key because HashMap iteration order is
    // unspecified.
    JSONObject json = new JSONObject(GlossomAdsUtils.getJsonString(params));
    assertEquals("7", json.getString("id"));
    assertEquals("info", json.getString("type"));

    // Each byte becomes two lowercase hex digits: 10 gives "0a", and 0xff (-1 as a signed byte)
    // gives "ff" rather than a sign-extended "ffffffff".
    assertEquals("0aff", GlossomAdsUtils.INSTANCE.bytesToHex(new byte[] {10, (byte) 0xff}));
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", GlossomAdsUtils.INSTANCE.convertToSHA1("abc"));
    // The whole UTF-8 encoding is hashed, not as many bytes as the text has characters.
    assertEquals("35b5ea45c5e41f78b46a937cc74d41dfea920890", GlossomAdsUtils.INSTANCE.convertToSHA1("héllo"));
    assertTrue(GlossomAdsUtils.printStackTrace(new IllegalStateException("boom")).contains("boom"));
  }

  @Test
  public void movieErrorCodesAndMessages() {
    AdfurikunMovieError error = new AdfurikunMovieError();
    // The no-argument constructor reports code 8 and has no per-network error list.
    assertEquals(8, error.getErrorCode());
    assertEquals("other error", error.getErrorMessage());
    assertNull(error.getAdNetworkErrorList());

    error = new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD);
    assertEquals(0, error.getErrorCode());
    assertEquals("no ad", error.getErrorMessage());
    error = new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYBACK_FREQUENCY_INTERVAL_FAILURE);
    assertEquals(10, error.getErrorCode());
    assertEquals("playback frequency interval failure", error.getErrorMessage());
  }

  @Test
  public void networkMonitoringDecidesOnceByVersionAndRate() {
    AdfurikunNetworkMonitoringUtil util = AdfurikunNetworkMonitoringUtil.INSTANCE;
    // Not enabled: no decision is kept.
    util.start(context, "app", "track", "3.21.0", 0, "", 100);
    // With 0 as the fifth argument, start returns without deciding, so the field stays null.
    assertNull(ReflectionHelpers.getField(util, "monitoringEnabled"));
    // A minimum version above the SDK's turns monitoring off for good.
    util.start(context, "app", "track", "3.21.0", 1, "3.22.0", 100);
    assertFalse((Boolean) ReflectionHelpers.getField(util, "monitoringEnabled"));
    // A decision has already been kept, so an empty minimum version does not turn monitoring back
    // on.
    util.start(context, "app", "track", "3.21.0", 1, "", 100);
    assertFalse((Boolean) ReflectionHelpers.getField(util, "monitoringEnabled"));
    // Versions compare as numbers: 3.3.0 is below 3.21.0, so monitoring starts.
    ReflectionHelpers.setField(util, "monitoringEnabled", null);
    // Compared part by part, 3 = 3 and then 3 < 21. Compared as strings, "3.3.0" would sort above
    // "3.21.0".
    util.start(context, "app", "track", "3.21.0", 1, "3.3.0", 100);
    assertTrue((Boolean) ReflectionHelpers.getField(util, "monitoringEnabled"));
  }
}

/*
 * Checks, under Robolectric with external storage marked mounted, that DualStorePreferences keeps
 * each value in two copies: the app's shared preferences named ids, and a file of that name in a
 * utdid directory on external storage. Reads fall back from one copy to the other, and
 * constructing the object reconciles the copies. The local() and external() helpers open each copy
 * directly, so a test can seed or inspect one side without the other. Further tests cover the AES
 * text helpers and two StringUtils methods.
 */
package com.game.sdk.ta.utdid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.game.sdk.ta.utdid2.crypto.AesCipher;
import com.game.sdk.ta.utdid2.crypto.StringUtils;
import com.game.sdk.ta.utdid2.storage.DirectoryStore;
import com.game.sdk.ta.utdid2.storage.DualStorePreferences;
import com.game.sdk.ta.utdid2.storage.Store;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Utdid2Test {
    private Context context;
    private File dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(Environment.getExternalStorageDirectory(), "utdid");
    }

    private SharedPreferences local() {
        return context.getSharedPreferences("ids", 0);
    }

    private Store external() {
        // Same name and mode the preferences object is given, so this reads the very file it
        // wrote.
        return new DirectoryStore(dir.getAbsolutePath()).getStore("ids", 0);
    }

    @Test
    public void aValueIsKeptInBothCopiesAndRemovedFromBoth() {
        DualStorePreferences prefs = new DualStorePreferences(context, "utdid", "ids", false, false);
        prefs.putString("id", "abc");
        assertTrue(prefs.commit());
        assertEquals("abc", prefs.getString("id"));
        assertEquals("abc", local().getString("id", ""));
        assertTrue(new File(dir, "ids").isFile());
        assertEquals("abc", external().getString("id", ""));

        // Removing a key and committing must clear it from the file too; a missing key then reads
        // as "".
        prefs.remove("id");
        assertTrue(prefs.commit());
        assertEquals("", prefs.getString("id"));
        assertFalse(external().getAll().containsKey("id"));
    }

    @Test
    public void aValueOnlyInTheExternalCopyIsReadFromIt() {
        DualStorePreferences prefs = new DualStorePreferences(context, "utdid", "ids", false, false);
        prefs.putString("id", "abc");
        prefs.commit();
        // Only the local copy is cleared, so the read that follows has to come from the file.
        local().edit().clear().commit();
        assertEquals("abc", prefs.getString("id"));
    }

    @Test
    public void theNewerCopyWinsByTAndTheOlderByT2() {
        local().edit().putLong("t", 100).putString("id", "local").putInt("n", 1).commit();
        external().edit().putLong("t", 200).putString("id", "external").putInt("n", 2).commit();
        // Constructing alone reconciles the copies, with no put or commit: external has t 200
        // against local 100, so its id and n overwrite the local ones.
        new DualStorePreferences(context, "utdid", "ids", false, false);
        assertEquals("external", local().getString("id", ""));
        assertEquals(2, local().getInt("n", 0));

        // Clearing drops the t stamps, so t2 alone decides this round; with the last constructor
        // flag true, the copy with the smaller t2 (local, 100) is written over the external one,
        // stamp included.
        local().edit().clear().putLong("t2", 100).putString("id", "local").commit();
        external().edit().clear().putLong("t2", 200).putString("id", "external").commit();
        new DualStorePreferences(context, "utdid", "ids", false, true);
        assertEquals("local", external().getString("id", ""));
        assertEquals(100, external().getLong("t2", 0));
    }

    @Test
    public void aesTextComesBackAndOtherTextGivesNull() {
        String cipher = AesCipher.encrypt("device-id-123");
        assertTrue(cipher.matches("[0-9A-F]+"));
        assertNotEquals("device-id-123", cipher);
        assertEquals("device-id-123", AesCipher.decrypt(cipher));
        // Hex that is not a valid cipher text must come back as null rather than throw.
        assertNull(AesCipher.decrypt("00FF"));
    }

    @Test
    public void stringUtilsEmptyAndHash() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        assertFalse(StringUtils.isEmpty(" "));
        // isEmpty counts null and zero length but not whitespace as empty; textHash must equal
        // String.hashCode.
        assertEquals("utdid".hashCode(), StringUtils.textHash("utdid"));
        assertEquals(0, StringUtils.textHash(""));
    }
}

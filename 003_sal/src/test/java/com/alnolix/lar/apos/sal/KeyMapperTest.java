/*
 * Checks KeyMapper's key-index lookups, first with no file loaded. It then loads the same INI text
 * once from a stream and once from a file and requires both to give the same results.
 */
package com.alnolix.lar.apos.sal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class KeyMapperTest {

    /**
     * Values are key indexes per slot, split by semicolons. MK_3DES_PIN maps slot 0 to 12 and slot
     * 1 to 14. MK_3DES_BLOCK leaves slot 0 empty and gives slot 1 the value 22, with a :2:1
     * suffix. DUKPT_3DES_PIN has only slot 0.
     */
    private static final String INI = "WK_3DES_PIN=30\nWK_3DES_BLOCK=31\nMK_3DES_PIN=12;14\nMK_3DES_BLOCK=;22:2:1\nDUKPT_3DES_PIN=40\n";

    @Test
    public void defaultMapping() {
        KeyMapper km = new KeyMapper();
        // 5 + 2 slot + type; a secure key is a data key
        assertEquals(7, km.key(1, KeyMapper.TYPE_PIN, KeyMapper.TDES_MKSK));
        assertEquals(8, km.key(1, KeyMapper.TYPE_SECURE, KeyMapper.TDES_MKSK));
        assertEquals(3, km.workingKey(KeyMapper.TYPE_PIN));
        assertEquals(4, km.workingKey(KeyMapper.TYPE_DATA));
        // Working keys default to 3 for PIN and 4 for data. The secure type has none and gets 0.
        assertEquals(0, km.workingKey(KeyMapper.TYPE_SECURE));
    }

    @Test
    public void iniFromAStreamAndAFile() throws Exception {
        KeyMapper fromStream = new KeyMapper();
        fromStream.load("KEYMAP.INI", new ByteArrayInputStream(INI.getBytes(StandardCharsets.ISO_8859_1)));
        File file = File.createTempFile("KEYMAP", ".INI");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(INI.getBytes(StandardCharsets.ISO_8859_1));
        }
        KeyMapper fromFile = new KeyMapper();
        fromFile.load(file);
        for (KeyMapper km : new KeyMapper[] { fromStream, fromFile }) {
            assertEquals(12, km.key(0, KeyMapper.TYPE_PIN, KeyMapper.TDES_MKSK));
            assertEquals(14, km.key(1, KeyMapper.TYPE_PIN, KeyMapper.TDES_MKSK));
            // An empty slot and a slot past the end of the list both give -1.
            assertEquals(-1, km.key(0, KeyMapper.TYPE_DATA, KeyMapper.TDES_MKSK));
            assertEquals(22, km.key(1, KeyMapper.TYPE_DATA, KeyMapper.TDES_MKSK));
            assertEquals(40, km.key(0, KeyMapper.TYPE_PIN, KeyMapper.TDES_DUKPT));
            assertEquals(-1, km.key(2, KeyMapper.TYPE_PIN, KeyMapper.TDES_MKSK));
            assertEquals(30, km.workingKey(KeyMapper.TYPE_PIN));
            assertEquals(31, km.workingKey(KeyMapper.TYPE_DATA));
        }
    }
}

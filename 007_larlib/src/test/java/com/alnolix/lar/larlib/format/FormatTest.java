package com.alnolix.lar.larlib.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.alnolix.lar.larlib.format.body.DataString;

import java.nio.BufferOverflowException;

import org.junit.Test;

public class FormatTest {

    @Test
    public void fixedFieldsFeedAndPackBack() {
        Format f = new Format(FixedField.field(DataNumber.N(2), "n"), FixedField.field(DataAlphaNumeric.A(3), "a"),
                FixedField.field(DataHex.B(2), "h"));
        f.feed("42ABC1F2E");
        assertEquals(42, (int) ((DataNumber) f.getFieldById("n").getData()).getInt());
        assertEquals("ABC", ((DataString) f.getFieldById("a").getData()).getString());
        assertEquals("1F2E", ((DataString) f.getFieldById("h").getData()).getString());
        assertEquals("42ABC1F2E", f.toString());
        // toString packs a copy: the fields still hold what was fed
        assertEquals("42ABC1F2E", f.toString());
    }

    @Test
    public void paddingFunctionsFillTheFreeSide() {
        FixedField<DataNumber> left = FixedField.field('0', DataNumber.N(4));
        left.getData().putInt(7);
        FixedField<DataAlphaNumeric> right = FixedField.field(DataAlphaNumeric.A(5), ' ');
        right.getData().putString("AB");
        assertEquals("0007AB   ", new Format(left, right).toString());
    }

    @Test
    public void sizedFieldCarriesItsLength() {
        // a restricted size keeps the body from reading into the next field
        SizedField sized = new SizedField(FixedField.field(DataAlphaNumeric.A(10), "s"), true, 1);
        Format f = new Format(sized, FixedField.field(DataNumber.N(1), "t"));
        f.feed("03ABC9");
        assertEquals("ABC", ((DataString) f.getFieldById("s").getData()).getString());
        assertEquals(9, (int) ((DataNumber) f.getFieldById("t").getData()).getInt());
        assertEquals("03ABC9", f.toString());

        // a hex body counts its length in bytes
        Format hex = new Format(SizedField.fieldHexDynamic(DataHex.B(8)));
        hex.feed("02ABCD");
        assertEquals("ABCD", ((DataHex) hex.getFields().get(0).getData()).getString());
        assertEquals("02ABCD", hex.toString());
    }

    @Test
    public void dynamicFieldTakesItsSizeFromTheHeader() {
        DynamicField hex = new DynamicField(DataNumber.N(3));
        new Format(hex).feed("002ABCD");
        assertEquals("ABCD", ((DataHex) hex.getData()).getString());

        // the same format fed again takes the new size, and so does a copy of an unbuilt field
        Format again = new Format(new DynamicField(DataNumber.N(3)));
        again.feed("002ABCD");
        again.feed("003ABCDEF");
        assertEquals("003ABCDEF", again.toString());
        BuilderField copy = new DynamicField(DataNumber.N(3)).clone();
        new Format(copy).feed("002ABCD");
        assertEquals("ABCD", ((DataHex) copy.getData()).getString());

        DynamicField text = new DynamicField(DataNumber.N(2), false);
        new Format(text).feed("04TEXT");
        assertEquals("TEXT", ((DataString) text.getData()).getString());
    }

    @Test
    public void repeatedFieldCountsItsItems() {
        RepeatedField rep = new RepeatedField(DataNumber.N(2), FixedField.field(DataNumber.N(2)));
        Format f = new Format(rep, FixedField.field(DataAlphaNumeric.A(1), "end"));
        f.feed("03112233X");
        assertEquals(3, (int) rep.size());
        assertEquals("22", ((DataString) rep.getFields().get(1).getData()).getString());
        assertEquals("X", ((DataString) f.getFieldById("end").getData()).getString());
        assertEquals("03112233X", f.toString());

        // a message with no items leaves the field able to read the next one
        f.feed("00X");
        assertEquals(0, (int) rep.size());
        f.feed("0144Y");
        assertEquals("0144Y", f.toString());
    }

    @Test
    public void composedFieldSizesItsContent() {
        FixedField<DataAlphaNumeric> a = FixedField.field(DataAlphaNumeric.A(4));
        a.getData().putString("ABCD");
        FixedField<DataNumber> b = FixedField.field(DataNumber.N(2));
        b.getData().putInt(12);
        assertEquals("006ABCD12", new ComposedField(DataNumber.N(3), a, b).toString());
    }

    @Test
    public void dataLimits() {
        assertThrows(() -> DataNumber.N(-1));
        assertThrows(() -> DataAlphaNumeric.A(-1));
        assertThrows(() -> DataHex.B(-1));
        assertThrows(() -> DataHex.H(3));
        assertEquals(6, DataHex.B(3).capacity());
        assertEquals(6, DataHex.H(6).capacity());
        try {
            DataNumber.N(2).putInt(123);
            throw new AssertionError("overflow accepted");
        } catch (BufferOverflowException expected) {
            // the value does not fit
        }
    }

    private static void assertThrows(Runnable r) {
        try {
            r.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        assertTrue("accepted an invalid size", false);
    }
}

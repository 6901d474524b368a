/*
 * Checks torque conversion from newton-metres into the tool units and back, using known factors, a
 * round trip and the unchanged Nm case.
 */
package com.alriria.common.iattools.lib.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitConverterTest {
    @Test
    public void convertsTorqueBetweenNewtonMetresAndTheToolUnits() {
        assertEquals(73.7562, UnitConverter.convertFromNm(100, "lbf.ft"), 1e-4);
        assertEquals(100, UnitConverter.convertToNm(885.0745, "In-Lbs"), 1e-4);
        // Converting 100 through kg.cm and back must return 100 almost exactly.
        assertEquals(100, UnitConverter.convertToNm(UnitConverter.convertFromNm(100, "kg.cm"), "kg.cm"), 1e-9);
        assertEquals(42, UnitConverter.convertFromNm(42, "Nm"), 0);
    }
}

/*
 * Checks that Profile.getProfile returns a table for modes 1, 2 and 3 with separate left and right
 * arrays, and throws IllegalArgumentException for mode 0.
 */
package com.evnovio.stethoscope.models.profile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Test

class ProfileTest {
    @Test
    fun profileForEachModeAndNoOther() {
        assertEquals(-43.2, Profile.getProfile(1).left[0], 0.0)
        assertEquals(-40.1, Profile.getProfile(2).left[0], 0.0)
        assertEquals(-30.2, Profile.getProfile(3).right[0], 0.0)
        assertNotSame(Profile.getProfile(1).left, Profile.getProfile(1).right)
        assertThrows(IllegalArgumentException::class.java) { Profile.getProfile(0) }
    }
}

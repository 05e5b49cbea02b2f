/*
 * Holds one hearing profile, a left and a right audiogram plus its metadata, and builds ready-made
 * profiles from fixed tables. getProfile maps a mode of 1, 2 or 3 to one of three factories. Each
 * factory fills a fresh Profile with the same eight values for both ears, marks both ears as
 * tested and stamps a new random UUID and the creation time in seconds. printProfile then logs
 * every field, and it reads lateinit properties that only the factories set.
 */
package com.evnovio.stethoscope.models.profile

import com.evnovio.stethoscope.utils.MyLog
import java.util.Arrays
import java.util.UUID

/**
 * One hearing profile: a left and a right audiogram whose index i belongs to FREQUENCIES[i]. The
 * setters are private except testedEars's, so in this file only the companion factories fill a
 * profile in.
 */
class Profile {

    /**
     * Says which ear arrays hold measurements; every factory here sets BOTH.
     */
    enum class TestedEars { ONLY_LEFT, ONLY_RIGHT, BOTH }

    companion object {
        private const val NAME_BLUETOOTH = "Bluetooth Name"
        private const val NAME_PARTNER = "Partner Name"
        private const val NAME_HEADSET = "HeadSet Name"

        /**************************************************************************************************************************
         *  Audiogram frequencies, Hz
         *
         **************************************************************************************************************************
         */
        private val FREQUENCIES = doubleArrayOf(
            125.0,
            250.0,
            500.0,
            1000.0,
            2000.0,
            3000.0,
            4000.0,
            8000.0
        )

        /**
         * Each audiogram array is meant to have this length, which is 8 for the table above, so
         * index 3 of left or right is the 1000 Hz value.
         */
        val ARRAY_SIZE = FREQUENCIES.size

        /**************************************************************************************************************************
         *  Preloaded audiograms
         *
         **************************************************************************************************************************
         */
        fun getProfile(mode: Int): Profile {
            // Example: mode 2 returns getDefaultProfile35_54(). Mode 0 or 4 throws
            // IllegalArgumentException. Every call builds a new Profile with a new uuid, even for
            // the same mode.
            return if (mode == 1) {
                getDefaultProfile35()
            } else if (mode == 2) {
                getDefaultProfile35_54()
            } else if (mode == 3) {
                getDefaultProfile55()
            } else {
                throw IllegalArgumentException("Mode = [1,2,3]")
            }
        }

        /**
         * Separate doubleArrayOf calls give left and right their own arrays, so changing one ear's
         * values never alters the other.
         */
        fun getDefaultProfile35(): Profile {
            val profile = Profile()
            profile.left =
                doubleArrayOf(-43.2, -55.8, -59.1, -71.2, -69.4, -70.1, -65.1, -72.2)
            profile.right = doubleArrayOf(-43.2, -55.8, -59.1, -71.2, -69.4, -70.1, -65.1, -72.2)
            profile.testedEars = TestedEars.BOTH
            // testEar stays false and both DEC TONE arrays stay null for all preloaded profiles.
            profile.testEar = false
            profile.uuid = UUID.randomUUID().toString()
            profile.name = "35-"
            // The image numbers 0, 1 and 2 follow modes 1, 2 and 3 of getProfile.
            profile.imageNumber = 0
            // Integer division truncates to whole seconds; for example, 12345 ms gives 12.
            profile.dateCreate = System.currentTimeMillis() / 1000
            profile.deviceName = NAME_HEADSET
            return profile
        }

        fun getDefaultProfile35_54(): Profile {
            val profile = Profile()
            profile.left =
                doubleArrayOf(-40.1, -53.8, -59.0, -68.9, -66.3, -67.9, -59.3, -57.6)
            profile.right = doubleArrayOf(-40.1, -53.8, -59.0, -68.9, -66.3, -67.9, -59.3, -57.6)
            profile.testedEars = TestedEars.BOTH
            profile.testEar = false
            profile.uuid = UUID.randomUUID().toString()
            profile.name = "35-55"
            profile.imageNumber = 1
            profile.dateCreate = System.currentTimeMillis() / 1000
            profile.deviceName = NAME_HEADSET
            return profile
        }

        fun getDefaultProfile55(): Profile {
            val profile = Profile()
            profile.left =
                doubleArrayOf(-30.2, -42.9, -45.4, -55.2, -49.1, -50.6, -32.3, -34.7)
            profile.right = doubleArrayOf(-30.2, -42.9, -45.4, -55.2, -49.1, -50.6, -32.3, -34.7)
            profile.testedEars = TestedEars.BOTH
            profile.testEar = false
            profile.uuid = UUID.randomUUID().toString()
            profile.name = "55+"
            profile.imageNumber = 2
            profile.dateCreate = System.currentTimeMillis() / 1000
            profile.deviceName = NAME_HEADSET
            return profile
        }

        private const val TAG = "Profile"
        private const val SHOW_LOG = true
    }

    /**************************************************************************************************************************
     *  Audiogram
     *  The audiogram with these frequencies may be measured: 125, 250, 500, 1000, 2000, 3000, 4000, 8000 Hz
     *
     */
    lateinit var left: DoubleArray // the measured sensitivity of the left ear
        /**
         * Other classes can only read the array; reading it before a factory has assigned it
         * throws UninitializedPropertyAccessException.
         */
        private set

    lateinit var right: DoubleArray // the measured sensitivity of the right ear
        private set

    /**
     * Nullable, unlike left and right; printProfile logs null while it is unset.
     */
    var leftDectone: DoubleArray? =
        null // the measured sensitivity of the left ear by DEC TONE
        private set

    var rightDectone: DoubleArray? =
        null // the measured sensitivity of the right ear by DEC TONE
        private set

    /**
     * printProfile logs this under the label flagDectone.
     */
    private var testEar = false

    // = 0 (ONLY_LEFT) -    only the left  ear is tested
    // = 1 (ONLY_RIGHT) -   only the right ear is tested
    // = 2 (BOTH) -         both ears are tested
    lateinit var testedEars: TestedEars
    private var uuid: String? = null
    private var name: String? = null
    private var imageNumber: Int = 0
    private var dateCreate: Long = 0
    private var deviceName: String? = null

    /**************************************************************************************************************************
     *  Logs all fields of the profile
     *
     **************************************************************************************************************************
     */
    fun printProfile() {
        // Call this only on a filled-in profile, because reading an unset left, right or
        // testedEars throws. Each line passes the tag and SHOW_LOG to MyLog.d.
        MyLog.d(TAG, "============================ printProfile ===============================", SHOW_LOG)
        MyLog.d(TAG, "left[]         = ${Arrays.toString(left)}", SHOW_LOG)
        MyLog.d(TAG, "right[]        = ${Arrays.toString(right)}", SHOW_LOG)
        // The null check makes the line print null instead of array contents when no DEC TONE
        // array is set.
        MyLog.d(TAG, "leftDectone[]  = ${if (leftDectone != null) Arrays.toString(leftDectone) else null}", SHOW_LOG)
        MyLog.d(TAG, "rightDectone[] = ${if (rightDectone != null) Arrays.toString(rightDectone) else null}", SHOW_LOG)
        // Prints the enum constant's name, for example BOTH.
        MyLog.d(TAG, "testedEars     = ${testedEars.name}", SHOW_LOG)
        MyLog.d(TAG, "flagDectone    = $testEar", SHOW_LOG)
        MyLog.d(TAG, "name           = $name", SHOW_LOG)
        MyLog.d(TAG, "uuid           = $uuid", SHOW_LOG)
        MyLog.d(TAG, "imageNumber    = $imageNumber", SHOW_LOG)
        MyLog.d(TAG, "dateCreate     = $dateCreate", SHOW_LOG)
        MyLog.d(TAG, "deviceName     = $deviceName", SHOW_LOG)
    }
}

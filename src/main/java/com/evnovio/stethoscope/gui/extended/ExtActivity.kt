/*
 * Empty open base over AppCompatActivity for screens to subclass.
 */
package com.evnovio.stethoscope.gui.extended

import androidx.appcompat.app.AppCompatActivity

open class ExtActivity : AppCompatActivity() {
}

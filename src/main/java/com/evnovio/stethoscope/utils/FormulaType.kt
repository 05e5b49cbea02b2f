/*
 * Runtime-retained annotation, so the marker stays visible to reflection.
 */
package com.evnovio.stethoscope.utils

@Retention(AnnotationRetention.RUNTIME)
annotation class FormulaType {
}

package com.evnovio.stethoscope.utils

/**
 * Marks an Int that is a compression type as the settings GUI sets it (the position of the
 * compression bar); the automatic type 4 is not one of them.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class CompressionTypeGUI {
}

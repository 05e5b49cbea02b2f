// Stand-in for com.google.firebase.ktx.Firebase (Firebase common ktx) in this build: the object
// that the ktx extension properties hang on.
package com.google.firebase.ktx

object Firebase

/*
 * Returns the same constant version string on every call.
 */
package util

/** This SDK's version. */
object SdkVersion {
    fun version(): String = "3.7.0"
}

/*
 * Names the native library files the PJSIP stack needs.
 */
package app.teltedor.participant.pjsip

object PjsipArtifactVerifier {
  val requiredLibraries = setOf("libpjsua2.so", "libc++_shared.so", "libcrypto.so", "libssl.so", "liboboe.so")
}

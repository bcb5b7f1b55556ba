/*
 * Checks whether a scanning app's installed package is signed with one of a few expected
 * certificates. The public isTrusted tries the main package against two SHA-1 fingerprints first,
 * then the beta package against a third. The private overload reads certificates from
 * PackageManager, hashes each one with SHA-1, and compares the uppercase hex text with the
 * expected constant. A missing package or an unavailable digest gives false instead of an
 * exception.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.velnenor.androidapp.cameraaddon.areffect.Util
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

class SphinxPackageChecker {
    companion object {
        const val SPHINX_PACKAGE_NAME: String = "com.velnenor.scan3d"
        const val SPHINX_BETA_PACKAGE_NAME: String = "com.velnenor.sphinx.xperialabs"
        const val SPHINX_URI_AUTHORITY = "com.velnenor.scan3d.files"

        private const val SHA1_CERT_XPERIA_LABS_SIGNING: String = "F0B1970B63071C25EC94514BBEEB7134EDD1712E"
        private const val SHA1_CERT_SONY_ERICSSON_E_APPLICATION_SIGNING_TEST_DC70_1: String = "9E18A094A301AE2A09631635538F5D0D10D43393"
        private const val SHA1_CERT_SONY_ERICSSON_E_APPLICATION_SIGNING_LIVE_864F_1: String = "330DF1D4F77968C397FF53D444089BB46DC330F1"

        fun isTrusted(context: Context): Boolean {
            val installedPlaystorePackage = Util.isInstalled(context, SPHINX_PACKAGE_NAME)
            // Either fingerprint is enough for the main package, and the first match
            // short-circuits the second lookup.
            if (installedPlaystorePackage && (isTrusted(context, SPHINX_PACKAGE_NAME, SHA1_CERT_SONY_ERICSSON_E_APPLICATION_SIGNING_LIVE_864F_1) || isTrusted(context, SPHINX_PACKAGE_NAME, SHA1_CERT_SONY_ERICSSON_E_APPLICATION_SIGNING_TEST_DC70_1))) {
                return true
            } else {
                // The beta package is checked only when the main package is absent or matches
                // neither fingerprint.
                return Util.isInstalled(context, SPHINX_BETA_PACKAGE_NAME) &&
                        isTrusted(context, SPHINX_BETA_PACKAGE_NAME, SHA1_CERT_XPERIA_LABS_SIGNING)
            }
        }

        @SuppressLint("NewApi", "InlinedApi", "PackageManagerGetSignatures")
        private fun isTrusted(context: Context, packagename: String, signature: String): Boolean {
            try {
                // On API 28 and later, every certificate in the signing history is compared, so a
                // past certificate in a rotation lineage also matches.
                val signatureList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val pi = context.packageManager.getPackageInfo(packagename, PackageManager.GET_SIGNING_CERTIFICATES)
                    pi.signingInfo.signingCertificateHistory
                } else {
                    val pi = context.packageManager.getPackageInfo(packagename, PackageManager.GET_SIGNATURES)
                    pi.signatures
                }
                for (sign in signatureList) {
                    val byteArray = sign.toByteArray()
                    val md = MessageDigest.getInstance("SHA1")
                    val finalDigest = md.digest(byteArray)
                    // Signum 1 makes the digest a positive number, so no minus sign appears. For
                    // example, bytes 0xAB 0xCD become "ABCD". Locale.US keeps the uppercase
                    // letters independent of the device locale.
                    val buf = BigInteger(1, finalDigest).toString(16).uppercase(Locale.US)
                    if (signature == buf) {
                        return true
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // This also covers a package that is uninstalled between the Util.isInstalled
                // check and this lookup. The result is then false.
                Util.debugLog("AR_effect", "Cant't find package manager", e)
            } catch (e: NoSuchAlgorithmException) {
                Util.debugLog("AR_effect", "")
            }
            return false
        }
    }
}

/*
 * Provides static helpers that native code calls through JNI; @JvmStatic exposes them as plain
 * static methods. String and byte-array conversion and the DNS list are delegated to
 * com.zenrevo.utils, while VPN detection and asset loading go through Android system services. The
 * tr overloads look up translations in LocalizationTable.
 */
package calritec.widget

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zenrevo.utils.NetworkInfo
import calritec.MyLog
import java.io.IOException

class Utils {
    companion object {

        @Suppress("UNUSED BUT CALLED FROM JNI")
        @JvmStatic
        fun stringToByteArray(s: String?): ByteArray? {
            return com.zenrevo.utils.Utils.stringToByteArray(s)
        }

        @Suppress("UNUSED BUT CALLED FROM JNI")
        @JvmStatic
        fun byteArrayToString(b: ByteArray?): String? {
            return com.zenrevo.utils.Utils.byteArrayToString(b)
        }

        /**
         * Returns whether there is a network with TRANSPORT_VPN.
         *
         */
        @Suppress("UNUSED BUT CALLED FROM JNI")
        @JvmStatic
        fun isVPNActive(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The first network with VPN transport returns true. Networks whose capabilities come
            // back null are skipped, and when there are no networks the result is false.
            for (network in connectivityManager.getAllNetworks()) {
                val nwInfo: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(network)
                if (nwInfo != null && nwInfo.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true
                }
            }
            return false
        }

        /**
         * Read contents of an asset file into a byte[].
         */
        @Suppress("UNUSED BUT CALLED FROM JNI")
        @JvmStatic
        fun loadAssetsFile(appContext: Context, nameByteArray: ByteArray?): ByteArray? {
            // The asset name arrives as bytes and is decoded first, and a null result returns null
            // before any asset is opened.
            val name = byteArrayToString(nameByteArray)
            if (name == null) {
                return null
            }
            var contents: ByteArray
            try {
                // A missing asset makes open throw IOException, which the catch below turns into a
                // null result.
                val inputStream = appContext.assets.open(name)
                // use closes the stream even when reading throws.
                inputStream.use { inputStream ->
                    val bytesAvailable = inputStream.available()
                    // Reads to the end, as a single read may return fewer bytes.
                    contents = inputStream.readBytes()
                    // available() is only an estimate, so a size mismatch just logs a warning and
                    // the bytes read are still returned.
                    if (contents.size != bytesAvailable) {
                        MyLog.w("Expected to read ${bytesAvailable} bytes from \"$name\", but read ${contents.size}")
                    }
                }
            } catch (exc: IOException) {
                MyLog.w("Failed loading from assets file \"$name\": $exc")
                return null
            }
            return contents
        }

        /**
         * Get list of DNS server addresses.
         */
        @Suppress("UNUSED BUT CALLED FROM JNI")
        @JvmStatic
        fun getDnsServerList(appContext: Context): ByteArray? {
            return NetworkInfo.getDnsServerList(appContext)
        }

        /**
         * Seven inches expressed in millimetres: 7 × 25.4 = 177.8.
         */
        private const val TABLET_MIN_DIAGONAL_MM = 7 * 25.4

        @JvmStatic
        fun tr(sourceText: String): String {
            // Passes null as the disambiguation, while the two-argument overload below forwards
            // its own value to the same lookup.
            return LocalizationTable.translation(sourceText, null)
        }

        @JvmStatic
        fun tr(sourceText: String, disambiguation: String): String {
            return LocalizationTable.translation(sourceText, disambiguation)
        }
    }
}

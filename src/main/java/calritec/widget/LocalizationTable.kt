package calritec.widget

import android.content.Context

import calritec.MyLog

import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.HashMap
import java.util.Locale

class LocalizationTable {

    companion object {
        /**
         * Translation keys and values, loaded from lang file
         */
        private var mLangStrings: HashMap<String, String> = HashMap()

        /**
         * Set before loading, so a failed load is not retried; translation then returns its source
         * string.
         */
        private var mInitialized = false

        /**
         * Loads given language codes localization file into mappings
         * @return true on success, false on failure.
         */
        @Suppress("SameParameterValue")
        private fun loadLanguage(context: Context, lang: String): Boolean {
            val inStream: InputStream
            try {
                // For example, a default locale language of "de" opens "lang/widgets_de.fhm". Only
                // a missing file is caught here. The file is read whole and its stream closed.
                inStream = context.assets.open("lang/widgets_$lang.fhm").use { ByteArrayInputStream(it.readBytes()) }
            } catch (e: FileNotFoundException) {
                return false
            }
            // Header: key length, name length and value length, 2 bytes each
            val lenBytes = ByteArray(6)
            val tmpTable = HashMap<String, String>()
            // Each record holds a 6-byte header, then the key, name and value bytes, then a single
            // 0xFF end marker.
            while (inStream.available() > 0) {
                if (6 != inStream.read(lenBytes)) {
                    MyLog.e("Parse error in language file for $lang")
                    return false
                }
                // Interpret byte array as Little endian. If we drop this requirement, use ByteOrder.nativeOrder().
                val keyLen = (lenBytes[0].toInt() and 0xFF) + ((lenBytes[1].toInt() and 0xFF) shl 8)
                val nameLen = (lenBytes[2].toInt() and 0xFF) + ((lenBytes[3].toInt() and 0xFF) shl 8)
                val valueLen = (lenBytes[4].toInt() and 0xFF) + ((lenBytes[5].toInt() and 0xFF) shl 8)
                val key = ByteArray(keyLen)
                val name = ByteArray(nameLen)
                val valueArr = ByteArray(valueLen)
                // A read that returns fewer bytes than asked for fails the whole file.
                if (keyLen != inStream.read(key, 0, key.size)) {
                    MyLog.e("Parse error in language file for $lang")
                    return false
                }
                if (nameLen != inStream.read(name, 0, name.size)) {
                    MyLog.e("Parse error in language file for $lang")
                    return false
                }
                if (valueLen != inStream.read(valueArr, 0, valueArr.size)) {
                    MyLog.e("Parse error in language file for $lang")
                    return false
                }
                if (0xFF != inStream.read()) {
                    MyLog.e("Parse error in language file for $lang (missing end marker)")
                    return false
                }


                val keyS = Utils.byteArrayToString(key) ?: ""
                val nameS = Utils.byteArrayToString(name) ?: ""
                val valueS = Utils.byteArrayToString(valueArr) ?: ""

                // Records with an empty key are skipped. For example, key "Open" and name "door"
                // are stored as "Opendoor", and a later duplicate overwrites an earlier one.
                if (keyS != "") {
                    tmpTable[keyS + nameS] = valueS
                }
            }

            // Replaced only after the whole file has parsed, so a failure partway through leaves
            // the previous table, which is empty on the first call.
            mLangStrings = tmpTable
            return true
        }

        /**
         * Initializes string translations.
         */
        fun init(context: Context) {
            if (mInitialized) return
            mInitialized = true
            // Try to load language from language setting
            val language = Locale.getDefault().language
            var loadedLanguage = language
            // English is the fallback when the locale file is missing or does not parse.
            if (!loadLanguage(context, language)) {
                // Try fallback language 'en'
                if (language != "en") {
                    MyLog.e("Failed to load language $language, trying fallback 'en'")
                }
                if (!loadLanguage(context, "en")) {
                    MyLog.e("Failed to load language en")
                }
                loadedLanguage = "en"
            }
            MyLog.d("Successfully loaded language '$loadedLanguage'")
        }


        /**
         * Do we have a translation for given string and disambiguation?
         * @param source source string.
         * @param disambiguation may be null; otherwise appended to the source to form the lookup key.
         * @return either value from current language file, or given source string.
         */
        fun translation(source: String, disambiguation: String?): String {
            if (!mInitialized) {
                MyLog.w("Localization table not initialized when trying to lookup string '$source', '$disambiguation'")
                return source
            }

            // A null disambiguation looks up source alone, and a missing entry returns source
            // unchanged.
            val lookup = if (disambiguation==null) source else source+disambiguation
            val res = mLangStrings[lookup]
            return res ?: source
        }


    }
}

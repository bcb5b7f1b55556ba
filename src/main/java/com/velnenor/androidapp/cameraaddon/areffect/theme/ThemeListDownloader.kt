package com.velnenor.androidapp.cameraaddon.areffect.theme

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.telephony.TelephonyManager
import android.util.Log
import android.util.MalformedJsonException

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * The (down)loader to get theme_lists.json that is using to show app-checking dialog.
 * Json-file will be downloaded via ContentProvider,
 * The json-file will be parsed for collecting app info(title, package-name,...) information.
 * Parsed result will be passed to [OnDownloadListener] callback.
 *
 * theme_lists.json is including these contexts
 *
 * <pre>{@code
 *
 * apps {
 *   "0": {
 *     title: { "default":"Facebook", ...},
 *     pkg_name: "com.facebook.katana",
 *     market_link:"https://play.google.com/store/apps/details?id=com.facebook.katana",
 *     icon_link:"..."
 *   },
 *   "1": {
 *     title: { "default":"Messenger", ...},
 *     pkg_name: "com.facebook.orca",
 *     market_link:"https://play.google.com/store/apps/details?id=com.facebook.orca",
 *     icon_link:"..."
 *     },
 *  }
 *
 * countries {
 *   "default": { app_lists: ["0", "1", ...]}
 *   "jp":{app_lists:[...]}
 *  }
 *
 * }</pre>
 */
class ThemeListDownloader {

    /**
     * Bound to the Looper of the constructing thread, so construct this on a looper thread. Every
     * callback is posted there.
     */
    val handler: Handler = Handler()

    /**
     * Downloads and parses theme app list.
     * @param context using getContentResolver() for getting InputStream
     * @param listener the callback to be fired when parsing json-file is done.
     */
    fun download(context: Context, listener: OnDownloadListener) {
        // The content read may go over the network, so it runs off the caller's thread.
        Thread {
            val locale = Locale.getDefault()
            val countryCode = locale.country.lowercase(Locale.US)

            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val simCountry = tm.simCountryIso.lowercase(Locale.US)
            // fall back to the network country, then to the locale country, if SIM is not inserted.
            val simCountryIso = if (simCountry.isEmpty()) {
                val networkCountry = tm.networkCountryIso.lowercase(Locale.US)
                if (networkCountry.isEmpty()) countryCode else networkCountry
            } else
                simCountry

            // open theme_lists.json
            val uri = Uri.parse(ThemeListProvider.BASE_URI)
            // Null means the provider had neither a fresh download nor a cached file.
            val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                handler.post { listener.onDownload(emptyList(), false) }
                return@Thread
            }

            // make AR_Customized themeList by parsing theme_lists.json
            val themeList = ArrayList<Theme>()

            // Lines are joined without separators. Valid JSON allows no raw newline inside
            // strings, so the parse result is unchanged.
            val doc = BufferedReader(
                    InputStreamReader(inputStream, StandardCharsets.UTF_8),
                    8192).useLines { lines -> lines.joinToString("") }
            if (doc.isEmpty()) {
                handler.post { listener.onDownload(emptyList(), false) }
                return@Thread
            }

            try {
                val json = Gson().fromJson(doc, JsonObject::class.java)
                val apps = json.getAsJsonObject(APPS)
                val countries = json.getAsJsonObject(COUNTRIES)
                // The device country entry is used if present, otherwise "default". If neither
                // exists, parsing stops with a NullPointerException. For example, SIM "us" with no
                // "us" entry selects "default".
                val country = countries.getAsJsonObject(simCountryIso) ?:
                        countries.getAsJsonObject(DEFAULT_COUNTRY) ?: throw NullPointerException()
                val appList = country.getAsJsonArray(APP_LISTS)

                // Each id is a key into apps. Its title is looked up by locale country, then
                // "default". With locale "jp" and SIM "us", the list comes from "us" and the
                // titles from "jp".
                for (id in appList) {
                    val app = apps.getAsJsonObject(id.asString)
                    val title = app.getAsJsonObject(TITLE)

                    val themeTitle = title.getAsJsonPrimitive(countryCode)?.asString ?:
                    title.getAsJsonPrimitive(DEFAULT_COUNTRY)?.asString ?:
                    throw NullPointerException()

                    val themePkgName = app.getAsJsonPrimitive(PKG_NAME).asString
                    val themeMarketUri = app.getAsJsonPrimitive(MARKET_LINK).asString
                    val themeIconUri = app.getAsJsonPrimitive(ICON_LINK).asString

                    themeList.add(Theme(themeTitle, themePkgName, themeMarketUri, themeIconUri))
                }

            } catch (e: JsonSyntaxException) {
                Log.e("AR_effect", "", e)
            } catch (e: MalformedJsonException) {
                Log.e("AR_effect", "", e)
            } catch (e: NullPointerException) {
                Log.e("AR_effect", "", e)
            }

            // Also reached after a caught JSON syntax error or missing entry. In that case the list
            // holds only the themes added before the error.
            handler.post { listener.onDownload(themeList, true) }
        }.start()
    }

    companion object {
        private const val APPS = "apps"
        private const val APP_LISTS = "app_lists"
        private const val COUNTRIES = "countries"
        private const val DEFAULT_COUNTRY = "default"
        private const val ICON_LINK = "icon_link"
        private const val MARKET_LINK = "market_link"
        private const val PKG_NAME = "pkg_name"
        private const val TITLE = "title"
    }
}

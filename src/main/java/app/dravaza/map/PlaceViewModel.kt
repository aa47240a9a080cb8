/*
 * Backs the detail view of one Placemark. It precomputes display text, resolves the feature-type
 * label and size string from resources and preferences, and publishes the name-origin text,
 * translated on demand, through the state LiveData. The open methods build URLs or extras and
 * start activities from the Application context.
 */
package app.dravaza.map

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.dravaza.WebActivity
import com.alrovik.moon.pro.android.R
import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.translate.Translate
import com.google.cloud.translate.TranslateOptions
import dev.raltelio.TaggedLogger
import name.raltelio.common.spacetime.Geo
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.Preferences

class PlaceViewModel(val app: Application, val place: Placemark
): AndroidViewModel(app) {
    companion object : TaggedLogger()
    /**
     * Null until loadTranslation first runs. After that it holds the original text, a loading
     * message, or the translated or fallback text.
     */
    val state: MutableLiveData<String?> = MutableLiveData(null)
    val placeNameOneLine: String = place.name.replace('\n', ' ')
    val coordsText: String =  Geo.formatCoordinates(app.resources,
        place.latitude, place.longitude, 3)
    private var lastLanguage: String? = null

    /**
     * Looks up a string named after the lowercased type code, so type AA resolves feature_type_aa.
     * getIdentifier returns ID_NULL when no such string exists, which falls back to
     * R.string.unknown.
     */
    fun getFeatureTypeLabel(): String =
            app.resources.getIdentifier(
                    "feature_type_${place.featureType.lowercase(Locale.US)}",
                    "string",
                    app.packageName,
            ).let { id ->
                if (id == ResourcesCompat.ID_NULL) {
                    app.resources.getString(R.string.unknown)
                } else {
                    app.resources.getString(id)
                }
            }

    // Features smaller than 0.05 get no size text
    fun getSizeText(): String? =
            if (place.size < 0.05f) {
                null
            } else {
                val resources = app.resources
                val unit: String
                val coefficient: Int
                // Any stored value other than km or miles uses the auto unit and coefficient.
                when (Preferences(app).getString("distance_unit", R.string.pref_distance_unit_default)) {
                    "km" -> {
                        unit = resources.getString(R.string.distance_unit_km)
                        coefficient = resources.getInteger(R.integer.distance_coefficient_km)
                    }
                    "miles" -> {
                        unit = resources.getString(R.string.distance_unit_miles)
                        coefficient = resources.getInteger(R.integer.distance_coefficient_miles)
                    }
                    else -> {
                        unit = resources.getString(R.string.distance_unit_auto)
                        coefficient = resources.getInteger(R.integer.distance_coefficient_auto)
                    }
                }
                // The coefficient is divided by a million first: with a coefficient of 2000000 and
                // size 10, the text is 10 / 2 = 5.0 followed by the unit.
                String.format("%1.1f %s", place.size / (coefficient / 1E06F), unit)
            }

    fun loadTranslation(lang: String?) {
        // lastLanguage is updated at once, even while a translation is still running, so a
        // repeated call for the same language starts no second request.
        if(lastLanguage != lang) {
            if(lang == Locale.ENGLISH.language){
                state.value = place.nameOrigin
            } else {
                state.value = app.getString(R.string.loading_translation)
                // viewModelScope runs on the main thread, so state can be set through value, while
                // translateName moves the network call to IO.
                viewModelScope.launch {
                    state.value = translateName(place.nameOrigin, lang)
                }
            }
            lastLanguage = lang
        }
    }

    /**
     * Reads credentials from a raw resource and builds a new Translate client on every call, then
     * decodes HTML entities in the result. Any failure is logged and becomes the original name
     * followed by a bracketed not-available note on a new line.
     */
    private suspend fun translateName(name: String, lang: String?): String {
        return try{
            withContext(Dispatchers.IO) {
                GoogleCredentials.fromStream(
                        app.resources.openRawResource(R.raw.translate_credentials)
                )
                        .let{ credentials ->
                            TranslateOptions.newBuilder().setCredentials(credentials).build().service
                                    .translate(name,
                                            Translate.TranslateOption.targetLanguage(lang),
                                            Translate.TranslateOption.model("base")
                                    )
                                    .translatedText
                                    .run { HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY) }
                                    .toString()
                        }
                }
        } catch (e: Throwable) {
            Log.e(tag, "Error translating name origin", e)
            "${name}\n[ " +  app.getString(R.string.translation_na) + " ]"
        }
    }

    /**
     * Appends searchName without encoding and adds the crater word for types AA and SF. It ends
     * with the device language, so a German locale adds &hl=de.
     */
    fun openGoogleSearch(){
        run{
            "https://www.google.com/search?q=${place.searchName}".let { googleQuery ->
                if(place.featureType == "AA" || place.featureType == "SF"){
                    "$googleQuery ${app.resources.getString(R.string.crater)}"
                }else{
                    googleQuery
                }
            }.let { url ->
                "$url&hl=${Locale.getDefault().language}"
            }
        }.let { query ->
            app.startActivity(Intent(app, WebActivity::class.java)
                    .setData(Uri.parse(query))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Types AA and SF go to the fixed crater URL. Other types get a search whose term is the type
     * label for AL and LF, or the first word of the name otherwise. Every type except AL also gets
     * the URL-encoded lunar word plus + before that term.
     */
    fun openFeatureSearch(){
        (if(place.featureType == "AA" || place.featureType == "SF"){
            app.getString(R.string.crater_url)
        }else {
            "https://www.google.com/search?q=" + (if(place.featureType == "AL"){
                ""
            } else "${URLEncoder.encode(app.getString(R.string.lunar), "UTF-8")}+") +
                    if(place.featureType == "AL" || place.featureType == "LF"){
                        getFeatureTypeLabel()
                    } else place.name.split(' ').get(0)
        })
            .let { url-> app.startActivity(Intent(app, WebActivity::class.java)
                .setData(Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

    }

    /**
     * The Application is not an Activity, so launchMoon adds FLAG_ACTIVITY_NEW_TASK.
     */
    fun openInMoon(){
        PlaceSearchAdapter.launchMoon(app, place)
    }
}

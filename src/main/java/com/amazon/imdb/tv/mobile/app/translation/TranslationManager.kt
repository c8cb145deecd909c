package com.amazon.imdb.tv.mobile.app.translation

import com.amazon.imdb.tv.mobile.app.MainApplication

class TranslationManager {
    /**
     * For the given IMDbTVStrings stringID, returns its translated string if available. Otherwise,
     * it returns the default string.
     *
     * @param stringID the stringID to have its string returned to be displayed to the user. Can be a
     * translated string, or a bundled default string.
     */
    fun getString(stringID: IMDbTVStrings): String {
        // An empty translation is treated the same as a missing one.
        var string: String? = StringStore.stringIdToStringTranslationMap[stringID.id]
        if (string == null || string == "") {
            // String isn't available in StringStore, rely on bundled strings as last resort.

            StringStore.getLogger().debug("In TranslationManager, Retrieved string for {} has returned null.", stringID.defaultStringResourceId)


            // Return the bundled string in this case.
            string = MainApplication.instance.getString(stringID.defaultStringResourceId)
        }
        else
        {
            // Translated strings hold a literal backslash-n pair, e.g. "a\\nb", which becomes "a",
            // a line separator, then "b". Bundled strings are returned without this step.
            if(string.contains("\\n")){
                val sep = System.getProperty("line.separator")!!
                string = string.replace("\\n", sep)
            }
        }
        return string
    }

}

/*
 * Lists the experiments the app can look up. Each enum constant overrides getWeblabId to return
 * one fixed id string, which satisfies the Weblab interface. WeblabTreatmentFetcher takes one of
 * these constants and passes it to WeblabManager.getWeblabAndRecordTrigger. It also puts
 * weblab.weblabId into its log lines and failure counter names.
 */
package com.amazon.imdb.tv.mobile.app.weblab

import com.amazon.imdb.tv.weblab.Weblab

/**
 * Enum describing the different weblabs used by the app.
 */
enum class MobileWeblabs : Weblab {
    Testing {
        // The id is handed to the weblab manager exactly as returned. Editing an id changes which
        // experiment is read and renames every failure counter recorded for it.
        override fun getWeblabId(): String {
            return "test_weblab"
        }
    },
    /**
     * The fetcher returns treatment C when the manager throws IllegalArgumentException, which its
     * log attributes to an empty id. Each id here must therefore stay non-empty.
     */
    CookieConsent {
        override fun getWeblabId(): String {
            return "IMDBTV_MOBILE_443780"
        }
    },
    Trailers {
        override fun getWeblabId(): String {
            return "IMDBTV_MOBILE_386467"
        }
    },
    Watchlist {
        override fun getWeblabId(): String {
            return "IMDBTV_MOBILE_511995"
        }
    },
    ParentalControls {
        override fun getWeblabId(): String {
            return "PCON_612046"
        }
    },
    DetailsPreviews {
        override fun getWeblabId(): String {
            return "FV_MB_APCL_DETAILSPREVIEWS_715685"
        }
    },
    GuestAccess {
        override fun getWeblabId(): String {
            return "FV_MB_APCL_ANDROIDGUEST_755747"
        }
    },
    SimilarTitles {
        override fun getWeblabId(): String {
            return "FV_MB_APCL_DETAILSSIMILARTITLES_716358"
        }
    },
    HBExperiment4 {
        override fun getWeblabId(): String {
            return "FV_MB_APCL_HB_EXPERIMENT_4_747643"
        }
    },
    PushNotifications {
        override fun getWeblabId(): String {
            return "FV_MB_APCL_ANDROIDFOSPUSH_742341"
        }
    },
    AdsDma {
        override fun getWeblabId(): String {
            return "FV_MB_APCL_ADSDMA_804492"
        }
    },
    Omega {
        override fun getWeblabId(): String {
            return "FV_MB_APCL_PROJECTOMEGA_1158741"
        }
    },
    /**
     * This constant carries its own id, so its treatment is fetched and triggered independently of
     * Omega.
     */
    OmegaFireOSTablet {
        override fun getWeblabId(): String {
            return "FV_MB_OMEGA_ENABLE_FIREOS_TABLET_1211546"
        }
    }
}

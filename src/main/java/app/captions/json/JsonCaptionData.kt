/*
 * Parses one JSON caption frame into nested objects and exposes it as a CaptionSource of DTVCC
 * type. Construction does all the work: the outer constructor builds a CaptionFrame, which builds
 * a CaptionWindow for each entry of its windows array. Each window builds CaptionRows from its
 * rows array, and each row builds CaptionTokens from its objects. Every value is read with
 * org.json getters, so a missing key or a wrongly typed value throws during construction. The
 * three overrides only read the finished frame.
 */
package app.captions.json

import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.generated.enums.cEA708.EdgeStyle
import com.valvovik.sye.syeClient.generated.enums.cEA708.FontStyle
import com.valvovik.sye.syeClient.generated.enums.cEA708.Justification
import com.valvovik.sye.syeClient.generated.enums.cEA708.Opacity
import app.captions.CaptionSource
import org.json.JSONArray
import org.json.JSONObject

class JsonCaptionData(jsonStr: String) : CaptionSource {

    class CaptionFrame(obj: JSONObject) {
        val windows = ArrayList<CaptionWindow>()

        var baseHeight: Int = obj.getInt("baseHeight")
        var baseWidth: Int = obj.getInt("baseWidth")
        val displayTime: Long = obj.getLong("localDisplayTime")

        class CaptionWindow(obj: JSONObject) {
            var rows: MutableList<CaptionRow> = ArrayList()
            var area: SafeArea

            // Kotlin runs this block before the property initializers below it, so area, ax and ay
            // are checked before any style key is read.
            init {
                area = SafeArea(obj.getJSONObject("area"))

                // Anchor coordinates are read but not kept
                obj.getInt("ax")
                obj.getInt("ay")
            }

            var borderColor: Int = obj.getInt("borderColor")
            var borderStyle: EdgeStyle = EdgeStyle.fromValue(obj.getInt("borderStyle"))
            var cellHeight: Int = obj.getInt("ch")
            var cellWidth: Int = obj.getInt("cw")
            var fillColor: Int = obj.getInt("fillColor")
            var fillOpacity: Opacity = Opacity.fromValue(obj.getInt("fillOpacity"))
            var fontHeight: Int = obj.getInt("fontHeight")
            var justification: Justification = Justification.fromValue(obj.getInt("justification"))

            // Runs after the style properties above, so rows are parsed only once every style key
            // is present; each element of rows must itself be an array of token objects.
            init {
                val rowArr = obj.getJSONArray("rows")

                for (i in 0 until rowArr.length()) {
                    val row = CaptionRow(rowArr.getJSONArray(i))
                    rows.add(row)
                }
            }
        }

        class SafeArea(obj: JSONObject) {
            var width = obj.getInt("w")
            var height = obj.getInt("h")
            var originX = obj.getInt("x")
            var originY = obj.getInt("y")
        }

        /**
         * A row is a JSON array rather than an object; an empty array gives a row with no tokens.
         */
        class CaptionRow(arr: JSONArray) {
            val tokens = ArrayList<CaptionToken>()

            init {
                for (i in 0 until arr.length()) {
                    val tkn = arr.getJSONObject(i)
                    tokens.add(CaptionToken(tkn))
                }
            }
        }

        /**
         * pos, end and rowSubString are copied as given; nothing here checks that pos and end
         * match the length of text.
         */
        @Suppress("unused")
        class CaptionToken(obj: JSONObject) {
            var bgColor: Int = obj.getInt("bgColor")
            var bgOpacity: Opacity = Opacity.fromValue(obj.getInt("bgOpacity"))
            var end: Int = obj.getInt("end")
            var fontStyle = FontStyle.fromValue(obj.getInt("fontStyle"))
            var pos: Int = obj.getInt("pos")
            var text: String = obj.getString("rowSubString")
            var textColor: Int = obj.getInt("textColor")
            var textEdgeColor: Int = obj.getInt("textEdgeColor")
            var textEdgeStyle: EdgeStyle = EdgeStyle.fromValue(obj.getInt("textEdgeStyle"))
            var textItalics: Boolean = obj.getBoolean("textItalics")

            init {
                // Text opacity is parsed but not kept
                Opacity.fromValue(obj.getInt("textOpacity"))
            }

            /**
             * Declared after the init block, so textOpacity is parsed before textUnderline is
             * read.
             */
            var textUnderline: Boolean = obj.getBoolean("textUnderline")
        }

        /**
         * The safeArea and service values are discarded, but getInt still throws if any of them is
         * missing, so these keys stay required.
         */
        init {
            val safeArea = obj.getJSONObject("safeArea")

            safeArea.getInt("w")
            safeArea.getInt("h")
            safeArea.getInt("x")
            safeArea.getInt("y")

            obj.getInt("service")

            val windows = obj.getJSONArray("windows")

            for (i in 0 until windows.length()) {
                // The cast throws ClassCastException for a non-object element; this.windows is
                // needed because the local windows above shadows the property.
                val win = windows[i] as JSONObject
                this.windows.add(CaptionWindow(win))
            }
        }
    }

    /**
     * Parsing happens eagerly here, so malformed JSON throws out of the JsonCaptionData
     * constructor.
     */
    val frame: CaptionFrame = CaptionFrame(JSONObject(jsonStr))

    override fun getDuration(): Long {
        return frame.displayTime
    }

    /**
     * True only when the windows array was empty; a frame whose windows hold no rows or tokens
     * still counts as non-empty.
     */
    override fun isEmpty(): Boolean {
        return frame.windows.isEmpty()
    }

    /**
     * Fixed to DTVCC whatever the JSON holds, including its service value.
     */
    override fun getType(): CCType {
        return CCType.DTVCC
    }
}

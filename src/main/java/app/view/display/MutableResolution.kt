/*
 * Holds a width and height that can change after construction. setSize and toString hold the
 * instance lock, so toString never pairs a width from one setSize call with a height from another.
 */
package app.view.display

class MutableResolution(width: Int, height: Int) : Resolution2 {

    constructor() : this(
        0,
        0
    )

    constructor(resolution: Resolution2) : this(
        resolution.width,
        resolution.height
    )

    @get:Synchronized
    override var width: Int = width

    @get:Synchronized
    override var height: Int = height


    @Synchronized
    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    override fun toString(): String {
        return synchronized(this) {
            "${width}x${height}"
        }
    }
}

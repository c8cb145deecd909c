/*
 * Sink for all log output; each call carries the priority, category, tag and text of one message.
 */
package app.logging

/**
 * Receives every message [app.listeners.Logger2] writes, with its priority and category.
 */
interface LogCategory {
    /**
     * What a message is about; tags are mapped to a type when their logger is created.
     */
    enum class LogCategoryType {
        AllLog,
        Audio,
        Video
    }

    fun log(priority: Int, category: LogCategoryType, tag: String, msg: String)
}

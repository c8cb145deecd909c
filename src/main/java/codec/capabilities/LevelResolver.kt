/*
 * Single-method contract, implemented by the AVC resolver for AVC.
 */
package codec.capabilities

import app.model.codec.CodecLevel

/**
 * Works out the highest level the device's decoder plays for one codec.
 */
internal interface LevelResolver {
    fun resolveLevel(): CodecLevel
}

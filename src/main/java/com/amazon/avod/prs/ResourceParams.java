package com.amazon.avod.prs;

/**
 * The parameters of a playback-resources (v2) or licence request section; written as the JSON
 * request body by {@link ResourceParamsUtils}.
 */
public interface ResourceParams {
}

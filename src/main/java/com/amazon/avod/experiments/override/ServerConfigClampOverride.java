package com.amazon.avod.experiments.override;

import amazon.android.config.ServerConfigBase;

/**
 * Config override to clamp the serverConfig for experimentation purposes.
 */
public class ServerConfigClampOverride extends ServerConfigBase {

}

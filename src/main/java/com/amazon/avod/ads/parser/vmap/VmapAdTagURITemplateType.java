package com.amazon.avod.ads.parser.vmap;

/** Defines supported or possible ad tag vast template types */
public enum VmapAdTagURITemplateType {
    /**
     * Names are lowercase. name() and valueOf() use exactly this spelling.
     */
    vast1, vast2, vast3, proprietary;
}

package com.alriria.common.iattools.lib.files.AnaliticsFiles;

import c.a.a.a.r;

/**
 * Wraps one Tags object, and the field stays null until something assigns it.
 */
public class AnalyticsTags {
    @r("tags")
    public Tags tags;
}

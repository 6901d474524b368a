/*
 * Wraps a Tags object so its JSON sits under a "tags" key.
 */
package com.alriria.common.iattools.lib.files.AnaliticsFiles;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AnalyticsTags {
    @JsonProperty("tags")
    public Tags tags;
}

/*
 * Jackson body of a device search request: a list of filter strings, with any other JSON
 * properties ignored when it is read.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSearchRequest {
    /**
     * Stays null when the body has no "filter" key.
     */
    public List<String> filter;

    @JsonProperty("filter")
    public List<String> getFilter() {
        return filter;
    }

    @JsonProperty("filter")
    public void setFilter(List<String> filter) {
        this.filter = filter;
    }

    @Override
    public String toString() {
        return "JsonSearchRequest{" +
                "filter=" + filter +
                '}';
    }
}

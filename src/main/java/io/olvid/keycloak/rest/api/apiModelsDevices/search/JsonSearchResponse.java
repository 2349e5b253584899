/*
 * Jackson body of a device search reply. It holds the matched user details and a count, plus a
 * second list and count for users not yet activated. Unknown properties are ignored when the body
 * is read, and equality and hashing cover all four fields.
 */
package io.olvid.keycloak.rest.api.apiModelsDevices.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.datatypes.OlvidUserDetails;

import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSearchResponse {
    public List<OlvidUserDetails> results;
    public List<OlvidUserDetails> resultsUnactivatedUsers;
    /**
     * Boxed Long, so it stays null when it is never set or is absent from the JSON.
     */
    public Long count;
    public Long countUnactivatedUsers;

    @JsonProperty("results")
    public List<OlvidUserDetails> getResults() {
        return results;
    }

    @JsonProperty("results")
    public void setResults(List<OlvidUserDetails> results) {
        this.results = results;
    }

    @JsonProperty("count")
    public Long getCount() {
        return count;
    }

    @JsonProperty("count")
    public void setCount(Long count) {
        this.count = count;
    }

    @JsonProperty("resultsUnactivatedUsers")
    public List<OlvidUserDetails> getResultsUnactivatedUsers() {
        return resultsUnactivatedUsers;
    }

    @JsonProperty("resultsUnactivatedUsers")
    public void setResultsUnactivatedUsers(List<OlvidUserDetails> resultsUnactivatedUsers) {
        this.resultsUnactivatedUsers = resultsUnactivatedUsers;
    }

    @JsonProperty("countUnactivatedUsers")
    public Long getCountUnactivatedUsers() {
        return countUnactivatedUsers;
    }

    @JsonProperty("countUnactivatedUsers")
    public void setCountUnactivatedUsers(Long countUnactivatedUsers) {
        this.countUnactivatedUsers = countUnactivatedUsers;
    }

    /**
     * Two responses are equal when both lists compare equal element by element and both counts
     * match, with null equal only to null; list equality relies on OlvidUserDetails.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JsonSearchResponse that = (JsonSearchResponse) o;
        return Objects.equals(results, that.results) && Objects.equals(resultsUnactivatedUsers, that.resultsUnactivatedUsers) && Objects.equals(count, that.count) && Objects.equals(countUnactivatedUsers, that.countUnactivatedUsers);
    }

    /**
     * Hashes the same four fields that equals compares, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(results, resultsUnactivatedUsers, count, countUnactivatedUsers);
    }

    @Override
    public String toString() {
        return "JsonSearchResponse{" +
                "results=" + results +
                ", resultsUnactivatedUsers=" + resultsUnactivatedUsers +
                ", count=" + count +
                ", countUnactivatedUsers=" + countUnactivatedUsers +
                '}';
    }
}

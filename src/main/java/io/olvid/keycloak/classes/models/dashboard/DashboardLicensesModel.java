/*
 * Carries license figures for a dashboard as a Jackson bean: an api key, a nullable
 * missingInformation flag, three long counters and a list of realm names. The fields are plain
 * holders with no checks, so nothing keeps the counters in any order or range relative to each
 * other. Equality and hashing use all six fields, comparing the counters by value and the key,
 * flag and list through Objects.equals.
 */
package io.olvid.keycloak.classes.models.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public final class DashboardLicensesModel {
    @JsonProperty("apiKey")
    public String apiKey;
    @JsonProperty("missingInformation")
    public Boolean missingInformation;
    @JsonProperty("licenseCount")
    public long licenseCount;
    @JsonProperty("olvidApiKeyCount")
    public long olvidApiKeyCount;
    @JsonProperty("olvidApiKeyCountOverRealms")
    public long olvidApiKeyCountOverRealms;
    @JsonProperty("realmNames")
    public List<String> realmNames;

    public DashboardLicensesModel() {
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public long getLicenseCount() {
        return licenseCount;
    }

    public void setLicenseCount(long licenseCount) {
        this.licenseCount = licenseCount;
    }

    public long getOlvidApiKeyCount() {
        return olvidApiKeyCount;
    }

    public void setOlvidApiKeyCount(long olvidApiKeyCount) {
        this.olvidApiKeyCount = olvidApiKeyCount;
    }

    public List<String> getRealmNames() {
        return realmNames;
    }

    public void setRealmNames(List<String> realmNames) {
        this.realmNames = realmNames;
    }

    public long getOlvidApiKeyCountOverRealms() {
        return olvidApiKeyCountOverRealms;
    }

    public void setOlvidApiKeyCountOverRealms(long olvidApiKeyCountOverRealms) {
        this.olvidApiKeyCountOverRealms = olvidApiKeyCountOverRealms;
    }

    public Boolean getMissingInformation() {
        return missingInformation;
    }

    public void setMissingInformation(Boolean missingInformation) {
        this.missingInformation = missingInformation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DashboardLicensesModel that = (DashboardLicensesModel) o;
        // The counters are compared as primitives with == first, then the reference fields; a null
        // realmNames matches only another null.
        return licenseCount == that.licenseCount && olvidApiKeyCount == that.olvidApiKeyCount && olvidApiKeyCountOverRealms == that.olvidApiKeyCountOverRealms && Objects.equals(apiKey, that.apiKey) && Objects.equals(missingInformation, that.missingInformation) && Objects.equals(realmNames, that.realmNames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(apiKey, missingInformation, licenseCount, olvidApiKeyCount, olvidApiKeyCountOverRealms, realmNames);
    }

    @Override
    public String toString() {
        return "DashboardLicensesModel{" +
                "apiKey='" + apiKey + '\'' +
                ", missingInformation=" + missingInformation +
                ", licenseCount=" + licenseCount +
                ", olvidApiKeyCount=" + olvidApiKeyCount +
                ", olvidApiKeyCountOverRealms=" + olvidApiKeyCountOverRealms +
                ", realmNames=" + realmNames +
                '}';
    }
}

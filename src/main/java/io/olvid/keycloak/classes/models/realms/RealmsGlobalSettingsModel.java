/*
 * Pairs a list of realm names with a single RealmSettingsModel, so one request can carry shared
 * settings for every named realm. Jackson fills both fields and skips unknown keys. Equality
 * combines an ordered list comparison with whatever equality RealmSettingsModel defines.
 */
package io.olvid.keycloak.classes.models.realms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * The same settings for several realms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RealmsGlobalSettingsModel {
    /**
     * An ordered list, so duplicates are kept and order affects equals; ["a","b"] and ["b","a"]
     * are unequal.
     */
    @JsonProperty("realmNames")
    List<String> realmNames;

    /**
     * One settings object shared by all the names in realmNames.
     */
    @JsonProperty("realmSettings")
    RealmSettingsModel realmSettings;

    /**
     * Empty constructor for Jackson.
     */
    public RealmsGlobalSettingsModel() {
    }

    public List<String> getRealmNames() {
        return realmNames;
    }

    public void setRealmNames(List<String> realmNames) {
        this.realmNames = realmNames;
    }

    public RealmSettingsModel getRealmSettings() {
        return realmSettings;
    }

    public void setRealmSettings(RealmSettingsModel realmSettings) {
        this.realmSettings = realmSettings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RealmsGlobalSettingsModel that = (RealmsGlobalSettingsModel) o;
        // Both comparisons are null-safe; the realmSettings check relies on
        // RealmSettingsModel.equals.
        return Objects.equals(realmNames, that.realmNames) && Objects.equals(realmSettings, that.realmSettings);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals.
        return Objects.hash(realmNames, realmSettings);
    }

    @Override
    public String toString() {
        return "RealmsGlobalSettingsModel{" +
                "realmNames=" + realmNames +
                ", realmSettings=" + realmSettings +
                '}';
    }
}

/*
 * Holds realm settings sent as JSON, a map whose "realmList" key lists one RealmConfigModel per
 * realm; the lookup and replace methods all work on that one list, fetched afresh from the map on
 * each call.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.payload.realms;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.olvid.keycloak.classes.models.realms.RealmConfigModel;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class SetRealmsConfigPayloadModel {
    @JsonProperty("q")
    String q;
    @JsonProperty("realmListSettings")
    HashMap<String,List<RealmConfigModel>> realmListSettings;

    public HashMap<String, List<RealmConfigModel>> getRealmListSettings() {
        return realmListSettings;
    }

    public HashMap<String, List<RealmConfigModel>>  setRealmListSettings(
            HashMap<String, List<RealmConfigModel>> realmListSettings) {
        this.realmListSettings = realmListSettings;
        return realmListSettings;
    }

    public List<RealmConfigModel> getRealmsList() {
        return realmListSettings.get("realmList");
    }

    public RealmConfigModel getRealm(String realmName) {
        // get() throws NoSuchElementException when no realm has this name, and the map lookup
        // gives a NullPointerException if "realmList" is absent.
        return realmListSettings.get("realmList").stream().filter(realmConfigModel -> realmConfigModel.getName().equals(realmName)).findFirst().get();
    }

    /**
     * Removes the first entry with this name and appends value, so replacing A in [A, B, C] gives
     * [B, C, A']; with no match nothing changes. The stored list must be mutable.
     */
    public void setRealmConfig(String realmName, RealmConfigModel value) {
        Optional<RealmConfigModel> found = getRealmsList().stream().filter(realmConfigModel -> realmConfigModel.getName().equals(realmName)).findFirst();

        if (found.isPresent()) {
            getRealmsList().remove(getRealmsList().stream()
                    .filter(realmConfigModel -> realmConfigModel.getName().equals(realmName))
                    .collect(Collectors.toList()).get(0));
            getRealmsList().add(value);
        }
    }

    @Override
    public String toString() {
        return "SetRealmsConfigPayloadModel{" +
                "q='" + q + '\'' +
                ", realmListSettings=" + realmListSettings +
                '}';
    }
}

/*
 * Holds a realm's Olvid configuration as one Jackson bean. The flags are boxed Booleans, so an
 * unset value stays null instead of false. clientsInfo holds the realm's clients as
 * ClientInfoModel entries, whose name can be matched against olvidClient. Equality and hashing
 * cover all thirteen fields, the client list included.
 */
package io.olvid.keycloak.classes.models.realms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * Olvid configuration of one realm (OlvidConfiguration rows of the same names).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RealmConfigModel {
    /**
     * Realm id; name below holds the realm's name.
     */
    @JsonProperty("id")
    String id;

    @JsonProperty("name")
    String name;

    /**
     * URL stored as a string, with no format check in this class.
     */
    @JsonProperty("serverUrl")
    String serverUrl;

    @JsonProperty("serverKeycloakApiKey")
    String serverKeycloakApiKey;

    /**
     * Boxed Boolean: null means the key was absent, kept apart from an explicit false.
     */
    @JsonProperty("revocationAllowed")
    Boolean revocationAllowed;

    /**
     * Boxed Boolean with the same null-versus-false distinction as revocationAllowed.
     */
    @JsonProperty("transferRestricted")
    Boolean transferRestricted;

    /**
     * Boxed Boolean, compared with Objects.equals so a null flag only matches another null.
     */
    @JsonProperty("admin")
    Boolean admin;

    /**
     * Boxed Boolean, null when the key is missing from the JSON.
     */
    @JsonProperty("olvid")
    Boolean olvid;

    /**
     * clientId stored in the realm's authClient configuration.
     */
    @JsonProperty("olvidClient")
    String olvidClient;

    @JsonProperty("keycloakUrl")
    String keycloakUrl;

    /**
     * The field and JSON key are both spelled keyChoosen, so a client must send that exact
     * spelling, or Jackson skips the key as unknown.
     */
    @JsonProperty("keyChoosen")
    String keyChoosen;

    /**
     * Stored as a string and compared like the other fields.
     */
    @JsonProperty("keycloakPushTopic")
    String keycloakPushTopic;

    /**
     * An ordered list of ClientInfoModel entries, and may be null when the key is absent.
     */
    @JsonProperty("clientsInfo")
    List<ClientInfoModel> clientsInfo;

    /**
     * Empty constructor for Jackson; lists and flags stay null until set.
     */
    public RealmConfigModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerKeycloakApiKey() {
        return serverKeycloakApiKey;
    }

    public void setServerKeycloakApiKey(String serverKeycloakApiKey) {
        this.serverKeycloakApiKey = serverKeycloakApiKey;
    }

    public Boolean getRevocationAllowed() {
        return revocationAllowed;
    }

    public void setRevocationAllowed(Boolean revocationAllowed) {
        this.revocationAllowed = revocationAllowed;
    }

    public Boolean getTransferRestricted() {
        return transferRestricted;
    }

    public void setTransferRestricted(Boolean transferRestricted) {
        this.transferRestricted = transferRestricted;
    }

    public Boolean getAdmin() {
        return admin;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public Boolean getOlvid() {
        return olvid;
    }

    public void setOlvid(Boolean olvid) {
        this.olvid = olvid;
    }

    public String getOlvidClient() {
        return olvidClient;
    }

    public void setOlvidClient(String olvidClient) {
        this.olvidClient = olvidClient;
    }

    public String getKeycloakUrl() {
        return keycloakUrl;
    }

    public void setKeycloakUrl(String keycloakUrl) {
        this.keycloakUrl = keycloakUrl;
    }

    public String getKeyChoosen() {
        return keyChoosen;
    }

    public void setKeyChoosen(String keyChoosen) {
        this.keyChoosen = keyChoosen;
    }

    public String getKeycloakPushTopic() {
        return keycloakPushTopic;
    }

    public void setKeycloakPushTopic(String keycloakPushTopic) {
        this.keycloakPushTopic = keycloakPushTopic;
    }

    public List<ClientInfoModel> getClientsInfo() {
        return clientsInfo;
    }

    /**
     * Stores the list reference as given, so later changes to the caller's list show up here.
     */
    public void setClientsInfo(List<ClientInfoModel> clientsInfo) {
        this.clientsInfo = clientsInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RealmConfigModel that = (RealmConfigModel) o;
        // clientsInfo is compared with List.equals, which checks order and each element through
        // ClientInfoModel.equals. For example, the same two clients in swapped order make two
        // configs unequal.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(serverUrl, that.serverUrl) && Objects.equals(serverKeycloakApiKey, that.serverKeycloakApiKey) && Objects.equals(revocationAllowed, that.revocationAllowed) && Objects.equals(transferRestricted, that.transferRestricted) && Objects.equals(admin, that.admin) && Objects.equals(olvid, that.olvid) && Objects.equals(olvidClient, that.olvidClient) && Objects.equals(keycloakUrl, that.keycloakUrl) && Objects.equals(keyChoosen, that.keyChoosen) && Objects.equals(keycloakPushTopic, that.keycloakPushTopic) && Objects.equals(clientsInfo, that.clientsInfo);
    }

    @Override
    public int hashCode() {
        // Objects.hash folds in the list's hash, which depends on element order just as equals
        // does.
        return Objects.hash(id, name, serverUrl, serverKeycloakApiKey, revocationAllowed, transferRestricted, admin, olvid, olvidClient, keycloakUrl, keyChoosen, keycloakPushTopic, clientsInfo);
    }

    @Override
    public String toString() {
        // clientsInfo is printed through the list's toString, which calls ClientInfoModel.toString
        // for each entry.
        return "RealmConfigModel{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", serverUrl='" + serverUrl + '\'' +
                ", serverKeycloakApiKey='" + serverKeycloakApiKey + '\'' +
                ", revocationAllowed=" + revocationAllowed +
                ", transferRestricted=" + transferRestricted +
                ", admin=" + admin +
                ", olvid=" + olvid +
                ", olvidClient='" + olvidClient + '\'' +
                ", keycloakUrl='" + keycloakUrl + '\'' +
                ", keyChoosen='" + keyChoosen + '\'' +
                ", keycloakPushTopic='" + keycloakPushTopic + '\'' +
                ", clientsInfo=" + clientsInfo +
                '}';
    }
}

package io.olvid.keycloak.datatypes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.jpa.OlvidUser;
import io.olvid.keycloak.rest.Utils;

import jakarta.persistence.EntityManager;

import java.util.Objects;

import org.keycloak.crypto.SignatureSignerContext;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

/**
 * The user details that Keycloak signs for Olvid clients, and the entries of search and listUsers
 * results. Only the annotated fields are serialized, null ones left out; username and email feed
 * the search string only.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class OlvidUserDetails {
    @JsonProperty(Constants.DETAILS_KEY_ID)
    private String id;
    @JsonProperty(Constants.DETAILS_KEY_IDENTITY)
    private String identity;
    @JsonProperty(Constants.DETAILS_KEY_FIRST_NAME)
    private String firstname;
    @JsonProperty(Constants.DETAILS_KEY_LAST_NAME)
    private String lastname;
    @JsonProperty(Constants.DETAILS_KEY_POSITION)
    private String position;
    @JsonProperty(Constants.DETAILS_KEY_COMPANY)
    private String company;
    /**
     * Set when the details are signed.
     */
    @JsonProperty(Constants.DETAILS_KEY_TIMESTAMP)
    private Long timestamp;

    @JsonIgnore
    private String username;
    @JsonIgnore
    private String email;

    public OlvidUserDetails() {
    }

    public OlvidUserDetails(UserModel user) {
        this.id = user.getId();
        this.username = user.getUsername();
        this.email = user.getEmail();
        this.firstname = user.getFirstName();
        this.lastname = user.getLastName();
        this.position = Utils.getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_POSITION);
        this.company = Utils.getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_COMPANY);
        this.identity = Utils.getUserAttribute(user, Constants.USER_ATTRIBUTE_OLVID_IDENTITY);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * 0 when the details were never signed.
     */
    public long getTimestamp() {
        return timestamp == null ? 0 : timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Value of the "olvid-search" attribute: username, names, email, position and company joined by
     * spaces (absent ones skipped), accents removed, case kept, cut at 65000 characters. Search
     * matches filters against it with the same accent removal.
     */
    @JsonIgnore
    public String getFullSearchString() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{username, firstname, lastname, email, position, company}) {
            if (part != null && !part.isBlank()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part.trim());
            }
        }
        String fullSearchString = Utils.unAccent(sb.toString());
        if (fullSearchString.length() > Constants.DEFAULT_STRING_MAX_LENGTH) {
            fullSearchString = fullSearchString.substring(0, Constants.DEFAULT_STRING_MAX_LENGTH);
        }
        return fullSearchString;
    }

    /**
     * Compares every signed field except the timestamp.
     */
    public boolean areContentsTheSame(OlvidUserDetails other) {
        if (other == null) {
            return false;
        }
        return Objects.equals(id, other.id)
                && Objects.equals(identity, other.identity)
                && Objects.equals(firstname, other.firstname)
                && Objects.equals(lastname, other.lastname)
                && Objects.equals(position, other.position)
                && Objects.equals(company, other.company);
    }

    /**
     * Stamps the details with the current time and returns them as a compact JWS.
     */
    @JsonIgnore
    public String getSignedDetails(SignatureSignerContext signatureSignerContext, ObjectMapper objectMapper) throws JsonProcessingException {
        this.timestamp = System.currentTimeMillis();
        return new JWSBuilder()
                .content(objectMapper.writeValueAsBytes(this))
                .sign(signatureSignerContext);
    }

    /**
     * Records the last sync of the user's device on its OlvidUser row. A user with no row yet (no
     * signed details) is left as is.
     */
    public static void setLastSync(EntityManager em, RealmModel realm, UserModel user, long lastSync) {
        OlvidUser olvidUser = Utils.getOlvidUser(em, realm.getId(), user.getId());
        if (olvidUser != null) {
            olvidUser.setLastSync(lastSync);
        }
    }

    @Override
    public String toString() {
        return "OlvidUserDetails{" +
                "id='" + id + '\'' +
                ", identity='" + identity + '\'' +
                ", firstname='" + firstname + '\'' +
                ", lastname='" + lastname + '\'' +
                ", position='" + position + '\'' +
                ", company='" + company + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}

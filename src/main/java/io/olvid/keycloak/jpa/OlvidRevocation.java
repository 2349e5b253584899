/*
 * Stores one revocation per realm: the Olvid identity it targets, when and how it was revoked, the
 * signed revocation token, and optional user details kept for listing. The DAO builds its queries
 * from the named queries and the query fragments declared here. setFullSearchString joins the
 * optional details into one column, which the fragments search with LIKE. deleteUserData later
 * blanks those details but keeps the identity, type, timestamp and signature, so the row still
 * appears in revocation lists.
 */
package io.olvid.keycloak.jpa;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.rest.Utils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.util.Objects;

/**
 * Besides the list query below, getRevocationByOlvidId finds type 0 rows for one identity in a
 * realm. deleteUserData nulls every personal column and the search string of the single row that
 * matches both id and realm. applyVersion30003 fills the search string of rows where it is still
 * null, with IFNULL turning each missing field into an empty string between single spaces.
 */
@NamedQueries({
        // Returns only the signature strings, for rows of the realm strictly newer than the given
        // timestamp; a row at exactly that timestamp is left out.
        @NamedQuery(name = "OlvidRevocation.getMeRevocationsList", query = "SELECT olr.keycloakSignature FROM OlvidRevocation olr WHERE olr.realmId = :realmId and olr.timestamp > :timestamp"),
        @NamedQuery(name = "OlvidRevocation.getRevocationByOlvidId", query = "SELECT olr FROM OlvidRevocation olr WHERE olr.olvidId= :olvidId AND olr.realmId = :realmId AND olr.revocationType=0"),
        @NamedQuery(name = "OlvidRevocation.deleteUserData", query = "UPDATE OlvidRevocation olr SET olr.firstname=null, olr.lastname=null, olr.mail=null, olr.position=null, olr.company=null, olr.username=null, olr.fullSearchString=null WHERE olr.realmId = :realmId AND olr.id=:id"),
        @NamedQuery(name = "OlvidRevocation.applyVersion30003", query = "UPDATE OlvidRevocation olr SET olr.fullSearchString=CONCAT(IFNULL(olr.username, ''), ' ', IFNULL(olr.firstname, ''), ' ', IFNULL(olr.lastname, ''), ' ', IFNULL(olr.position, ''), ' ', IFNULL(olr.company, '')) WHERE olr.fullSearchString IS NULL"),
})
@Entity
@Table(name = "OLVID_REVOCATION")
public class OlvidRevocation {

    // Base of the paged list; the DAO appends one filter fragment per non-blank filter and then an
    // ordering, so this ends with a space.
    public static final String SELECT_QUERY_GET_REVOCATIONS = "SELECT olr FROM OlvidRevocation olr WHERE olr.realmId = :realmId ";
    // The DAO replaces ? with s0, s1 and so on, so ':?' becomes ':s0'; clauses are joined with
    // AND, so a row must contain every filter.
    public static final String SELECT_QUERY_FILTER_AND = " AND (olr.fullSearchString LIKE :?) ";
    // Uses the same realm condition and filter fragments as the list query, so the count matches
    // the rows the list would page through.
    public static final String SELECT_QUERY_COUNT_GET_REVOCATIONS = "SELECT COUNT(DISTINCT olr) FROM OlvidRevocation olr WHERE olr.realmId = :realmId ";

    // Assigned by the database on insert, so it stays null until the entity is persisted and
    // flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "REVOCATION_ID")
    private Long id;

    @Column(name = "REALM_ID", nullable = false)
    private String realmId;

    @Column(name = "OLVID_ID", nullable = false)
    private String olvidId; // Base 64 of the olvid identity

    @Column(name = "REVOCATION_TIMESTAMP", nullable = false)
    private long timestamp;

    // Holds the requested type: a disable stores 2 here even though its signature carries 1.
    @Column(name = "REVOCATION_TYPE", nullable = false)
    private Integer revocationType; // 0 revoke, 1 delete, 2 disable

    // Compact JWS from RevocationData.getSignedRevocation; it survives deleteUserData because
    // revocation lists return this column.
    @Column(name = "KEYCLOAK_SIGNATURE", nullable = false)
    private String keycloakSignature;

    // optional fields
    @Column(name = "USERNAME")
    private String username;
    @Column(name = "FIRSTNAME")
    private String firstname;
    @Column(name = "LASTNAME")
    private String lastname;
    @Column(name = "EMAIL")
    private String mail;
    @Column(name = "POSITION")
    private String position;
    @Column(name = "COMPANY")
    private String company;

    // Derived column that the LIKE filters search; it stays null until setFullSearchString runs or
    // the applyVersion30003 backfill reaches the row.
    @Column(name = "FULL_SEARCH_STRING")
    private String fullSearchString = null;

    public Long getId() {
        return id;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getOlvidId() {
        return olvidId;
    }

    public void setOlvidId(String olvidId) {
        this.olvidId = olvidId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getRevocationType() {
        return revocationType;
    }

    public void setRevocationType(Integer revocationType) {
        this.revocationType = revocationType;
    }

    public String getKeycloakSignature() {
        return keycloakSignature;
    }

    public void setKeycloakSignature(String keycloakSignature) {
        this.keycloakSignature = keycloakSignature;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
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

    public String getFullSearchString() {
        return fullSearchString;
     }

    // Call only after all optional fields are set. A field left null counts as an empty string,
    // as in the applyVersion30003 backfill: username "bob" with nothing else set gives "bob    ".
    public void setFullSearchString() {
        // The joined text goes through Utils.unAccent before the length check, so the cap applies
        // to the converted text.
        fullSearchString = Utils.unAccent(Objects.toString(getUsername(), "") + " " + Objects.toString(getFirstname(), "") + " " + Objects.toString(getLastname(), "") + " " + Objects.toString(getPosition(), "") + " " + Objects.toString(getCompany(), ""));
        // Keeps at most DEFAULT_STRING_MAX_LENGTH characters; details past the cap can no longer
        // be matched by a filter.
        if (fullSearchString.length() > Constants.DEFAULT_STRING_MAX_LENGTH) {
            fullSearchString = fullSearchString.substring(0, Constants.DEFAULT_STRING_MAX_LENGTH);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OlvidRevocation that = (OlvidRevocation) o;
        // Compares every column, including the generated id, so an unsaved entity with a null id
        // never equals a persisted one that holds the same data.
        return getTimestamp() == that.getTimestamp() && Objects.equals(getId(), that.getId()) && Objects.equals(getRealmId(), that.getRealmId()) && Objects.equals(getOlvidId(), that.getOlvidId()) && Objects.equals(getRevocationType(), that.getRevocationType()) && Objects.equals(getKeycloakSignature(), that.getKeycloakSignature()) && Objects.equals(getUsername(), that.getUsername()) && Objects.equals(getFirstname(), that.getFirstname()) && Objects.equals(getLastname(), that.getLastname()) && Objects.equals(getMail(), that.getMail()) && Objects.equals(getPosition(), that.getPosition()) && Objects.equals(getCompany(), that.getCompany()) && Objects.equals(getFullSearchString(), that.getFullSearchString());
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals; because id is included, the hash changes once
        // persisting assigns the id.
        return Objects.hash(getId(), getRealmId(), getOlvidId(), getTimestamp(), getRevocationType(), getKeycloakSignature(), getUsername(), getFirstname(), getLastname(), getMail(), getPosition(), getCompany(), getFullSearchString());
    }

    @Override
    public String toString() {
        return "OlvidRevocation{" +
                "id=" + id +
                ", realmId='" + realmId + '\'' +
                ", olvidId='" + olvidId + '\'' +
                ", timestamp=" + timestamp +
                ", revocationType=" + revocationType +
                ", keycloakSignature='" + keycloakSignature + '\'' +
                ", username='" + username + '\'' +
                ", firstname='" + firstname + '\'' +
                ", lastname='" + lastname + '\'' +
                ", mail='" + mail + '\'' +
                ", position='" + position + '\'' +
                ", company='" + company + '\'' +
                ", fullSearchString='" + fullSearchString + '\'' +
                '}';
    }
}

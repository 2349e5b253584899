/*
 * Maps a realm's custom email template to OLVID_EMAIL_TEMPLATE as a plain bean whose string id the
 * caller sets, since it is not generated. The one named query is a bulk delete that removes every
 * template whose realm id is not in the given collection.
 */
package io.olvid.keycloak.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

/**
 * A custom email template of a realm, named by identifier, for one template type and language.
 */
@NamedQueries({
        // A bulk JPQL delete skips the persistence context. OlvidEmailTemplate instances already
        // loaded for the removed rows stay in memory until the context is cleared.
        @NamedQuery(name = "OlvidEmailTemplate.deleteByRealmIdNotIn", query = "DELETE FROM OlvidEmailTemplate oet WHERE oet.realmId NOT IN :realmIds"),
})
@Entity
@Table(name = "OLVID_EMAIL_TEMPLATE")
public class OlvidEmailTemplate {

    // No @GeneratedValue, so the caller must set a unique id before persist.
    @Id
    @Column(name = "ID")
    private String id;

    // Must be set before persist, or the NOT NULL column makes the insert fail.
    @Column(name = "REALM_ID", nullable = false)
    private String realmId;

    @Column(name = "TEMPLATE_TYPE")
    private String templateType;

    // Language code of the template, which together with templateType and identifier says which
    // variant the row holds.
    @Column(name = "ISOCODE")
    private String isocode;

    @Column(name = "IDENTIFIER")
    private String identifier;

    @Column(name = "SUBJECT")
    private String subject;

    @Column(name = "BODY")
    private String body;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getIsocode() {
        return isocode;
    }

    public void setIsocode(String isocode) {
        this.isocode = isocode;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        // body is left out, so logging a template prints its subject but not its text.
        return "OlvidEmailTemplate{" +
                "id='" + id + '\'' +
                ", realmId='" + realmId + '\'' +
                ", templateType='" + templateType + '\'' +
                ", isocode='" + isocode + '\'' +
                ", identifier='" + identifier + '\'' +
                ", subject='" + subject + '\'' +
                '}';
    }
}

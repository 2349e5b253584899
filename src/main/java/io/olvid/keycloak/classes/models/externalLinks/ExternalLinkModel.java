/*
 * Describes one external configuration link for JSON output, built from a stored OlvidExternalLink
 * entity. initExternalLinkModel is an instance method, yet it reads nothing from its receiver and
 * fills a fresh model. It copies the key, id, tag, creation date and revoked flag from the entity
 * and asks ConfigurationLinkHelper for the link text, using the entity manager, realm and key. It
 * then copies the activation and revocation dates. All dates are held as long values.
 */
package io.olvid.keycloak.classes.models.externalLinks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidExternalLink;
import io.olvid.keycloak.rest.ConfigurationLinkHelper;

import jakarta.persistence.EntityManager;

import java.util.Objects;

import org.keycloak.models.RealmModel;

public class ExternalLinkModel {
    @JsonProperty("id")
    public String id;
    @JsonProperty("tag")
    public String tag;
    @JsonProperty("key_value")
    public String key_value;
    @JsonProperty("link")
    public String link;
    /**
     * Boxed Boolean, so a link can have no revoked state at all. Its accessors are named
     * getRevoked and setRevoked rather than after the field.
     */
    @JsonProperty("isRevoked")
    public Boolean isRevoked;
    /**
     * Each date is a long; 0 marks a date that was never set or could not be read from the entity.
     */
    @JsonProperty("activatedDate")
    public long activatedDate;
    @JsonProperty("createDate")
    public long createDate;
    @JsonProperty("revokedDate")
    public long revokedDate;


    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getTag() {
        return tag;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }
    public String getKey_value() {
        return key_value;
    }
    public void setKey_value(String key_value) {
        this.key_value = key_value;
    }
    public String getLink() {
        return link;
    }
    public void setLink(String link) {
        this.link = link;
    }
    public Boolean getRevoked() {
        return isRevoked;
    }

    public void setRevoked(Boolean isRevoked) {
        this.isRevoked = isRevoked;
    }

    public long getActivatedDate() {
        return activatedDate;
    }

    public void setActivatedDate(long activatedDate) {
        this.activatedDate = activatedDate;
    }
    public long getCreateDate() {
        return createDate;
    }
    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getRevokedDate() {
        return revokedDate;
    }

    public void setRevokedDate(long revokedDate) {
        this.revokedDate = revokedDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExternalLinkModel that = (ExternalLinkModel) o;
        // Dates are compared as primitives with == and the rest through Objects.equals, so a null
        // revoked flag and a false one make two links unequal.
        return activatedDate == that.activatedDate && createDate == that.createDate && revokedDate == that.revokedDate && Objects.equals(id, that.id) && Objects.equals(tag, that.tag) && Objects.equals(key_value, that.key_value) && Objects.equals(link, that.link) && Objects.equals(isRevoked, that.isRevoked);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, tag, key_value, link, isRevoked, activatedDate, createDate, revokedDate);
    }

    @Override
    public String toString() {
        return "ExternalLinkModel{" +
                "id='" + id + '\'' +
                ", tag='" + tag + '\'' +
                ", key_value='" + key_value + '\'' +
                ", link='" + link + '\'' +
                ", isRevoked=" + isRevoked +
                ", activatedDate=" + activatedDate +
                ", createDate=" + createDate +
                ", revokedDate=" + revokedDate +
                '}';
    }
    public ExternalLinkModel initExternalLinkModel(EntityManager em, RealmModel realm, ObjectMapper objectMapper, OlvidExternalLink data) {
        ExternalLinkModel model = new ExternalLinkModel();
        model.setKey_value(data.getKey());
        // Starts empty, but a failure in the helper is rethrown, so an empty link never reaches a
        // returned model.
        String link = "";
        try {
            link = ConfigurationLinkHelper.generateConfigurationLink(em, realm, data.getKey());
        } catch (JsonProcessingException e) {
            // JSON processing failures while building the link become an unchecked
            // RuntimeException, so callers need no throws clause and get no model.
            throw new RuntimeException(e);
        }
        model.setId(data.getId());
        model.setLink(link);
        model.setTag(data.getTag());
        model.setCreateDate(data.getCreateDate());
        model.setRevoked(data.getRevoked());
        // dates that are not set on the entity fall back to 0
        try {
        // Catching Exception covers any failure from the getter or the setter, including a
        // NullPointerException if a null boxed value is unboxed into the long parameter. The
        // conversion still completes.
        model.setActivatedDate(data.getActivatedDate());
        } catch (Exception e) {
            model.setActivatedDate(0);
        }
        try {
            // Handled separately from the activation date, so one unreadable date does not reset
            // the other to 0.
            model.setRevokedDate(data.getRevokedDate());
        } catch (Exception e) {
            model.setRevokedDate(0);
        }
        return model;
    }
}

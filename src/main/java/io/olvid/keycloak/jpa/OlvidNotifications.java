/*
 * JPA entity for the OLVID_NOTIFICATIONS table: one row per notification in a realm, with a type
 * string, a value, a creation date and read state with reader and read date. The named queries
 * select by realm, unread rows, plugin-version rows with a given value, unread plugin-version
 * rows, and rows of a type and read flag ordered newest first. The plugin-version queries compare
 * against the literal 'pluginVersion', which PLUGIN_VERSION and the enum's getStringValue also
 * return, so a change to that string has to be made in all three places.
 */
package io.olvid.keycloak.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.util.Objects;

import org.jboss.logging.Logger;

@NamedQueries({
	// Rows whose IS_READ is null match neither isRead = false nor isRead = :isRead, so a new
	// notification needs setIsRead(false) to show up as unread.
	@NamedQuery(name = "OlvidNotifications.getAllByRealm", query = "SELECT oln FROM OlvidNotifications oln WHERE oln.realmId = :realmId"),
	@NamedQuery(name = "OlvidNotifications.getAllUnreadByRealm", query = "SELECT oln FROM OlvidNotifications oln WHERE oln.realmId = :realmId and oln.isRead = false"),
	@NamedQuery(name = "OlvidNotifications.getKeycloakPluginVersionNotificationByRealm", query = "SELECT oln FROM OlvidNotifications oln WHERE oln.realmId = :realmId and oln.notificationType = 'pluginVersion' and oln.value = :value"),
	@NamedQuery(name = "OlvidNotifications.getKeycloakPluginVersionAllUnReadNotificationByRealm", query = "SELECT oln FROM OlvidNotifications oln WHERE oln.realmId = :realmId and oln.notificationType = 'pluginVersion' and oln.isRead = false")
		,
		@NamedQuery(name = "OlvidNotifications.getNotificationsByRealmAndType", query = "SELECT oln FROM OlvidNotifications oln WHERE oln.realmId = :realmId and oln.notificationType = :type and oln.isRead = :isRead order by oln.createdDate DESC"),
})

@Entity
@Table(name = "OLVID_NOTIFICATIONS")
public class OlvidNotifications {

	// JPA needs this public no-argument constructor to build entities from query results.
	public OlvidNotifications() {
		// Default constructor
	}

	// The database identity column assigns the id on insert, so it stays null until the row is
	// flushed.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID", nullable = false)
	private Long id;

	@Column(name = "REALM_ID", nullable = false)
	private String realmId;

	// Stored as a free string; the mapping does not tie it to the NotificationType enum.
	@Column(name = "NOTIFICATION_TYPE")
	private String notificationType;

	@Column(name = "VALUE")
	private String value;

	// getNotificationsByRealmAndType sorts on this column, newest first.
	@Column(name = "CREATED_DATE")
	private Long createdDate;

	@Column(name = "IS_READ")
	private Boolean isRead;

	@Column(name = "READER_USER_ID")
	private String readerUserId;

	@Column(name = "READ_DATE")
	private Long readDate;

	protected static final Logger logger = Logger.getLogger(OlvidNotifications.class);

	public static final String PLUGIN_VERSION = "pluginVersion";

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getRealmId() {
		return realmId;
	}

	public void setRealmId(String realmId) {
		this.realmId = realmId;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Long createdDate) {
		this.createdDate = createdDate;
	}

	public Boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(Boolean read) {
		isRead = read;
	}

	public String getReaderUserId() {
		return readerUserId;
	}

	public void setReaderUserId(String readerUserId) {
		this.readerUserId = readerUserId;
	}

	public Long getReadDate() {
		return readDate;
	}

	public void setReadDate(Long readDate) {
		this.readDate = readDate;
	}

	public enum NotificationType {
		pluginVersion;

		/**
		 * Returns the constant's own name; the default branch returns null and is reached only by
		 * a constant without a case.
		 */
		public String getStringValue() {
			switch (this) {
				case pluginVersion:
					return "pluginVersion";
				default:
					return null;
			}
		}
	}

	// Compares every field, the generated id included, so a copy made before insert no longer
	// equals the persisted row once the id is set.
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		OlvidNotifications that = (OlvidNotifications) o;
		return Objects.equals(id, that.id) && Objects.equals(realmId, that.realmId) && Objects.equals(notificationType, that.notificationType) && Objects.equals(value, that.value) && Objects.equals(createdDate, that.createdDate) && Objects.equals(isRead, that.isRead) && Objects.equals(readerUserId, that.readerUserId) && Objects.equals(readDate, that.readDate);
	}

	// Hashes the same fields as equals, so the hash changes when any setter runs; an instance must
	// not be mutated while it sits in a hash-based collection.
	@Override
	public int hashCode() {
		return Objects.hash(id, realmId, notificationType, value, createdDate, isRead, readerUserId, readDate);
	}

	@Override
	public String toString() {
		// Every value is wrapped in quotes, numbers and nulls too.
		return "OlvidNotifications{" +
				"id='" + id + '\'' +
				", realmId='" + realmId + '\'' +
				", notificationType='" + notificationType + '\'' +
				", value='" + value + '\'' +
				", createdDate='" + createdDate + '\'' +
				", isRead='" + isRead + '\'' +
				", readerUserId='" + readerUserId + '\'' +
				", readDate='" + readDate + '\'' +
				'}';
	}

}

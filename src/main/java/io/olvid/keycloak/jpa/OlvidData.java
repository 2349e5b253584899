package io.olvid.keycloak.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * A stored data item, such as a group photo. dataUid is the standard Base64 of the uid bytes, and
 * encodedDataKey is the key that goes into the group blob next to that uid.
 */
@NamedQueries({
        @NamedQuery(name = "OlvidData.getAll", query = "SELECT od FROM OlvidData od"),
        @NamedQuery(name = "OlvidData.getByUid", query = "SELECT od FROM OlvidData od WHERE od.realmId = :realmId AND od.dataUid = :dataUid"),
})
@Entity
@IdClass(OlvidData.OlvidDataId.class)
@Table(name = "OLVID_DATA")
public class OlvidData {

    @Id
    @Column(name = "REALM_ID")
    private String realmId;

    @Id
    @Column(name = "DATA_UID")
    private String dataUid;

    @Column(name = "ENCODED_DATA_KEY")
    private byte[] encodedDataKey;

    // The stored (encrypted) payload served by getData.
    @Column(name = "DATA")
    private byte[] data;

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public String getDataUid() {
        return dataUid;
    }

    public void setDataUid(String dataUid) {
        this.dataUid = dataUid;
    }

    public byte[] getEncodedDataKey() {
        return encodedDataKey;
    }

    public void setEncodedDataKey(byte[] encodedDataKey) {
        this.encodedDataKey = encodedDataKey;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    // Composite key class for @IdClass. Its field names and types must match the two @Id fields of
    // OlvidData.
    public static class OlvidDataId implements Serializable {
        private String realmId;
        private String dataUid;

        public OlvidDataId() {
        }

        public OlvidDataId(String realmId, String dataUid) {
            this.realmId = realmId;
            this.dataUid = dataUid;
        }

        public String getRealmId() {
            return realmId;
        }

        public String getDataUid() {
            return dataUid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            OlvidDataId that = (OlvidDataId) o;
            return Objects.equals(realmId, that.realmId) && Objects.equals(dataUid, that.dataUid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(realmId, dataUid);
        }
    }

    @Override
    public String toString() {
        return "OlvidData{" +
                "realmId='" + realmId + '\'' +
                ", dataUid='" + dataUid + '\'' +
                '}';
    }
}

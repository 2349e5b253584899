/*
 * Reads, scrubs and creates revocation records for a realm. The two read methods build the same
 * JPQL text, one paged with newest first and the other a count, and bind each non-blank filter as
 * a substring match. createRevocation signs a token before any transaction starts. Then, in one
 * transaction, it revokes the user's API key on the server, stores the record and changes or
 * removes the user, committing only when every step has finished. RevocationData is the JSON
 * payload that gets signed.
 */
package io.olvid.keycloak.jpa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.datatypes.OlvidUserDetailsSignatureSignerContext;
import io.olvid.keycloak.rest.OlvidServerApiHelper;
import io.olvid.keycloak.rest.Utils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.crypto.SignatureSignerContext;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserManager;
import org.keycloak.models.UserModel;

public class OlvidRevocationDao {
    public static final String REVOCATION_IDENTITY = "identity";
    public static final String REVOCATION_TIMESTAMP = "timestamp";
    public static final String REVOCATION_TYPE = "type";

    protected static final Logger logger = Logger.getLogger(OlvidRevocationDao.class);



    /*
    Simple Read
     */
    public static List<OlvidRevocation> getOlvidRevocations(EntityManager em, String realmId, List<String> filters, int limit, int offset) {
        try {
            StringBuilder sb = new StringBuilder(OlvidRevocation.SELECT_QUERY_GET_REVOCATIONS);
            int count = 0;
            // Null and blank filters are skipped without advancing count, so parameter names stay
            // contiguous: filters ["ali", "", "acme"] append two clauses named s0 and s1.
            for (String filter: filters) {
                if (filter != null && !filter.isBlank()) {
                    sb.append(OlvidRevocation.SELECT_QUERY_FILTER_AND.replace("?", "s" + count));
                    count += 1;
                }
            }
            // Newest revocations come first, so offset and limit page back from the most recent.
            sb.append(" order by olr.timestamp DESC");

            TypedQuery<OlvidRevocation> q = em.createQuery(sb.toString(), OlvidRevocation.class);
            q.setParameter("realmId", realmId);
            count = 0;
            // Must skip exactly the same filters as the loop above, so that s0 binds "%ali%" and
            // s1 binds "%acme%" in that example; otherwise a named parameter in the text would
            // have no binding.
            for (String filter: filters) {
                if (filter != null && !filter.isBlank()) {
                    q.setParameter("s" + count, "%" + filter + "%");
                    count += 1;
                }
            }

            // Skips offset rows, then returns at most limit rows.
            q.setFirstResult(offset);
            q.setMaxResults(limit);
            return q.getResultList();
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    public static long getOlvidCountRevocations(EntityManager em, String realmId, List<String> filters) {
        try {
            // Builds the clauses the same way as getOlvidRevocations but adds no ordering or
            // paging, since only the count is read.
            StringBuilder sb = new StringBuilder(OlvidRevocation.SELECT_QUERY_COUNT_GET_REVOCATIONS);
            int count = 0;
            for (String filter: filters) {
                if (filter != null && !filter.isBlank()) {
                    sb.append(OlvidRevocation.SELECT_QUERY_FILTER_AND.replace("?", "s" + count));
                    count += 1;
                }
            }

            TypedQuery<Long> q = em.createQuery(sb.toString(), Long.class);
            q.setParameter("realmId", realmId);
            count = 0;
            for (String filter: filters) {
                if (filter != null && !filter.isBlank()) {
                    q.setParameter("s" + count, "%" + filter + "%");
                    count += 1;
                }
            }

            // A COUNT query yields one row, which holds 0 when nothing matches.
            return q.getSingleResult();
        } catch (NoResultException e) {
            return 0L;
        }
    }


    /*
    User data removal
     */
    public static void clearOlvidRevocationUserData(EntityManager em, long revocationId, String realmId) {
        // Bulk update of at most the one row whose id and realm both match, so an id from another
        // realm changes nothing; under JPA, executeUpdate requires a transaction that the caller
        // has already started.
        try {
            em
                    .createNamedQuery("OlvidRevocation.deleteUserData")
                    .setParameter("realmId", realmId)
                    .setParameter("id", revocationId)
                    .executeUpdate()
            ;
        } catch (NoResultException e) {
            // nothing to do
        }
    }



    public static void createRevocation(EntityManager em, RealmModel realmModel, UserModel user, long timestamp, int revocationType, KeycloakSession session, ObjectMapper objectMapper) throws Exception {
        String signedRevocation = null;
        // Whether this attribute is present decides both whether a token is signed and whether a
        // record is stored at all.
        String olvidIdentityString = Utils.getUserAttribute(user, "olvid-identity");
        if (olvidIdentityString != null) {
            // only sign if the user is bound to an Olvid identity
            byte[] olvidIdentity = Base64.getDecoder().decode(olvidIdentityString);
            SignatureSignerContext signatureSignerContext = OlvidUserDetailsSignatureSignerContext.createForRealm(session, em, realmModel);
            // Failing here throws before the transaction, so the API key, the record and the user
            // are all left unchanged.
            if (signatureSignerContext == null) {
                logger.warn("Unable to get signature context when creating revocation");
                throw new Exception();
            }

            // a disabled user (type 2) is signed with type 1
            int userRevocationType;
            if (revocationType == Constants.REVOCATION_TYPE_DISABLE_USER) {
                userRevocationType = Constants.REVOCATION_TYPE_DELETE_USER;
            } else {
                userRevocationType = revocationType;
            }

            // The payload holds the decoded bytes, which Jackson writes back into the JSON as a
            // Base64 string.
            RevocationData revocationData = new RevocationData(olvidIdentity, timestamp, userRevocationType);
            signedRevocation = revocationData.getSignedRevocation(signatureSignerContext, objectMapper);
        }

        EntityTransaction tx = null;
        boolean isDone = false;
        try {
            tx = em.getTransaction();
            tx.begin();

            // revoke the API key on the corresponding server
            String apiKey = user.getFirstAttribute("olvid-api-key");
            if (apiKey != null) {
                // Runs first inside the transaction; if it throws, isDone stays false and the
                // transaction rolls back before any record is stored or the user is changed.
                OlvidServerApiHelper.revokeApiKey(session, em, realmModel.getId(), objectMapper, apiKey);
            }

            if (signedRevocation != null) {
                // only add a revocation if the user was indeed bound to Olvid!
                OlvidRevocation or = new OlvidRevocation();
                or.setRealmId(realmModel.getId());
                or.setOlvidId(olvidIdentityString);
                or.setTimestamp(timestamp);
                // Stores the requested type, which for a disable differs from the type inside the
                // signature.
                or.setRevocationType(revocationType);
                or.setKeycloakSignature(signedRevocation);
                or.setUsername(user.getUsername());
                or.setFirstname(user.getFirstName());
                or.setLastname(user.getLastName());
                or.setMail(user.getEmail());
                or.setPosition(user.getFirstAttribute("olvid-position"));
                or.setCompany(user.getFirstAttribute("olvid-company"));
                // Must come after all five optional setters, since it reads them.
                or.setFullSearchString();
                em.persist(or);
                // Flushing forces the insert now, so a database error is raised before the user is
                // changed or removed.
                em.flush();
            }

            // update the user depending on the revocation type
            if (revocationType == Constants.REVOCATION_TYPE_REVOKE_ID) {
                user.removeAttribute("olvid-api-key");
                user.removeAttribute("olvid-identity");
                user.removeAttribute("olvid-nonce");
            } else if (revocationType == Constants.REVOCATION_TYPE_DELETE_USER) {
                // remove the user!
                UserManager um = new UserManager(session);
                // Removes the Keycloak user entirely; the stored record keeps the copied name and
                // mail until clearOlvidRevocationUserData runs.
                um.removeUser(realmModel, user);
            } else if (revocationType == Constants.REVOCATION_TYPE_DISABLE_USER) {
                user.removeAttribute("olvid-api-key");
                user.removeAttribute("olvid-nonce");
                // A disabled user keeps olvid-identity. olvid-unbound records the current time in
                // milliseconds, not the revocation timestamp, and is set only for users who were
                // bound.
                if (olvidIdentityString != null) {
                    long currentTimestamp = System.currentTimeMillis();
                    Utils.setUserAttribute(user, "olvid-unbound", String.valueOf(currentTimestamp));
                }
                user.setEnabled(false);
            }
            // Set only once every step has run, so any exception above skips it; the finally block
            // then rolls back instead of committing, and the exception still reaches the caller.
            isDone = true;
        } finally {
            if (isDone) {
                tx.commit();
            } else if (tx != null && tx.isActive()){
                tx.rollback();
            }
        }
    }


    /**
     * Signed payload whose three properties are written under the keys identity, timestamp and
     * type; the annotated getters rename the public fields.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RevocationData {
        public byte[] identity;
        public long timestamp;
        public int revocationType;

        public RevocationData(byte[] identity, long timestamp, int revocationType) {
            this.identity = identity;
            this.timestamp = timestamp;
            this.revocationType = revocationType;
        }

        @JsonIgnore
        public String getSignedRevocation(SignatureSignerContext signatureSignerContext, ObjectMapper objectMapper) throws JsonProcessingException {
            // Logs which algorithm and key id sign the token.
            logger.info("Signing with " + signatureSignerContext.getAlgorithm() + " " + signatureSignerContext.getKid());
            JWSBuilder jwsBuilder =  new JWSBuilder();
            // Serializes this object to JSON bytes as the JWS payload and signs it, returning the
            // compact string that is stored as keycloakSignature.
            return jwsBuilder.content(objectMapper.writeValueAsBytes(this)).sign(signatureSignerContext);
        }

        // region Getters and Setters

        @JsonProperty(REVOCATION_IDENTITY)
        public byte[] getIdentity() {
            return identity;
        }

        @JsonProperty(REVOCATION_IDENTITY)
        public void setIdentity(byte[] identity) {
            this.identity = identity;
        }

        @JsonProperty(REVOCATION_TIMESTAMP)
        public long getTimestamp() {
            return timestamp;
        }

        @JsonProperty(REVOCATION_TIMESTAMP)
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        @JsonProperty(REVOCATION_TYPE)
        public int getRevocationType() {
            return revocationType;
        }

        @JsonProperty(REVOCATION_TYPE)
        public void setRevocationType(int revocationType) {
            this.revocationType = revocationType;
        }

        //endregion

    }
}

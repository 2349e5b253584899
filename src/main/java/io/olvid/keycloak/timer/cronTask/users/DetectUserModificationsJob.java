/*
 * Goes through every realm whose "olvid" configuration flag is set and brings each user's Olvid
 * data up to date: it revokes disabled bound users, re-signs outdated details, refreshes the
 * "olvid-search" attribute and requests push notifications. run collects those realm ids in a
 * read-only transaction. For each realm it then calls subProcess repeatedly, each call in its own
 * session and transaction, advancing an offset until a call visits no user, and passes the ids
 * gathered across batches to cleanUpOlvidUsers. Each method binds its session through
 * KeycloakSessionUtil and restores the previous binding afterwards.
 */
package io.olvid.keycloak.timer.cronTask.users;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.classes.constants.Constants;
import io.olvid.keycloak.classes.models.realms.CronJobModel;
import io.olvid.keycloak.datatypes.OlvidUserDetails;
import io.olvid.keycloak.datatypes.OlvidUserDetailsSignatureSignerContext;
import io.olvid.keycloak.datatypes.UserOrTopicToNotify;
import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.jpa.OlvidLogsBackend;
import io.olvid.keycloak.jpa.OlvidUser;
import io.olvid.keycloak.jpa.OlvidUserDevice;
import io.olvid.keycloak.rest.OlvidServerApiHelper;
import io.olvid.keycloak.rest.Utils;
import io.olvid.keycloak.rest.api.configuration.Configuration;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jboss.logging.Logger;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.crypto.SignatureSignerContext;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.KeycloakTransactionManager;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.utils.KeycloakSessionUtil;

public class DetectUserModificationsJob implements Runnable {
	private final KeycloakSessionFactory factory;
	private final Logger logger;
	/**
	 * Shared by all batches of a run; null fields are left out of any JSON it writes.
	 */
	private final ObjectMapper jsonObjectMapper;

	public DetectUserModificationsJob(KeycloakSessionFactory factory, Logger logger) {
		this.factory = factory;
		this.logger = logger;
		this.jsonObjectMapper = new ObjectMapper();
		jsonObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	/**
	 * Time budget in milliseconds (10 s) for one subProcess transaction; once exceeded, the batch
	 * ends before its 1000-user page is finished.
	 */
	public final static long MAX_TRANSACTION_DURATION = 10_000;

	@Override
	public void run() {
		logger.info("Starting User modification detection task");
		long currentTimestamp = System.currentTimeMillis();

		Set<String> olvidRealmIds = new HashSet<>();

		// Kept so each finally block below can put the thread's previous session binding back.
		KeycloakSession previousSession = KeycloakSessionUtil.getKeycloakSession();
		try (KeycloakSession session = factory.create()) {
			// Bound to the thread so code that reads KeycloakSessionUtil uses this session.
			KeycloakSessionUtil.setKeycloakSession(session);
			KeycloakTransactionManager transactionManager = session.getTransactionManager();
			EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();

			try {
				transactionManager.begin();
				session.realms().getRealmsStream().forEach(realmModel -> {
					session.getContext().setRealm(realmModel);
					if (OlvidConfigurationDao.getBooleanConfiguration(em, realmModel.getId(), "olvid", false)) {
						olvidRealmIds.add(realmModel.getId());
					}
				});
			} finally {
				// This part only reads, so the transaction is always rolled back.
				transactionManager.rollback();
			}
		} catch (Exception e) {
			logger.warn("Exception in User modification detection task (part 1)", e);
			// Returning here skips part 2 entirely, so no log entry is written for this run.
			return;
		} finally {
			// the pooled thread does not keep the closed session
			KeycloakSessionUtil.setKeycloakSession(previousSession);
		}

		boolean jobCompleted = false;

		try {
			for (String realmId: olvidRealmIds) {
				// Also the offset at which the next batch of this realm starts.
				int totalProcessedUsers = 0;
				// A new set per realm, filled by every batch and then read by the cleanup.
				HashSet<String> existingUserIds = new HashSet<>();
				while (true) {
					// An exception thrown by a batch ends the loop over all remaining realms and
					// marks the job failed.
					int processedUsers = subProcess(realmId, totalProcessedUsers, existingUserIds);
					// Zero means the offset is past the last user: a realm of 2500 users, with no
					// time cutoff, gives batches of 1000, 1000, 500 and then 0. An empty realm
					// goes straight to cleanup.
					if (processedUsers == 0) {
						cleanUpOlvidUsers(realmId, existingUserIds);
						break;
					}
					totalProcessedUsers += processedUsers;
					logger.info("    User modification for realm " + realmId + " progress: " + totalProcessedUsers);
				}
			}
			jobCompleted = true;
		} catch (Exception e) {
			logger.warn("Exception in User modification detection task (part 2)", e);
		} finally {
			logger.info("Ending User modification detection task: " + (jobCompleted ? "success" : "failed"));
			try (KeycloakSession session = factory.create()) {
				KeycloakSessionUtil.setKeycloakSession(session);
				KeycloakTransactionManager transactionManager = session.getTransactionManager();
				EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();
				try {
					transactionManager.begin();
					OlvidLogsBackend item = new OlvidLogsBackend();
					item.setLogType(new CronJobModel().detectUserModificationsJob);
					item.setTimestampStart(currentTimestamp);
					item.setTimestampEnd(System.currentTimeMillis());
					item.setMessage(jobCompleted ? "success" : "failed");
					em.persist(item);
				} catch (Exception e) {
					// do nothing
				} finally {
					// Commits even when building the entry threw, since that exception is
					// swallowed above.
					transactionManager.commit();
				}
			} finally {
				KeycloakSessionUtil.setKeycloakSession(previousSession);
			}
		}
	}


	/**
	 * Handles at most 1000 users from offset and returns how many it visited, which run adds to
	 * the offset. All work happens as side effects in the filter, and findFirst stops the stream
	 * at the first user for which the time budget has run out. Example: if the 400th user is
	 * reached after more than 10,000 ms, it returns 400 and the next call starts 400 users further
	 * on.
	 */
	private int subProcess(String realmId, int offset, HashSet<String> existingUserIds) {
		KeycloakSession previousSession = KeycloakSessionUtil.getKeycloakSession();
		try (KeycloakSession session = factory.create()) {
			KeycloakSessionUtil.setKeycloakSession(session);
			KeycloakTransactionManager transactionManager = session.getTransactionManager();
			EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();

			HashSet<UserOrTopicToNotify> usersAndTopicsToNotify = new HashSet<>();
			// One-element array so the lambda can fill it lazily; it is created on the first user
			// needing a new signature and reused for the rest of the batch.
			SignatureSignerContext[] signatureSignerContext = new SignatureSignerContext[]{null};

			boolean transactionCompletedSuccessfully = false;
			long startTime = System.currentTimeMillis();
			try {
				transactionManager.begin();
				RealmModel realmModel = session.realms().getRealm(realmId);
				session.getContext().setRealm(realmModel);

				// process a batch of users of the realm
				int[] processedUsers = new int[] { 0 };

				session.getContext().setRealm(realmModel); // make sure the realm is correctly set
				session.users()
						.searchForUserStream(realmModel, Collections.emptyMap(), offset, 1000)
						.filter(userModel -> {
							// Counted before any checks, so every visited user advances the
							// offset, including the one that ends the batch.
							processedUsers[0]++;
							OlvidUserDetails olvidUserDetails = new OlvidUserDetails(userModel);

							String identityToNotify = null;

							if (olvidUserDetails.getIdentity() != null) {
								// user is bound to Olvid --> checks its signed identity details are current
								if (!userModel.isEnabled()) {
									// automatically unbind a disabled user (unless the user was just unbound)
									if (!Utils.isUnboundUser(userModel)) {
										Configuration.subProcessRevokeUsers(em, session, "cron", realmModel.getName(), Collections.singletonList(userModel.getId()), Constants.REVOCATION_TYPE_DISABLE_USER, realmModel, jsonObjectMapper);
									}
									// clear the olvidUserDetails identity --> no notification will be requested for this user
									olvidUserDetails.setIdentity(null);
								} else {
									// Only enabled bound users and unbound users are recorded; a
									// disabled bound user is left out, so the cleanup may remove
									// its OlvidUser.
									existingUserIds.add(olvidUserDetails.getId());
									// user is enabled: check its signature to update it if necessary
									OlvidUserDetails signedUserDetails = null;
									try {
										String signedDetails = Utils.getSignedUserDetails(session, em, jsonObjectMapper, realmModel, userModel);
										if (signedDetails != null) {
											JWSInput jwsInput = new JWSInput(signedDetails);
											// Reads the payload of the stored JWS to compare it
											// with the current details; no signature check is made
											// here.
											signedUserDetails = jsonObjectMapper.readValue(jwsInput.readContentAsString(), OlvidUserDetails.class);

											if (Utils.nullOrTrim(signedUserDetails.getFirstname()) == null && Utils.nullOrTrim(signedUserDetails.getLastname()) == null) {
												// when the firstname and lastname are empty, remove the OlvidUser to make sure the signature will reflect this
												try {
													TypedQuery<OlvidUser> q = em.createNamedQuery("OlvidUser.getById", OlvidUser.class);
													q.setParameter("realmId", realmId);
													q.setParameter("userId", userModel.getId());
													OlvidUser olvidUser = q.getSingleResult();
													em.remove(olvidUser);
												} catch (NoResultException e) {
													// do nothing :-)
												}
											}
										}
									} catch (Exception ignored) { }

									// Re-signs when the stored details could not be read (any
									// failure above leaves them null), differ from the current
									// ones, or are older than
									// USER_SIGNED_DETAILS_REFRESH_INTERVAL.
									if (signedUserDetails == null || !signedUserDetails.areContentsTheSame(olvidUserDetails) || signedUserDetails.getTimestamp() < System.currentTimeMillis() - Constants.USER_SIGNED_DETAILS_REFRESH_INTERVAL) {
										logger.info("Outdated user signed details: updating them");
										try {
											// get the signature context if needed
											if (signatureSignerContext[0] == null) {
												signatureSignerContext[0] = OlvidUserDetailsSignatureSignerContext.createForRealm(session, em, realmModel);
											}

											if (signatureSignerContext[0] == null) {
												// error creating signature context...   --> sign later
												logger.warn("Unable to update signed user details: failed to get signature context");
											} else {
												// update the signature
												Utils.updateSignedUserDetails(em, realmModel, userModel, olvidUserDetails.getSignedDetails(signatureSignerContext[0], jsonObjectMapper), false);
												// Only a successful re-sign marks the user for a
												// notification.
												identityToNotify = olvidUserDetails.getIdentity();
											}
										} catch (Exception e) {
											logger.warn("Unable to check signature", e);
										}
									}
								}
							} else {
								existingUserIds.add(olvidUserDetails.getId());
							}

							// check if full search String is up to date
							String fullSearchString = olvidUserDetails.getFullSearchString();
							// Runs for every visited user. For a disabled bound user the identity
							// was cleared above, so a changed search string is saved but triggers
							// no notification.
							if (!Objects.equals(fullSearchString, Utils.getUserAttribute(userModel, "olvid-search"))) {
								logger.info("Full search string change detected for " + userModel.getId());
								Utils.setUserAttribute(userModel, "olvid-search", fullSearchString);
								identityToNotify = olvidUserDetails.getIdentity();
							}

							if (identityToNotify != null) {
								logger.info("-> Requesting targeted push notification");
								usersAndTopicsToNotify.add(new UserOrTopicToNotify(UserOrTopicToNotify.NotificationType.SINGLE_USER, realmId, olvidUserDetails.getIdentity()));
							}

							// True only once the budget is exceeded, which makes findFirst end the
							// batch at this user; otherwise the whole page is visited.
							return System.currentTimeMillis() > startTime + MAX_TRANSACTION_DURATION;
						}).findFirst();

				transactionCompletedSuccessfully = true;
				// The finally block still runs after this return and commits before the count
				// reaches run.
				return processedUsers[0];
			} finally {
				if (transactionCompletedSuccessfully) {
					transactionManager.commit();
					// Notifications for the whole batch go out only after a successful commit; a
					// failed batch is rolled back, sends nothing and passes its exception on to
					// run.
					OlvidServerApiHelper.sendNotifications(session, em, jsonObjectMapper, usersAndTopicsToNotify);
				} else {
					transactionManager.rollback();
				}
			}
		} finally {
			// the pooled thread does not keep the closed session
			KeycloakSessionUtil.setKeycloakSession(previousSession);
		}
	}

	/**
	 * In one transaction, deletes the realm's OlvidUser rows and their OlvidUserDevice rows for
	 * user ids missing from existingUserIds. Any exception rolls back all deletions and is only
	 * logged, so run goes on to the next realm.
	 */
	private void cleanUpOlvidUsers(String realmId, HashSet<String> existingUserIds) {
		KeycloakSession previousSession = KeycloakSessionUtil.getKeycloakSession();
		try (KeycloakSession session = factory.create()) {
			KeycloakSessionUtil.setKeycloakSession(session);
			KeycloakTransactionManager transactionManager = session.getTransactionManager();
			ObjectMapper jsonObjectMapper = new ObjectMapper();
			jsonObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();

			boolean transactionCompletedSuccessfully = false;
			try {
				transactionManager.begin();

				// remove all OlvidUser whose userId was not collected during the user scan
				RealmModel realmModel = session.realms().getRealm(realmId);
				session.getContext().setRealm(realmModel);
				TypedQuery<OlvidUser> q = em.createNamedQuery("OlvidUser.getAllByRealmId", OlvidUser.class);
				q.setParameter("realmId", realmId);
				List<OlvidUser> olvidUserList = q.getResultList();
				for (OlvidUser olvidUser: olvidUserList) {
					// Any user id not collected during the scan loses its OlvidUser and its
					// OlvidUserDevice rows, unless the user is one the scan would have collected:
					// the offset paging skips a user when one before it is deleted between two
					// batches.
					if (!existingUserIds.contains(olvidUser.getUserId())) {
						UserModel userModel = session.users().getUserById(realmModel, olvidUser.getUserId());
						// A row is removed only when its Keycloak user no longer exists, or still
						// exists disabled while holding an Olvid identity.
						if (userModel != null && (userModel.isEnabled() || new OlvidUserDetails(userModel).getIdentity() == null)) {
							continue;
						}
						logger.info("Removing unnecessary OlvidUser for keycloakUserId " + olvidUser.getUserId());
						em.remove(olvidUser);
						// also check if an OlvidUserDevice exists --> delete it
						TypedQuery<OlvidUserDevice> qd = em.createNamedQuery("OlvidUserDevice.getById", OlvidUserDevice.class);
						qd.setParameter("realmId", realmId);
						qd.setParameter("userId", olvidUser.getUserId());
						try {
							// When the user has no device rows the list is empty and nothing is
							// removed.
							qd.getResultList().forEach(em::remove);
						} catch (NoResultException e) {
							// nothing to do
						}
					}
				}

				transactionCompletedSuccessfully = true;
			} catch (Exception e) {
				logger.warn("Exception during cleanup --> ignoring it", e);
			} finally {
				if (transactionCompletedSuccessfully) {
					transactionManager.commit();
				} else {
					transactionManager.rollback();
				}
			}
		} finally {
			// the pooled thread does not keep the closed session
			KeycloakSessionUtil.setKeycloakSession(previousSession);
		}
	}
}

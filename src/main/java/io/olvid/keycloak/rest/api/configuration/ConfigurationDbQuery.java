/*
 * Holds JPQL strings over Keycloak's JPA user entities and the device, circle-visibility and
 * configuration entities beside them. Every full query except the dashboard one binds a :realmId
 * parameter. The user-list queries mostly return (userEntity, olvidCircleVisibility) pairs, and
 * many have a COUNT twin over the same joins. The short AND/OR fragments hold no SELECT and only
 * make sense appended after a WHERE clause that declares the aliases they name. Several constants
 * embed other constants or repeat a subquery's text, so the copies must change together.
 */
package io.olvid.keycloak.rest.api.configuration;

public class ConfigurationDbQuery {
	/**
	 * Starts with OR, so appending it widens a query's WHERE instead of narrowing it. It names the
	 * aliases attr and u, so it only resolves in queries that declare both.
	 */
	public static final String SELECT_QUERY_FILTER_OR =" OR (( attr.name = 'olvid-position' AND attr.value LIKE :?) " +
			"OR ( attr.name = 'olvid-company' AND attr.value LIKE :?) " +
			"OR u.firstName LIKE :? OR u.lastName LIKE :? OR u.username LIKE :? ) ";

	/**
	 * Each row pairs a user with one of its circles, and ocv is null when the user has no
	 * membership row. DISTINCT removes the copies made by the attribute join but not those made by
	 * circles. For example, a user with 4 attributes in 2 circles makes 8 join rows, which
	 * collapse to 2 distinct rows.
	 */
	public static final String SELECT_QUERY_ALL = "SELECT distinct u as userEntity, ocv as olvidCircleVisibility FROM UserEntity u " +
			" left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" LEFT JOIN u.attributes attr " +
			" WHERE u.realmId = :realmId";

	/**
	 * Device list queries return one Object pair (device, owner) per device. The inner join drops
	 * devices whose userId matches no user, and so any device outside the realm.
	 */
	public static final String SELECT_QUERY_ALL_DEVICES = " SELECT oud, u FROM OlvidUserDevice oud " +
			" INNER JOIN UserEntity u ON u.id = oud.userId WHERE u.realmId = :realmId ";

	/**
	 * Keeps only users whose LDAP_ENTRY_DN attribute value appears in the :filters collection. The
	 * WHERE test on attr.name makes the left join act as an inner join.
	 */
	public static final String SELECT_QUERY_ALL_USER_FROM_ATTRIBUTE = " SELECT DISTINCT u FROM UserEntity u " +
			" LEFT JOIN u.attributes attr " +
			" WHERE u.realmId = :realmId AND (attr.name = 'LDAP_ENTRY_DN' AND (attr.value IN :filters))";

	public static final String SELECT_QUERY_ALL_USER_DEVICES = " SELECT oud, u FROM OlvidUserDevice oud " +
			" INNER JOIN UserEntity u ON u.id = oud.userId WHERE u.realmId = :realmId AND oud.userId = :userId";

	public static final String SELECT_QUERY_GROUP_ALL = " SELECT DISTINCT u FROM UserEntity u " +
			" LEFT JOIN u.attributes attr " +
			" WHERE u.realmId = :realmId ";

	/**
	 * Binds a :usersList collection of usernames. The row shape matches the other list queries,
	 * with the user in the first slot.
	 */
	public static final String SELECT_QUERY_USERS_BY_USERNAME = " SELECT DISTINCT u, ocv as olvidCircleVisibility FROM UserEntity u " +
			" left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" LEFT JOIN u.attributes attr " +
			" WHERE u.realmId = :realmId and u.username in :usersList";

	public static final String SELECT_QUERY_USERS_BY_IDS = " SELECT DISTINCT u, ocv as olvidCircleVisibility FROM UserEntity u " +
			" left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" LEFT JOIN u.attributes attr " +
			" WHERE u.realmId = :realmId and u.id in :list";

	/**
	 * COUNT(DISTINCT u) counts each user once however many attribute or circle rows the joins
	 * produce. For example, a user in 2 circles with 3 attributes gives 6 rows but adds 1 to the
	 * count.
	 */
	public static final String SELECT_QUERY_COUNT = "SELECT COUNT(DISTINCT u) FROM UserEntity u "
			+ " left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id "
			+ " LEFT JOIN u.attributes attr " +
			" WHERE u.realmId = :realmId";
	/**
	 * There is exactly one owner row per device here, so a plain COUNT(oud) already counts each
	 * matching device once.
	 */
	public static final String SELECT_QUERY_COUNT_DEVICES = " SELECT COUNT(oud) FROM OlvidUserDevice oud " +
			" INNER JOIN UserEntity u ON u.id = oud.userId WHERE u.realmId = :realmId ";

	public static final String SELECT_QUERY_COUNT_USER_DEVICES = " SELECT COUNT(oud) FROM OlvidUserDevice oud " +
			" INNER JOIN UserEntity u ON u.id = oud.userId WHERE u.realmId = :realmId AND oud.userId = :userId";

	public static final String SELECT_QUERY_COUNT_DEVICES_UNKNOWN = " SELECT COUNT(oud) FROM OlvidUserDevice oud " +
			" INNER JOIN UserEntity u ON u.id = oud.userId WHERE u.realmId = :realmId AND oud.isKnown = false";

	/**
	 * A device counts here only when it is known and its lastSync is earlier than the
	 * :oldDeviceTimeLimit parameter.
	 */
	public static final String SELECT_QUERY_COUNT_OLD_DEVICES = " SELECT COUNT(oud) FROM OlvidUserDevice oud " +
			" INNER JOIN UserEntity u ON u.id = oud.userId" +
			" LEFT JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" WHERE u.realmId = :realmId AND oud.lastSync < :oldDeviceTimeLimit AND oud.isKnown = true";

	/**
	 * Counts distinct usernames rather than devices. A user with 3 stale devices therefore adds 1,
	 * and the inner join leaves out users with no device.
	 */
	public static final String SELECT_QUERY_COUNT_USER_OLD_DEVICES = "SELECT count(distinct u.username) FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr "
			+ " INNER JOIN OlvidUserDevice oud ON u.id = oud.userId"
			+ " LEFT JOIN u.credentials cred on (cred.type = 'password' or cred.type = 'olvid-magic-token')"
			+ " left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" WHERE u.realmId = :realmId AND oud.lastSync < :oldDeviceTimeLimit";

	/**
	 * The join matches on both userId and realmId, so an OlvidUser row belonging to another realm
	 * never pairs with the user.
	 */
	public static final String SELECT_QUERY_COUNT_OLD_USERs = "SELECT  count(distinct u.username)  FROM UserEntity u " +
			" INNER JOIN OlvidUser ou ON u.id = ou.userId AND u.realmId = ou.realmId " +
			" WHERE u.realmId = :realmId AND ou.lastSync < :oldDeviceTimeLimit";

	/**
	 * Because the credential join keeps only the password and olvid-magic-token types, cred.id is
	 * null exactly for users holding neither type.
	 */
	public static final String SELECT_QUERY_COUNT_WITHOUT_CREDENTIAL = " SELECT COUNT(DISTINCT u) FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr "
			+ " left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id "
			+ " LEFT JOIN u.credentials cred on (cred.type = 'password' or cred.type = 'olvid-magic-token') "
			+ "WHERE u.realmId = :realmId AND (cred.id is null)";

	/**
	 * The attr and ocv joins play no part in this count's own filter. They declare the aliases
	 * that SELECT_QUERY_FILTER_AND names, so that fragment can be appended here.
	 */
	public static final String SELECT_QUERY_COUNT_WITH_CREDENTIAL_PASSWORD = " SELECT COUNT(DISTINCT u) FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr "
			+ " left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id "
			+ " LEFT JOIN u.credentials cred on cred.type = 'password' "
			+ "WHERE u.realmId = :realmId AND (cred.id is not null)";

	public static final String SELECT_QUERY_COUNT_WITH_CREDENTIAL_MAGIC_LINK = " SELECT COUNT(DISTINCT u) FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr "
			+ " left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id "
			+ " LEFT JOIN u.credentials cred on cred.type = 'olvid-magic-token' "
			+ "WHERE u.realmId = :realmId AND (cred.id is not null)";

	/**
	 * Moving the name test into the join and repeating it in WHERE keeps only users that have an
	 * olvid-identity attribute. Whether an olvid-unbound attribute exists is not checked.
	 */
	public static final String SELECT_QUERY_COUNT_OLVID_IDENTITY_USERS = " SELECT COUNT(DISTINCT u) FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr_identity on attr_identity.name = 'olvid-identity' "
			+ " LEFT JOIN u.attributes attr "
			+ " LEFT JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" WHERE attr_identity.name = 'olvid-identity' "
			+ " AND u.realmId = :realmId ";

	/**
	 * Same pattern as the identity count: the left join on 'olvid-is-bot' becomes a presence test
	 * once WHERE requires attr_bot.name.
	 */
	public static final String SELECT_QUERY_COUNT_BOT = "SELECT COUNT(DISTINCT u) FROM UserEntity u "
			+ " left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id "
			+ " LEFT JOIN u.attributes attr_bot on attr_bot.name = 'olvid-is-bot' "
			+ " LEFT JOIN u.attributes attr "
			+ " WHERE u.realmId = :realmId AND (attr_bot.name = 'olvid-is-bot')";

	/**
	 * Counts users, not devices. A user with 2 unknown devices adds 1 because of DISTINCT.
	 */
	public static final String SELECT_QUERY_COUNT_USER_DEVICES_UNKNOWN = "SELECT COUNT(DISTINCT(u)) FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr "
			+ " LEFT JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id "
			+ " INNER JOIN OlvidUserDevice oud ON u.id = oud.userId"
			+ " WHERE u.realmId = :realmId AND oud.isKnown = false";

	public static final String SELECT_QUERY_COUNT_USERS_BY_USERNAME = " SELECT COUNT(DISTINCT u) FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr "
			+ " LEFT JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id "
			+ " WHERE u.realmId = :realmId and u.username in :usersList";

	/**
	 * Despite the name, this selects the users who do have an LDAP_ID or KERBEROS_PRINCIPAL
	 * attribute. The three credential filters below embed it inside NOT IN to exclude those users.
	 */
	public static final String SELECT_QUERY_WITHOUT_USERS_FEDERATION = "SELECT DISTINCT u FROM UserEntity u " +
			" LEFT JOIN u.attributes attr WHERE u.realmId = :realmId AND attr.name in ('LDAP_ID', 'KERBEROS_PRINCIPAL')";

	/**
	 * size(u.federatedIdentities) > 0 selects users linked to at least one identity provider. Like
	 * the query above, it is embedded as a NOT IN exclusion.
	 */
	public static final String SELECT_QUERY_WITHOUT_USERS_ID_PROVIDER = "SELECT DISTINCT u FROM UserEntity u " +
			" LEFT JOIN u.attributes attr WHERE u.realmId = :realmId AND size(u.federatedIdentities)>0";


	/**
	 * Lists users holding neither a password nor an olvid-magic-token credential, minus users
	 * matched by either embedded exclusion subquery. The subqueries are concatenated as text when
	 * the class initialises, so an edit to them changes all three filters.
	 */
	public static final String SELECT_QUERY_FILTER_CREDENTIAL = " SELECT distinct u as userEntity, ocv as olvidCircleVisibility FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr "
			+ " LEFT JOIN u.credentials cred on (cred.type = 'password' or cred.type = 'olvid-magic-token')" +
			" left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" WHERE u.realmId = :realmId AND ((cred.id is null) AND u not in (" +SELECT_QUERY_WITHOUT_USERS_FEDERATION +")) AND ((cred.id is null) AND u not in (" +SELECT_QUERY_WITHOUT_USERS_ID_PROVIDER +"))";

	/**
	 * Restricting the join to type 'password' makes cred.id non-null only for users who hold a
	 * password. The same two exclusions apply.
	 */
	public static final String SELECT_QUERY_FILTER_CREDENTIAL_PASSWORD = " SELECT distinct u as userEntity, ocv as olvidCircleVisibility FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr "
			+ " LEFT JOIN u.credentials cred on cred.type = 'password' left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId " +
			"LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" WHERE u.realmId = :realmId AND ((cred.id is not null) AND u not in ("+SELECT_QUERY_WITHOUT_USERS_FEDERATION+")) AND ((cred.id is not null) AND u not in (" +SELECT_QUERY_WITHOUT_USERS_ID_PROVIDER +"))";


	/**
	 * Works the same way as the password filter but joins only the 'olvid-magic-token' credential
	 * type.
	 */
	public static final String SELECT_QUERY_FILTER_CREDENTIAL_MAGIC_LINK = " SELECT distinct u as userEntity, ocv as olvidCircleVisibility FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr "
			+ " LEFT JOIN u.credentials cred on cred.type = 'olvid-magic-token' left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId" +
			" LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" WHERE u.realmId = :realmId AND ((cred.id is not null) AND u not in (" +SELECT_QUERY_WITHOUT_USERS_FEDERATION +")) AND ((cred.id is not null) AND u not in (" +SELECT_QUERY_WITHOUT_USERS_ID_PROVIDER +"))";

	/**
	 * A user passes only if it has an olvid-identity attribute and no joined olvid-unbound value.
	 * The name filters sit in the ON clauses, so each alias sees only its own attribute.
	 */
	public static final String SELECT_QUERY_FILTER_ACTIVATED = "SELECT distinct u as userEntity, ocv as olvidCircleVisibility FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' "
			+ " LEFT JOIN u.attributes attr_identity on attr_identity.name = 'olvid-identity' "
			+ " left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id "
			+ " LEFT JOIN u.attributes attr "
			+ " LEFT JOIN u.credentials cred on (cred.type = 'password' or cred.type = 'olvid-magic-token')"
			+ " WHERE u.realmId = :realmId "
			+ " AND (attr_identity.name = 'olvid-identity') AND attr_unbound.value is null ";


	public static final String SELECT_QUERY_FILTER_ENABLED = " SELECT distinct u as userEntity, ocv as olvidCircleVisibility FROM UserEntity u " +
			" left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" LEFT JOIN u.attributes attr  WHERE u.realmId = :realmId " +
			" AND u.enabled = true";

	/**
	 * Uses the same joins and condition as SELECT_QUERY_FILTER_ENABLED, so a list and its count
	 * stay in step when the same fragment is appended to both.
	 */
	public static final String SELECT_QUERY_COUNT_FILTER_ENABLED = " SELECT  count(distinct u)  FROM UserEntity u " +
			" left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" LEFT JOIN u.attributes attr  WHERE u.realmId = :realmId " +
			" AND u.enabled = true";

	public static final String SELECT_QUERY_FILTER_DISABLED = " SELECT distinct u as userEntity, ocv as olvidCircleVisibility FROM UserEntity u " +
			" left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" LEFT JOIN u.attributes attr  WHERE u.realmId = :realmId " +
			" AND u.enabled is false";

	public static final String SELECT_QUERY_COUNT_FILTER_DISABLED = " SELECT  count(distinct u)  FROM UserEntity u " +
			" left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" LEFT JOIN u.attributes attr  WHERE u.realmId = :realmId " +
			" AND u.enabled is false";

	/**
	 * Returns bare ids with no DISTINCT, so a user can appear once per matching row. That does not
	 * matter when the result is only used for IN or NOT IN membership.
	 */
	public static final String SELECT_ID_QUERY_FILTER_ACTIVATED = " SELECT u.id FROM UserEntity u " +
			" LEFT JOIN u.attributes attr " +
			" LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
			" AND u.enabled = true " +
			" WHERE u.realmId = :realmId " +
			" AND attr_unbound.value is null " +
			" AND (attr.name = 'olvid-identity')";

	/**
	 * The inner query repeats the text of SELECT_ID_QUERY_FILTER_ACTIVATED. The result is
	 * therefore the realm's users that that query would not return, and both copies must be edited
	 * together. The single :realmId value is bound for both the outer and the inner query.
	 */
	public static final String SELECT_QUERY_FILTER_NOT_ACTIVATED = " SELECT distinct u as userEntity, ocv as olvidCircleVisibility FROM UserEntity u " +
			" LEFT JOIN u.attributes attr " +
			" LEFT JOIN u.credentials cred on (cred.type = 'password' or cred.type = 'olvid-magic-token')" +
			" left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" WHERE u.realmId = :realmId" +
			" AND u.id not in (" +
			" SELECT u.id FROM UserEntity u " +
			" LEFT JOIN u.attributes attr " +
			" LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' " +
			" AND u.enabled = true " +
			" WHERE u.realmId = :realmId " +
			" AND attr_unbound.value is null " +
			" AND (attr.name = 'olvid-identity')" +
			")";

	/**
	 * List twin of SELECT_QUERY_COUNT_BOT, with the same presence test on the 'olvid-is-bot'
	 * attribute.
	 */
	public static final String SELECT_QUERY_FILTER_BOT = "SELECT distinct u as userEntity, ocv as olvidCircleVisibility FROM UserEntity u "
			+ " left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id "
			+ " LEFT JOIN u.attributes attr_bot on attr_bot.name = 'olvid-is-bot' "
			+ " LEFT JOIN u.attributes attr "
			+ " WHERE u.realmId = :realmId AND (attr_bot.name = 'olvid-is-bot')";

	/**
	 * The inner device join keeps only users with at least one unknown device. DISTINCT collapses
	 * users who have several such devices.
	 */
	public static final String SELECT_QUERY_FILTER_USER_DEVICES_UNKNOWN = "SELECT distinct u as userEntity, ocv as olvidCircleVisibility FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr "
			+ " INNER JOIN OlvidUserDevice oud ON u.id = oud.userId"
			+ " LEFT JOIN u.credentials cred on (cred.type = 'password' or cred.type = 'olvid-magic-token')" +
			" left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" WHERE u.realmId = :realmId AND oud.isKnown = false";

	/**
	 * Matches users owning at least one known device whose lastSync is before :oldDeviceTimeLimit.
	 */
	public static final String SELECT_QUERY_FILTER_USER_OLD_DEVICES = "SELECT distinct u as userEntity, ocv as olvidCircleVisibility FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr "
			+ " INNER JOIN OlvidUserDevice oud ON u.id = oud.userId"
			+ " LEFT JOIN u.credentials cred on (cred.type = 'password' or cred.type = 'olvid-magic-token')" +
			" left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id " +
			" WHERE u.realmId = :realmId AND oud.lastSync < :oldDeviceTimeLimit AND oud.isKnown = true";

	public static final String SELECT_QUERY_FILTER_DEVICES_UNKNOWN = " SELECT oud, u FROM OlvidUserDevice oud " +
			" INNER JOIN UserEntity u ON u.id = oud.userId WHERE u.realmId = :realmId AND oud.isKnown = false";

	public static final String SELECT_QUERY_FILTER_OLD_DEVICES = "SELECT oud, u FROM OlvidUserDevice oud " +
			" INNER JOIN UserEntity u ON u.id = oud.userId WHERE u.realmId = :realmId AND oud.lastSync < :oldDeviceTimeLimit AND oud.isKnown = true";

	/**
	 * Counts the complement of the activated set using the same inlined subquery as
	 * SELECT_QUERY_FILTER_NOT_ACTIVATED.
	 */
	public static final String SELECT_QUERY_COUNT_WITHOUT_OLVID_IDENTITY_USERS = " SELECT COUNT(DISTINCT u) FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr "
			+ " LEFT JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id "
			+ " WHERE u.realmId = :realmId AND u.id not in ("
			+ " SELECT u.id FROM UserEntity u "
			+ " LEFT JOIN u.attributes attr "
			+ " LEFT JOIN u.attributes attr_unbound on attr_unbound.name = 'olvid-unbound' "
			+ " AND u.enabled = true "
			+ " WHERE u.realmId = :realmId "
			+ " AND attr_unbound.value is null "
			+ " AND (attr.name = 'olvid-identity')"
			+ ")";

	/**
	 * Each of the seven :? slots is compared to a lower-cased column, so a lower-cased pattern
	 * gives a case-insensitive match. It names attr, u and ocv, so every query it is appended to
	 * must declare all three.
	 */
	public static final String SELECT_QUERY_FILTER_AND = " AND (( attr.name = 'olvid-position' AND LOWER(attr.value) LIKE :?) " +
			"OR ( attr.name = 'olvid-company' AND LOWER(attr.value) LIKE :?) " +
			"OR LOWER(u.firstName) LIKE :? OR LOWER(u.lastName) LIKE :? OR LOWER(u.username) LIKE :? OR LOWER(u.email) LIKE :? OR LOWER(ocv.name) LIKE :?) ";

	/**
	 * Adds a :usernameList parameter, distinct from the :usersList that the by-username queries
	 * use.
	 */
	public static final String SELECT_QUERY_FILTER_USERNAME_IN_LIST = " AND (u.username IN :usernameList)";

	public static final String SELECT_QUERY_FILTER_ID_IN_LIST = " AND (u.id IN :list)";

	/**
	 * Its aliases oud and u match the device queries, and it cannot be used with queries that lack
	 * a device alias.
	 */
	public static final String SELECT_DEVICES_QUERY_FILTER_AND = " AND (LOWER(oud.displayName) LIKE :? OR LOWER(u.firstName) LIKE :? OR LOWER(u.lastName) LIKE :? OR LOWER(u.username) LIKE :?) ";

	public static final String SELECT_QUERY_CIRCLE_VISIBILITY = " SELECT olgv FROM OlvidCircleVisibility olgv " +
			" WHERE olgv.realmId = :realmId";

	public static final String SELECT_QUERY_COUNT_CIRCLE_VISIBILITY = " SELECT COUNT(olgv) FROM OlvidCircleVisibility olgv " +
			" WHERE olgv.realmId = :realmId ";

	/**
	 * Counts membership rows, not users, so a user who belongs to 2 circles adds 2.
	 */
	public static final String SELECT_QUERY_COUNT_CIRCLE_VISIBILITY_MEMBERS = " SELECT COUNT(olgvu) FROM OlvidCircleVisibilityUser olgvu " +
			" WHERE olgvu.realmId = :realmId AND olgvu.userId in :usersList ";

	/**
	 * Declares attr and ocv so the search fragment can be appended while the count stays one per
	 * user in :list.
	 */
	public static final String SELECT_QUERY_COUNT_CIRCLE_VISIBILITY_MEMBERS_FILTERED = " SELECT count(DISTINCT u)" +
			"FROM UserEntity u " +
			" left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id "
			+ " LEFT JOIN u.attributes attr "
			+ " WHERE u.realmId = :realmId and u.id in :list";

	/**
	 * :id is compared with IN, so it takes a collection of circle ids. The result is the total
	 * number of memberships across those circles.
	 */
	public static final String SELECT_QUERY_COUNT_CIRCLE_VISIBILITY_MEMBERS_BY_CIRCLE_ID = " SELECT COUNT(olgvu) FROM OlvidCircleVisibilityUser olgvu " +
			" WHERE olgvu.realmId = :realmId AND olgvu.circleVisibilityId in :id ";

	/**
	 * The left join plus the null test is an anti-join: only users with no membership row remain.
	 */
	public static final String SELECT_QUERY_COUNT_MEMBERS_WITHOUT_CIRCLE_VISIBILITY = " SELECT count(DISTINCT u)" +
			" FROM UserEntity u " +
			" LEFT JOIN OlvidCircleVisibilityUser olgvu on olgvu.userId = u.id " +
			" WHERE u.realmId = :realmId and olgvu.userId is null";

	/**
	 * With no membership row, ocvu is null and the ocv join cannot match, so the second slot is
	 * null in every row. It is kept only to match the shape of the other list queries.
	 */
	public static final String SELECT_QUERY_USERS_WITHOUT_CIRCLE_VISIBILITY = " SELECT distinct u as userEntity, ocv as olvidCircleVisibility" +
			" FROM UserEntity u " +
			" LEFT JOIN u.attributes attr "
			+ " left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id "
			+ " WHERE u.realmId = :realmId and ocvu.userId is null";

	/**
	 * Has no attr alias, so SELECT_QUERY_FILTER_AND cannot be appended to this query.
	 */
	public static final String SELECT_QUERY_USERS_IDS_WITHOUT_CIRCLE_VISIBILITY_RESTRICTED = " SELECT distinct u.id" +
			" FROM UserEntity u "
			+ " left JOIN OlvidCircleVisibilityUser ocvu on u.id = ocvu.userId LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id "
			+ " WHERE u.realmId = :realmId and ocvu.userId is null";

	public static final String SELECT_QUERY_COUNT_USERS_WITHOUT_CIRCLE_VISIBILITY = " SELECT count(DISTINCT u)" +
			" FROM UserEntity u " +
			" LEFT JOIN u.attributes attr "
			+ " LEFT JOIN OlvidCircleVisibilityUser ocvu on ocvu.userId = u.id "
			+ " LEFT JOIN OlvidCircleVisibility ocv on ocvu.circleVisibilityId = ocv.id "
			+ " WHERE u.realmId = :realmId and ocvu.userId is null";

	/**
	 * The RIGHT JOIN keeps every membership row, and the realm test in WHERE then drops any row
	 * whose user is missing. Rules match when the circle appears on either side, so a circle with
	 * 3 rules yields 3 rows per member. There is no DISTINCT.
	 */
	public static final String SELECT_CIRCLE_MEMBERS_WITH_INFORMATIONS =
			" SELECT u as userEntity, ocvu as olvidCircleVisibilityUser, ocv as olvidCircleVisibility, ocvr as olvidCircleVisibilityRules FROM UserEntity u "
					+ " LEFT JOIN u.attributes attr "
					+ " RIGHT JOIN OlvidCircleVisibilityUser ocvu on ocvu.userId = u.id "
					+ " LEFT JOIN OlvidCircleVisibility ocv on ocv.id = ocvu.circleVisibilityId "
					+ " LEFT JOIN OlvidCircleVisibilityRules ocvr on (ocvr.circleVisibilityId1From = ocv.id or ocvr.circleVisibilityId2To = ocv.id)"
					+ " WHERE u.realmId = :realmId";

	/**
	 * Covers only realms with an OlvidConfiguration 'olvid' entry set to 'true', returning one row
	 * per user with that realm's serverKeycloakApiKey value and the user's olvid-identity value as
	 * activated. A realm with no users still yields a single row whose username is null.
	 */
	public static final String SELECT_QUERY_GET_DASHBOARD = " SELECT  r.id as realmId, u.username, oc.value, a.value as activated  FROM RealmEntity r" +
			" LEFT JOIN OlvidConfiguration oc ON oc.realmId = r.id AND oc.name = 'serverKeycloakApiKey' " +
			" LEFT JOIN UserEntity u ON u.realmId = r.id" +
			" LEFT JOIN u.attributes AS a ON a.name = 'olvid-identity' " +
			" WHERE r.id in ( SELECT oc2.realmId FROM OlvidConfiguration oc2 WHERE oc2.name = 'olvid' and oc2.value = 'true')";
}

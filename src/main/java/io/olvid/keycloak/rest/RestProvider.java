/*
 * Exposes this provider's realm-scoped REST endpoints. Each JAX-RS method builds a fresh handler
 * from the Keycloak session, the entity manager and one shared ObjectMapper, then returns whatever
 * that handler's entryPoint produces for the raw request body. The provider is its own resource,
 * so Keycloak dispatches requests straight to these methods. GET endpoints that take a realm name
 * turn the query parameter into the JSON body a POST would carry, so their handlers still read
 * only bytes. Every endpoint method runs inside a transaction.
 */
package io.olvid.keycloak.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.rest.api.apiModels.realms.GetRealmSettingsRequestModel;
import io.olvid.keycloak.rest.api.apiModels.users.GetUsersImportConfigRequestModel;
import io.olvid.keycloak.rest.api.apiModelsDevices.getKey.GetKey;
import io.olvid.keycloak.rest.api.apiModelsDevices.groups.Groups;
import io.olvid.keycloak.rest.api.apiModelsDevices.listUsers.ListUsers;
import io.olvid.keycloak.rest.api.apiModelsDevices.me.Me;
import io.olvid.keycloak.rest.api.apiModelsDevices.myDevices.MyDevices;
import io.olvid.keycloak.rest.api.apiModelsDevices.putKey.PutKey;
import io.olvid.keycloak.rest.api.apiModelsDevices.revocationTest.RevocationTest;
import io.olvid.keycloak.rest.api.apiModelsDevices.search.Search;
import io.olvid.keycloak.rest.api.apiModelsDevices.transferProof.TransferProof;
import io.olvid.keycloak.rest.api.authenticationDiscovery.AuthenticationDiscovery;
import io.olvid.keycloak.rest.api.configuration.Configuration;
import io.olvid.keycloak.rest.api.getData.GetData;
import io.olvid.keycloak.rest.api.getMagicSession.GetMagicSession;
import io.olvid.keycloak.rest.api.realms.GetRealmSettings;
import io.olvid.keycloak.rest.api.realms.SetRealmSettings;
import io.olvid.keycloak.rest.api.users.CreateUsers;
import io.olvid.keycloak.rest.api.users.DeleteUsers;
import io.olvid.keycloak.rest.api.users.GetUsersDiff;
import io.olvid.keycloak.rest.api.users.GetUsersImportConfig;
import io.olvid.keycloak.rest.api.users.SaveUsersImportConfig;
import io.olvid.keycloak.rest.api.users.UpdateUsers;
import io.olvid.keycloak.rest.api.verify.Verify;
import io.olvid.keycloak.rest.engine.getSession.GetSession;
import io.olvid.keycloak.rest.engine.requestChallenge.RequestChallenge;

import jakarta.persistence.EntityManager;
import jakarta.transaction.Transactional;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

/**
 * Handlers are created anew for each call and get only the session, the entity manager and the
 * mapper held here.
 */
public class RestProvider implements RealmResourceProvider {

    protected static final Logger logger = Logger.getLogger(RestProvider.class);

    private final KeycloakSession session;
    private final EntityManager em;
    /**
     * One mapper per provider instance is passed to every handler, so all of them serialize with
     * the same settings.
     */
    private final ObjectMapper objectMapper;

    public RestProvider(KeycloakSession session, EntityManager entityManager) {
        this.session = session;
        this.em = entityManager;
        objectMapper = new ObjectMapper();
        // Null fields are omitted from every JSON document this mapper writes instead of being
        // written as null.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public Object getResource() {
        // Returning this makes the annotated methods below the resource Keycloak serves under this
        // provider's realm path.
        return this;
    }

    /**
     * The provider opens nothing of its own, so there is nothing to release here.
     */
    @Override
    public void close() {
    }

    // place-holder
    @GET
    @Path("ping")
    @Produces(MediaType.TEXT_PLAIN)
    @Transactional
    public Response ping() {
        logger.info("PING");
        // Answers with a constant text body and calls no handler, so it only shows that the
        // provider is reachable.
        return Response.ok("pong", MediaType.TEXT_PLAIN).build();
    }

    // engine endpoints
    @GET
    @Path("me")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response meGet() {
        logger.info("Called \"me\" (GET)");
        // The GET form hands Me.entryPoint null instead of request bytes, while the POST variant
        // below forwards the body.
        return new Me(session, em, objectMapper).entryPoint(null);
    }

    @POST
    @Path("me")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response me(byte[] postData) {
        logger.info("Called \"me\"");
        return new Me(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("myDevices")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response myDevices(byte[] postData) {
        logger.info("Called \"MyDevices\"");
        return new MyDevices(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("putKey")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response putKey(byte[] postData) {
        logger.info("Called \"putKey\"");
        return new PutKey(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("getKey")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response getKey(byte[] postData) {
        logger.info("Called \"getKey\"");
        return new GetKey(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("search")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response search(byte[] postData) {
        logger.info("Called \"search\"");
        return new Search(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("verify")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Transactional
    public Response verify(byte[] postData) {
        logger.info("Called \"verify\"");
        // Declared as octet-stream output, unlike the JSON endpoints around it; the concrete type
        // is whatever the handler's Response carries.
        return new Verify(session, em, objectMapper).entryPoint(postData);
    }


    @POST
    @Path("transferProof")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response transferProof(byte[] postData) {
        logger.info("Called \"transferProof\"");
        return new TransferProof(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("revocationTest")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Transactional
    public Response revocationTest(byte[] postData) {
        logger.info("Called \"revocationTest\"");
        return new RevocationTest(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("groups")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response groups(byte[] postData) {
        logger.info("Called \"groups\"");
        return new Groups(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("getData")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Transactional
    public Response getData(byte[] postData) {
        logger.info("Called \"getData\"");
        return new GetData(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("listUsers")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response listUsers(byte[] postData) {
        logger.info("Called \"listUsers\"");
        return new ListUsers(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("configuration")
    @Produces(MediaType.TEXT_HTML)
    @Transactional
    public Response configuration(byte[] postData) {
        // Declared as HTML output and, like the users and realms endpoints below, not logged here.
        return new Configuration(session, em, objectMapper).entryPoint(postData);
    }

    // users
    @POST
    @Path("users/diff")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response usersDiff(byte[] postData) {
        return new GetUsersDiff(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("users")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response usersCreate(byte[] postData) {
        // The users path is split by HTTP method: POST creates, PATCH updates and DELETE removes,
        // each through its own handler reading the body.
        return new CreateUsers(session, em, objectMapper).entryPoint(postData);
    }

    @PATCH
    @Path("users")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response usersUpdate(byte[] postData) {
        return new UpdateUsers(session, em, objectMapper).entryPoint(postData);
    }

    @DELETE
    @Path("users")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response usersDelete(byte[] postData) {
        // The DELETE request's body is forwarded the same way as the others.
        return new DeleteUsers(session, em, objectMapper).entryPoint(postData);
    }

    @GET
    @Path("users/importConfig")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response usersImportConfigGet(@QueryParam("realmName") String realmName) {
        try {
            GetUsersImportConfigRequestModel request = new GetUsersImportConfigRequestModel();
            request.setRealmName(realmName);

            // The query parameter is wrapped in a request model and serialized with the shared
            // mapper, so GetUsersImportConfig reads it exactly as it would a JSON POST body; an
            // absent realmName stays null and, because of NON_NULL, is left out of that JSON.
            return new GetUsersImportConfig(session, em, objectMapper).entryPoint(objectMapper.writeValueAsBytes(request));
        } catch (Exception e) {
            // Any exception reaching this point, from serialization or from the handler, yields a
            // bare 500 with no body.
            return Response.serverError().build();
        }
    }

    @PATCH
    @Path("users/importConfig")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response usersImportConfigSet(byte[] postData) {
        return new SaveUsersImportConfig(session, em, objectMapper).entryPoint(postData);
    }

    // realms
    @GET
    @Path("realms/settings")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response realmSettingsGet(@QueryParam("realmName") String realmName) {
        try {
            GetRealmSettingsRequestModel request = new GetRealmSettingsRequestModel();
            request.setRealmName(realmName);

            // Same conversion as for the import config: query parameter to request model to JSON
            // bytes, handed to the handler as the body.
            return new GetRealmSettings(session, em, objectMapper).entryPoint(objectMapper.writeValueAsBytes(request));
        } catch (Exception e) {
            return Response.serverError().build();
        }
    }

    @PATCH
    @Path("realms/settings")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response realmSettingsSet(byte[] postData) {
        return new SetRealmSettings(session, em, objectMapper).entryPoint(postData);
    }

    //authentications
    @POST
    @Path("authenticationDiscovery")
    @Produces(MediaType.TEXT_HTML)
    @Transactional
    public Response authenticateDiscovery(byte[] postData){
        // Declared as HTML output; the handler builds the reply.
        return new AuthenticationDiscovery(session, em, objectMapper).entryPoint(postData);
    }

    // magic sessions
    @POST
    @Path("getMagicSession")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public Response getMagicSession(byte[] postData) {
        logger.info("Called \"getMagicSession\"");
        return new GetMagicSession(session, em, objectMapper).entryPoint(postData);
    }

    // metrics
    @GET
    @Path("olvidMetrics")
    @Produces(MediaType.TEXT_PLAIN)
    @Transactional
    public Response olvidMetrics() {
        // Always answers 404 with a plain-text body, whatever the request.
        return Response.status(Response.Status.NOT_FOUND).entity("Not found").build();
    }

    // engine2
    @POST
    @Path("requestChallenge")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Transactional
    public Response requestChallenge(byte[] postData) {
        logger.info("Called \"requestChallenge\"");
        // The requestChallenge and getSession endpoints below return binary output declared as an
        // octet stream.
        return new RequestChallenge(session, em, objectMapper).entryPoint(postData);
    }

    @POST
    @Path("getSession")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Transactional
    public Response getSession(byte[] postData) {
        logger.info("Called \"getSession\"");
        return new GetSession(session, em, objectMapper).entryPoint(postData);
    }
}

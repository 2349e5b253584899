package io.olvid.keycloak.classes.constants;

/**
 * Values of the "status" key of a GenericReponseModel. Read through an instance
 * (new ResponseConstants().STATUS_SUCCESS).
 */
public class ResponseConstants {
    public final String STATUS_SUCCESS = "success";
    public final String STATUS_ERROR = "error";
}

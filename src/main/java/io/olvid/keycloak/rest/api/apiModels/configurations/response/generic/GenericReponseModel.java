/*
 * Wraps an endpoint answer in one JSON object with five properties: a status text, a numeric error
 * code, a message, a success flag and a data payload of any type. A caller fills it either in one
 * call to setUpGenericResponseModel or field by field through the setters. Jackson reads and
 * writes the same five properties and skips unknown keys on input. equals, hashCode and toString
 * all include data, so their results depend on the data object's own methods.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.response.generic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Envelope of every answer of the admin endpoints: {"status", "errorCode", "message", "success",
 * "data"}. errorCode is 0 on success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GenericReponseModel {
    @JsonProperty("status")
    String status;

    @JsonProperty("errorCode")
    int errorCode;

    @JsonProperty("message")
    String message;

    @JsonProperty("success")
    boolean success;

    @JsonProperty("data")
    Object data;

    /**
     * A new instance has errorCode 0 and success false, the Java defaults for int and boolean, and
     * status, message and data are null.
     */
    public GenericReponseModel() {
    }

    /**
     * Sets all five fields at once. data comes first here even though it is the last JSON
     * property, so callers must pass arguments in this parameter order.
     */
    public void setUpGenericResponseModel(Object data, String status, int errorCode, String message, boolean success) {
        this.data = data;
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.success = success;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GenericReponseModel that = (GenericReponseModel) o;
        return errorCode == that.errorCode && success == that.success && Objects.equals(status, that.status) && Objects.equals(message, that.message) && Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, errorCode, message, success, data);
    }

    @Override
    public String toString() {
        // data prints through its own toString, so what appears depends on the payload type. For
        // example, a reset-password result prints its password as '***'.
        return "GenericReponseModel{" +
                "status='" + status + '\'' +
                ", errorCode=" + errorCode +
                ", message='" + message + '\'' +
                ", success=" + success +
                ", data=" + data +
                '}';
    }
}

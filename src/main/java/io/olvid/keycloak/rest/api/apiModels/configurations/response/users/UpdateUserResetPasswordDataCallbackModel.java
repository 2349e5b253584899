/*
 * Reports the outcome of a password-reset update as a flag for a mail error, a list of per-user
 * callback entries and a list of error messages. With no equals or hashCode override, instances
 * compare by identity.
 */
package io.olvid.keycloak.rest.api.apiModels.configurations.response.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class UpdateUserResetPasswordDataCallbackModel {
    /**
     * Boxed, so it stays null when no mail error status was set.
     */
    @JsonProperty("smtpError")
    Boolean smtpError;
    @JsonProperty("data")
    List<UpdateUserResetPasswordCallbackModel> data;
    @JsonProperty("errors")
    List<String> errors;

    public Boolean getSmtpError() {
        return smtpError;
    }

    public void setSmtpError(Boolean smtpError) {
        this.smtpError = smtpError;
    }

    public List<UpdateUserResetPasswordCallbackModel> getData() {
        return data;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through
     * getData.
     */
    public void setData(List<UpdateUserResetPasswordCallbackModel> data) {
        this.data = data;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    @Override
    public String toString() {
        return "UpdateUserResetPasswordDataCallbackModel{" +
                "smtpError=" + smtpError +
                ", data=" + data +
                ", errors=" + errors +
                '}';
    }
}

/*
 * Holds the fields of a token endpoint's JSON reply as JavaFX properties, filled by the JSON
 * converter that TokenManager builds for this class. The @XmlElement names map the reply's
 * snake_case and hyphenated keys onto the camel-case properties; error carries no annotation, so
 * it is bound under its own name. Keys absent from a reply leave the property defaults, null for
 * text and 0 for numbers, which is why TokenManager tests error for null before trimming it.
 */
package app.auth;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlElement;

public class TokenResponse {
    
    private final StringProperty accessToken = new SimpleStringProperty();
    /**
     * Both lifetimes are in seconds; TokenManager multiplies them by 1000 before comparing them
     * with the clock.
     */
    private final IntegerProperty expiresIn = new SimpleIntegerProperty();
    private final IntegerProperty refreshExpiresIn = new SimpleIntegerProperty();
    private final StringProperty refreshToken = new SimpleStringProperty();
    private final StringProperty tokenType = new SimpleStringProperty();
    private final IntegerProperty notBeforePolicy = new SimpleIntegerProperty();
    private final StringProperty sessionState = new SimpleStringProperty();
    private final StringProperty scope = new SimpleStringProperty();
    
    /**
     * Set when the server rejects the request; during a refresh, a non-blank value makes
     * TokenManager clear its saved login.
     */
    private final StringProperty error = new SimpleStringProperty();
    private final StringProperty errorDescription = new SimpleStringProperty();

    /**
     * Bound to the key access_token in the reply; the other annotated getters follow the same
     * pattern.
     */
    @XmlElement(name = "access_token")
    public String getAccessToken() {
        return accessToken.get();
    }

    /**
     * The property accessors expose the observable value itself, so bindings see later set calls.
     */
    public StringProperty accessTokenProperty() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken.set(accessToken);
    }
    
    
    @XmlElement(name = "expires_in")
    public int getExpiresIn() {
        return expiresIn.get();
    }

    public IntegerProperty expiresInProperty() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn.set(expiresIn);
    }
    
    @XmlElement(name = "refresh_expires_in")
    public int getRefreshExpiresIn() {
        return refreshExpiresIn.get();
    }

    public IntegerProperty refreshExpiresInProperty() {
        return refreshExpiresIn;
    }

    public void setRefreshExpiresIn(int refreshExpiresIn) {
        this.refreshExpiresIn.set(refreshExpiresIn);
    }

    @XmlElement(name = "refresh_token")
    public String getRefreshToken() {
        return refreshToken.get();
    }

    public StringProperty refreshTokenProperty() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken.set(refreshToken);
    }
    
    @XmlElement(name = "token_type")
    public String getTokenType() {
        return tokenType.get();
    }

    public StringProperty tokenTypeProperty() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType.set(tokenType);
    }
    
    /**
     * Hyphenated in the reply, unlike the other keys.
     */
    @XmlElement(name = "not-before-policy")
    public int getNotBeforePolicy() {
        return notBeforePolicy.get();
    }

    public IntegerProperty notBeforePolicyProperty() {
        return notBeforePolicy;
    }

    public void setNotBeforePolicy(int notBeforePolicy) {
        this.notBeforePolicy.set(notBeforePolicy);
    }

    @XmlElement(name = "session_state")
    public String getSessionState() {
        return sessionState.get();
    }

    public StringProperty sessionStateProperty() {
        return sessionState;
    }

    public void setSessionState(String sessionState) {
        this.sessionState.set(sessionState);
    }
    
    @XmlElement(name = "scope")
    public String getScope() {
        return scope.get();
    }

    public StringProperty scopeProperty() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope.set(scope);
    }
    
    public String getError() {
        return error.get();
    }

    public StringProperty errorProperty() {
        return error;
    }

    public void setError(String error) {
        this.error.set(error);
    }
    
    /**
     * TokenManager reports only error, never this description.
     */
    @XmlElement(name = "error_description")
    public String getErrorDescription() {
        return errorDescription.get();
    }

    public StringProperty errorDescriptionProperty() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription.set(errorDescription);
    }
    
}

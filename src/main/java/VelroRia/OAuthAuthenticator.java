/*
 * Runs OAuth authentication for a Request and stores the resulting tokens back into the request's
 * properties. authenticate first builds the client with configureOAuth, then picks one flow: JWT,
 * web or the default. On success it calls saveTokens, which reads the token response and persists
 * the request. getName returns an empty string.
 */
package VelroRia;

public class OAuthAuthenticator implements ExportTask
{
@Override
public String getName()
{
	return("");
}

    public static OAuthClient configureOAuth(Request rm) throws ConnectorException
    {
        // Starts from a client built from the request, then overlays the URLs, messages and
        // optional PKCE settings below.
        OAuthClient oauth = OAuthClient.fromRequest(rm);

        //the OAuth authorization flow with PKCE (Proof Key for Code Exchange) is used when the auth scheme is OAuthPKCE.
        if(Strings.areEqual("OAuthPKCE", rm.getProperty("authscheme")))
        {
            // With PKCE the client is switched to version 2.0 and the site is set only when it is
            // non-empty.
            String site = ApiPaths.getSite(rm);
            oauth.setVersion("2.0");
            oauth.setPkceEnabled(true);

            if(!Strings.isEmpty(site))
            {
                oauth.setSite(site);
            }
        }

        oauth.setAccessTokenUrl(rm.getProperty("access_token_url"));
        oauth.setAuthorizationUrl(rm.getProperty("authorize_url"));
        oauth.setSuccessMessage("TableauCRM Authorization Successful!");
        oauth.setFailureMessage("TableauCRM Authorization Failed!");
        // The refresh URL reuses the access-token URL property.
        oauth.setRefreshTokenUrl(rm.getProperty("access_token_url"));
        // The verifier is normalized and set only when the property is non-empty.
        if (!Strings.isEmpty(rm.getProperty("Verifier")))
            oauth.setVerifier(Strings.normalize(rm.getProperty("Verifier")));

        return oauth;
    }

    public static void saveTokens(Request rm, OAuthClient oauth) throws ConnectorException
    {
        //save the instance URL and the token information to the request properties:
        //1) access_token
        //2) refresh_token
        //3) expires_in
        JsonReader jp = new JsonReader();
        // The token response is parsed leniently, and instance_url is stored only when the lookup
        // yields a non-empty value.
        jp.setLenient(true);
        jp.setInput(oauth.getTokenResponse());

        jp.setXPath("/json/instance_url");
        String instanceUrl = jp.getValue();
        if (!Strings.isEmpty(instanceUrl))
            rm.setProperty("InstanceUrl", instanceUrl);
        rm.setProperty("OAuthAccessToken", oauth.getAccessToken());
        rm.setProperty("OAuthRefreshToken", (String)oauth.getParameters().get("refresh_token"));
        // ExpiresIn is always written as the fixed value 3600, not read from the token response.
        rm.setProperty("ExpiresIn", "3600");
        // Saving persists all the properties set above in one step.
        rm.save();
    }

    @Override
    public void authenticate(Request rm) throws ConnectorException
    {
        OAuthClient oauth = configureOAuth(rm);

        String authMode = rm.getProperty("AuthMode");

        //we support OAuthJWT auth scheme.
        String authScheme = rm.getProperty("AuthScheme");
        try
        {
            // The JWT scheme uses a fixed audience and the RSA-SHA256 algorithm, and skips the web
            // and default flows.
            if (Strings.areEqual(authScheme, "OAuthJWT"))
            {
                oauth.setAudience("https://login.salesforce.com");
                oauth.setJwtAlgorithm("RSA-SHA256");

                OAuthFlow.authenticateJwt(oauth, rm, true);
            }
            else
            {
                //web auth mode.
                if (!Strings.isEmpty(authMode) && Strings.areEqual(authMode, "WEB"))
                {
                    // The WEB auth mode runs the flow with mode argument 0.
                    OAuthFlow.authenticate(oauth, rm, true, 0);
                }
                else
                {
                    // Any other mode uses the scope property, or a default scope list when it is
                    // empty, and runs the flow with mode argument 1.
                    oauth.getParameters().put("scope", Strings.defaultIfEmpty(rm.getProperty("scope"),"api wave_api refresh_token offline_access"));
                    OAuthFlow.authenticate(oauth, rm, true, 1);
                }
            }
        }
        catch (ConnectorException e)
        {
            //In case the 'Require Secret for Web Server Flow' is set to true on the UI
            //client secret is mandatory for OAuth authentication with PKCE.
            if (AbstractExporter.isClientSecretRequired(oauth.getTokenResponse(), Strings.messageOf(e), rm.getProperty("AuthScheme")))
                throw ErrorFactory.wrap(e, ErrorCategory.OAUTH, 196611, "The correct combination of ClientId and ClientSecret is required for OAuth flow with PKCE in case the 'Require Secret for Web Server Flow' is set to true on the UI.");

            // Errors not identified as a missing client secret are rethrown unchanged.
            throw e;
        }

        // This is reached only when no exception escaped above, so tokens are saved only after a
        // successful flow.
        saveTokens(rm, oauth);
    }
}

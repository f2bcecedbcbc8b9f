/*
 * Declares the schema for an access token request: a required request URL plus two lists of
 * name/value parameters, one plain and one whose values carry a secret hint. Each accessor's
 * annotation sets its title, display order and a v1LegacyId hint naming the older key.
 */
package crawler.common.tokenauth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.List;

public interface AccessTokenConfig extends Model {

   String ACCESS_TOKEN_CONFIG = "accessTokenConfig";

   /**
    * REQUEST_URL, PARAMS and SECRET_PARAMS equal the v1LegacyId hint values used below.
    */
   String REQUEST_URL = "f.requestUrl";
   String REQUEST_URL_TITLE = "Access Token Request URL";
   String SECRET_PARAMS = "f.secretParams";
   String PARAMS = "f.params";
   String SECRET_PARAMS_TITLE = "Secret Parameters";
   String PARAMS_TITLE = "Parameters";

   /**
    * Only this property sets required = true.
    */
   @SchemaAnnotations.Property(
           title = REQUEST_URL_TITLE,
           description = "",
           order = 1,
           required = true,
           hints = "v1LegacyId:f.requestUrl"
   )
   String requestUrl();

   @SchemaAnnotations.Property(
           title = PARAMS_TITLE,
           description = "Access Token request parameters",
           order = 2,
           hints = "v1LegacyId:f.params"
   )
   List<AccessTokenRequestParam> params();

   @SchemaAnnotations.Property(
           title = SECRET_PARAMS_TITLE,
           description = "Access Token request parameters",
           order = 3,
           hints = "v1LegacyId:f.secretParams"
   )
   List<AccessTokenRequestSecretParam> secretParams();

}

/*
 * Describes one plain name/value pair for the access token request; both parts are string
 * properties, ordered name then value, each hinted with its v1LegacyId key.
 */
package crawler.common.tokenauth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface AccessTokenRequestParam extends Model {

    @SchemaAnnotations.Property(
            title = "Name",
            description = "Parameter Name",
            order = 1,
            hints = "v1LegacyId:name"
    )
    @SchemaAnnotations.StringSchema
    String name();

    @SchemaAnnotations.Property(
            title = "Value",
            description = "Parameter Value",
            order = 2,
            hints = "v1LegacyId:value"
    )
    @SchemaAnnotations.StringSchema
    String value();

}

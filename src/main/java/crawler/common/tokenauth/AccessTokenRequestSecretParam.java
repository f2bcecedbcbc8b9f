/*
 * Same name/value shape as the plain request parameter, except that the value's hints also include
 * "secret" alongside its v1LegacyId key.
 */
package crawler.common.tokenauth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface AccessTokenRequestSecretParam extends Model {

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
            hints = {"secret","v1LegacyId:value"}
    )
    @SchemaAnnotations.StringSchema
    String value();

}

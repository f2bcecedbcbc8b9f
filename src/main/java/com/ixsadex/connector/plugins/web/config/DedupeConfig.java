/*
 * Decides whether and how duplicate documents are recognized, and whether canonical link tags
 * decide which URL gets indexed. The dedupe switch turns deduplication on; dedupeField and
 * dedupeScript choose where the signature comes from, and content analysis is used when both are
 * unset. followCanonicalTags and its request limit cover the canonical-tag route.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface DedupeConfig extends Model {

  @Property(title = "Dedupe documents",
      description = "If true, documents will be deduplicated. Deduplication can be done based on an analysis "
              + "of the content, on the content of a specific field, or by a JavaScript function. If neither a "
              + "field nor a script are defined, content analysis will be used.",
      hints = {"v1LegacyId:dedupe", "advanced"}, order = 1)
  @BooleanSchema
  Boolean dedupe();

  /**
   * Per the dedupe description, this only counts when dedupe is true. Leaving both this and
   * dedupeScript unset falls back to the full raw content.
   */
  @Property(title = "Dedupe field",
      description = "Field to be used for dedupe. Define either a field or a dedupe script, otherwise the full "
              + "raw content of each document will be used.",
      hints = {"v1LegacyId:dedupeField", "advanced"}, order = 2)
  @StringSchema
  String dedupeField();

  /**
   * The code and javascript hints classify the value as JavaScript source rather than plain text.
   * The string returned by genSignature is the signature that documents are compared by.
   */
  @Property(title = "Dedupe script",
      description = "Custom javascript to dedupe documents. The script must define a 'genSignature(content){}' "
              + "function, but can use any combination of document fields. The function must return a string.",
      hints = {"v1LegacyId:dedupeScript", "advanced", "code", "javascript"}, order = 3)
  @StringSchema
  String dedupeScript();

  @Property(title = "Save dedupe signature",
      description = "If true,the signature used for dedupe will be stored in a 'dedupeSignature_s' field. "
              + "Note this may cause errors about 'immense terms' in that field.",
      hints = {"v1LegacyId:dedupeSaveSignature", "advanced"}, order = 4)
  @BooleanSchema
  Boolean dedupeSaveSignature();

  @Property(title = "Deduplication via canonical tag",
      description = "Deduplicate, by only indexing the document at the URL specified in the canonical tag. "
              + "https://en.wikipedia.org/wiki/Canonical_link_element",
      hints = {"v1LegacyId:f.followCanonicalTags", "advanced"}, order = 5)
  @BooleanSchema
  Boolean followCanonicalTags();

  /**
   * Caps the requests spent following canonical URLs so that a cycle stops. For example, if page A
   * names B and B names A, then at the default of 4, resolution ends after four requests even
   * though the chain never settles.
   */
  @Property(title = "The maximum number of requests to perform while resolving the canonical URL for a page.",
      description = "Because canonical tag resolution may be cyclical, a limit must be applied to the total number "
              + "of requests. This value ensures that the resolution finishes in a reasonable amount of time.",
      hints = {"v1LegacyId:f.canonicalTagsRedirectLimit", "advanced"}, order = 6)
  @NumberSchema(defaultValue=4)
  Integer canonicalTagsRedirectLimit();

}
